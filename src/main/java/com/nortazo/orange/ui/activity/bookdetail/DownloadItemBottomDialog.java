/*
 * Bottom sheet tracking one download: it shows the file name, a cover taken from the book JSON
 * stored on the record, a colored status badge with a localized label, and a size-based progress
 * bar. Between onStart and onStop it listens on the event bus. When an update event carries its
 * record's id, it reloads that record from the repository, copies the changed fields into its own
 * object, redraws, and once the download is reported as downloaded it dismisses itself ten seconds
 * later. On dismiss it notifies the owning activity after 100 ms if that activity implements
 * DownloadItemDialogDismissListener.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.ui.activity.downloadmanager.DownloadManagerActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;
import com.mackhartley.roundedprogressbar.RoundedProgressBar;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadItemBottomDialog extends BottomSheetDialogFragment {

    /**
     * The event handler changes this object in place, so whoever passed it in sees the new status,
     * note and size.
     */
    public DownloadingFile downloadingFile;

    /**
     * Used both as the Glide context and to start the download manager; only the two-argument
     * constructor sets it.
     */
    private Activity activity;
    private View root;
    private TextView txtDialogTitle;

    private LinearLayout layoutGoToManager;

    public LinearLayout layoutImage;
    public ImageView imgCover;
    public TextView txtTitle;

    public LinearLayout layoutStatus;
    public TextView txtStatus;
    public TextView txtProgress;
    public RoundedProgressBar progressBar;

    public DownloadItemBottomDialog() {
        //Do nothing
    }

    public DownloadItemBottomDialog(Activity activity, DownloadingFile downloadingFile) {
        this.activity = activity;
        this.downloadingFile = downloadingFile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set in onCreate, before the dialog is built, for the frameless theme
        // overlay to apply.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogDownloadItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_current_download_item, container, false);

        init(root);

        return root;
    }

    private void init(View root) {
        try {
            txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
            layoutGoToManager = root.findViewById(R.id.layoutGoToManager);
            layoutImage = root.findViewById(R.id.layoutImage);
            imgCover = root.findViewById(R.id.imgCover);
            txtTitle = root.findViewById(R.id.txtTitle);

            layoutStatus = root.findViewById(R.id.layoutStatus);
            txtStatus = root.findViewById(R.id.txtStatus);
            txtProgress = root.findViewById(R.id.txtProgress);

            progressBar = root.findViewById(R.id.progressBar);

            // Opens the download manager screen with an empty extras bundle; the sheet itself
            // stays open.
            layoutGoToManager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        AlphaAnimationUtils.start(view);

                        Bundle bundle = new Bundle();

                        Intent intent = new Intent(activity, DownloadManagerActivity.class);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });


            if (downloadingFile.getFileName() != null) {
                txtTitle.setText(downloadingFile.getFileName());
            } else {
                txtTitle.setText("");
            }

            // Each check has its own try block, so a failure in one still lets the others draw.
            checkImage();
            checkStatus();
            checkProgression();
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkImage() {
        try {
            // The cover URL comes from the book JSON saved on the download record. The default
            // image stands in while loading, on error and for a null URL.
            Book book = JsonUtils.jsonToObject(downloadingFile.getBookData(),
                    new TypeToken<Book>() {
                    });

            Glide.with(activity.getApplicationContext())
                    .load(BookCoverUtils.getCoverUrl(book))
                    .apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image)
                    .into(imgCover);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void checkStatus() {
        try {
            // A null or unknown status string throws here and is caught below, leaving both the
            // badge and the label unchanged.
            DownloadStatus statusEnum = DownloadStatus.valueOf(downloadingFile.getStatus());

            switch (statusEnum) {
                case pending:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_pending);
                    break;
                case downloading:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloading);
                    break;
                case downloaded:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloaded);
                    break;
                case cancelled:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_cancelled);
                    break;
                case failed:
                    layoutStatus.setBackgroundResource(R.drawable.background_download_status_failed);
                    break;
                default:
                    break;
            }

            String statusNote = getStatusNote(statusEnum);
            txtStatus.setText(statusNote);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the localized label for each known status and "-" for anything else.
     */
    private String getStatusNote(DownloadStatus downloadStatus) {
        switch (downloadStatus) {
            case pending:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_pending");
            case downloading:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloading");
            case downloaded:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloaded");
            case failed:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_failed");
            case cancelled:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_cancelled");
            default:
                return "-";
        }
    }

    private void checkProgression() {
        try {
            // The text is the downloaded size over the total size, each formatted by
            // DataUtils.getFileSize.
            String progress = String.format("%s / %s", DataUtils.getFileSize(downloadingFile.getDownloadSize()), DataUtils.getFileSize(downloadingFile.getFileSize()));
            txtProgress.setText(progress);
            // Multiplying by 1.0 forces floating-point division, so 5,242,880 of 20,971,520 bytes
            // gives 25.0 instead of being cut to 0. A zero file size yields infinity or NaN rather
            // than an exception.
            double percentage = ((1.0 * downloadingFile.getDownloadSize()) / downloadingFile.getFileSize()) * 100;
            progressBar.setProgressPercentage(percentage, true);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so updates are received only while the sheet is visible.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Events arrive on the main thread, where the view updates below must run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadingFileEvent onUpdateDownloadingFileEvent) {
        try {
            // Events for other downloads are ignored.
            if (onUpdateDownloadingFileEvent.getId().equals(downloadingFile.getId())) {
                Context appContext = MyApplication.getAppContext().getApplicationContext();
                DownloadingFileRepository repository = new DownloadingFileRepository(appContext);
                // The record is reread from the repository, so the event only needs to carry the
                // id.
                DownloadingFile newDownloadingFile = DownloadingFile.fromRealm(repository.getOne(onUpdateDownloadingFileEvent.getId()));

                // Only status, note and downloaded size are copied; the name, total size and book
                // data stay as first passed in.
                downloadingFile.setStatus(newDownloadingFile.getStatus());
                downloadingFile.setNote(newDownloadingFile.getNote());
                downloadingFile.setDownloadSize(newDownloadingFile.getDownloadSize());
                checkProgression();
                checkStatus();

                // The delay lets the finished state stay on screen for ten seconds. Each matching
                // event schedules its own check, and any error from a late dismiss is ignored.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        if (DownloadStatus.downloaded.name().equals(newDownloadingFile.getStatus())) {
                            this.dismiss();
                        }
                    } catch (Exception e) {
                        //do nothing
                    }
                }, 10000);
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The activity is told 100 ms after dismissal, and only when it implements the listener.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                if (activity instanceof DownloadItemDialogDismissListener) {
                    ((DownloadItemDialogDismissListener) activity).onDownloadItemDialogDissmiss();
                }
            } catch (Exception e) {
                //do nothing
            }
        }, 100);
    }
}
