/*
 * Binds a list of download records to RecyclerView rows, showing each file's name, cover, relative
 * time, size progress and colored status, and wiring the row's gestures. A long press opens a menu
 * whose delete item shows a confirmation dialog; its buttons send CONFIRM or CANCEL to a
 * ConfirmDeletedItem handler, which deletes the record from the repository and then, on the main
 * looper, removes it from the shared list and notifies the adapter. The stop button, visible only
 * while downloading, marks the record cancelled in memory and in the repository and posts a cancel
 * event. Tapping a downloaded row records the book as the last navigated one and opens its detail
 * screen; any other status shows a warning toast.
 */
package com.nortazo.orange.ui.activity.downloadmanager.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.event.OnCancelDownloadFileEvent;
import com.nortazo.orange.model.event.OnDeleteDownloadingFileEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DownloadingFileAdapter extends RecyclerView.Adapter<DownloadingFileViewHolder> {

    /**
     * Message codes sent by the delete dialog's buttons and read from msg.what in
     * ConfirmDeletedItem.handleMessage.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private LayoutInflater mInflater;
    private Context context;
    private Activity activity;
    /**
     * Shared with ConfirmDeletedItem, which removes entries from this same list after a confirmed
     * delete, so row positions shift with it.
     */
    private List<DownloadingFile> dataList;
    private AlertDialog progressDialog;


    public DownloadingFileAdapter(Context ctx, Activity activity, List<DownloadingFile> dataList) {
        this.mInflater = LayoutInflater.from(ctx);
        this.context = ctx;
        this.activity = activity;
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public DownloadingFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloading_file_item, parent, false);
        return new DownloadingFileViewHolder(view);
    }

    /**
     * Each check step catches its own exceptions, so a failure in one (for example a bad status
     * string) is logged and the later steps still run; the outer catch covers the remaining inline
     * steps.
     */
    @Override
    public void onBindViewHolder(@NonNull DownloadingFileViewHolder holder, int position) {
        try {
            DownloadingFile data = dataList.get(position);

            // A null name is replaced by an empty string so a recycled row never keeps the
            // previous item's title.
            if (data.getFileName() != null) {
                holder.txtTitle.setText(data.getFileName());
            } else {
                holder.txtTitle.setText("");
            }

            checkImage(holder, data);

            // Formats the record's time as a phrase relative to now, so the text reflects the
            // moment the row was bound and changes only on rebind.
            CharSequence duration = DateUtils.getRelativeTimeSpanString(data.getTime());
            holder.txtTime.setText(duration);

            // Shows "downloaded / total", with both byte counts formatted by
            // DataUtils.getFileSize.
            String downloadProgress = String.format("%s / %s", DataUtils.getFileSize(data.getDownloadSize()), DataUtils.getFileSize(data.getFileSize()));
            holder.txtProgress.setText(downloadProgress);

            checkStatus(holder, data);

            checkProgression(holder, data);

            checkDeletion(holder, data, position);

            checkStop(holder, data, position);

            checkOpenBook(holder, data);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkImage(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // The book is stored on the record as JSON; a parse or load failure is logged and the
            // cover view is left unchanged. The default image serves as placeholder, as the error
            // image and as the fallback for a null cover URL.
            Book book = JsonUtils.jsonToObject(data.getBookData(), new TypeToken<Book>() {
            });
            Glide.with(context)
                    .load(BookCoverUtils.getCoverUrl(book))
                    .apply(GlideConst.defaultRequestOptions())
                    .placeholder(R.drawable.default_image)
                    .error(R.drawable.default_image)
                    .fallback(R.drawable.default_image)
                    .into(holder.imgCover);

        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Builds, but does not show, a yes/no dialog whose labels are looked up by resource name; the
     * caller shows it, and the handler passed in receives CONFIRM or CANCEL before the dialog is
     * dismissed.
     */
    private AlertDialog newAskOption(Handler handler) {
        String title = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yesTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String noTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(context)
                .setMessage(title)
                .setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(noTitle, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(CANCEL);
                        dialog.dismiss();
                    }

                })
                .create();
    }

    private void checkStatus(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // valueOf throws on a null or unknown status name; the catch then logs it and the row
            // keeps whatever background and status text it had before.
            DownloadStatus status = DownloadStatus.valueOf(data.getStatus());

            switch (status) {
                case pending:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_pending);
                    break;

                case downloading:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloading);
                    break;

                case downloaded:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_downloaded);
                    break;

                case cancelled:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_cancelled);
                    break;

                case failed:
                    holder.layoutStatus.setBackgroundResource(R.drawable.background_download_status_failed);
                    break;
            }

            String statusNote = getStatusNote(status);
            holder.txtStatus.setText(statusNote);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Maps each status to a localized label looked up by resource name through MainActivity's
     * instance; any status not listed here yields "-".
     */
    private String getStatusNote(DownloadStatus status) {
        switch (status) {
            case pending:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_pending");

            case downloading:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloading");

            case downloaded:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_downloaded");

            case cancelled:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_cancelled");

            case failed:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_status_failed");
        }
        return "-";
    }

    private void checkProgression(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // Multiplying by 1.0 forces floating-point division so partial progress is not
            // truncated; for example 512 of 2048 bytes gives 0.25 × 100 = 25.0 percent, passed on
            // with animation enabled.
            double progress = (data.getDownloadSize() * 1.0 / data.getFileSize()) * 100d;
            holder.progressBar.setProgressPercentage(progress, true);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * The bound position is stored as the card's tag and read back inside the listener, so the
     * value used for deletion is the one from the most recent bind of that card.
     */
    private void checkDeletion(DownloadingFileViewHolder holder, DownloadingFile data, int position) {
        try {
            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // This local position shadows the method parameter; it comes from the tag
                        // set below.
                        Integer position = (Integer) v.getTag();
                        Object deletedObject = dataList.get(position);

                        PopupMenu popup = new PopupMenu(context, holder.cardViewDownloadItem);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.download_file_item_options_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.btnDelete) {
                                    // The record and position are captured when the menu is built,
                                    // and ConfirmDeletedItem uses exactly these once the user
                                    // confirms.
                                    newAskOption(new ConfirmDeletedItem(deletedObject, position)).show();
                                }
                                return true;
                            }
                        });

                        popup.setGravity(Gravity.END);
                        popup.show();

                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }

                    // Returning false reports the long press as not consumed.
                    return false;
                }
            };

            holder.cardViewDownloadItem.setOnLongClickListener(onLongClickListener);
            holder.cardViewDownloadItem.setTag(position);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkStop(DownloadingFileViewHolder holder, DownloadingFile data, int position) {
        try {
            // Visibility and the listener are set only after the status parses, so an unparsable
            // status leaves the stop button as it was on the recycled view.
            DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
            if (DownloadStatus.downloading.equals(status)) {
                holder.layoutStop.setVisibility(View.VISIBLE);
            } else {
                holder.layoutStop.setVisibility(View.GONE);
            }

            // The listener checks the status captured at bind time, not the record's current one,
            // so it acts whenever the row was bound while downloading.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (DownloadStatus.downloading.equals(status)) {
                            // The in-memory record is updated before the event and the repository
                            // write, so a rebind shows the cancelled state even before any refresh
                            // from storage.
                            data.setStatus(DownloadStatus.cancelled.name());
                            EventBusUtils.post(new OnCancelDownloadFileEvent(data.getId()));
                            DownloadingFileRepository repository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                            // Persists the cancelled status for this id, passing an empty string
                            // as the third argument.
                            repository.updateStatus(data.getId(), DownloadStatus.cancelled.name(), StringUtils.EMPTY);
                        }

                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                }
            };

            holder.layoutStop.setOnClickListener(onClickListener);
            holder.layoutStop.setTag(position);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    private void checkOpenBook(DownloadingFileViewHolder holder, DownloadingFile data) {
        try {
            // One listener is shared by the image, title, status, time and progress views, so a
            // tap on any of them behaves the same; the card itself only reacts to long presses.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.cardViewDownloadItem);

                    // The status is parsed again at tap time, so this branch follows the record's
                    // current status, including a cancel made through the stop button.
                    DownloadStatus status = DownloadStatus.valueOf(data.getStatus());
                    if (DownloadStatus.downloaded != status) {
                        String statusNote = getStatusNote(status);
                        String note = data.getNote();

                        // The toast text is the status label, followed by ": " and the note only
                        // when the note is not blank; label "X" with note "Y" gives "X: Y", and a
                        // blank note gives just "X".
                        String message = String.format("%s%s", statusNote, StringUtils.isNotBlank(note) ? ": " + note : "");
                        EventBusUtils.post(OnShowToastEvent.fromMsg(message, CuteToast.WARN));

                    } else {
                        // Parsing, saving state and starting the activity run on a new thread; any
                        // failure there is only logged and no screen opens.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Book book = JsonUtils.jsonToObject(data.getBookData(), new TypeToken<Book>() {
                                    });
                                    Bundle arguments = new Bundle();
                                    arguments.putString("bookId", book.getId());

                                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                    // Saves the whole book as JSON under the key
                                    // LAST_BOOK_NAVIGATE before the detail screen starts, while
                                    // the screen itself receives only the book id in the "bookId"
                                    // extra.
                                    stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));

                                    Intent intent = new Intent(context, BookDetailActivity.class);
                                    intent.putExtras(arguments);
                                    context.startActivity(intent);

                                } catch (Exception ex) {
                                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                }
                            }
                        });
                        thread.start();
                    }
                }
            };

            holder.layoutImage.setOnClickListener(onClickListener);
            holder.txtTitle.setOnClickListener(onClickListener);
            holder.layoutStatus.setOnClickListener(onClickListener);
            holder.txtTime.setOnClickListener(onClickListener);
            holder.txtProgress.setOnClickListener(onClickListener);

        } catch (Exception ex) {
            Log.e("ORANGE", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Replaces the list reference without calling any notify method, so the rows shown change only
     * once a notify call follows.
     */
    public void setDataList(List<DownloadingFile> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        if (this.dataList == null) return 0;
        return this.dataList.size();
    }

    /**
     * Created with the default Handler constructor on the thread that handles the menu click, so
     * its messages are delivered on that thread's looper.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            // CANCEL and any unknown code do nothing; the dialog has already dismissed itself.
            switch (msg.what) {
                case CONFIRM:
                    try {
                        DownloadingFile downloadingFile = (DownloadingFile) object;

                        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                        // The repository delete happens first; if it throws, the catch logs the
                        // error and the list and rows are left untouched.
                        downloadingFileRepository.delete(downloadingFile.getId());

                        // List changes and adapter notifications are posted to the main looper,
                        // the thread on which RecyclerView expects them.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(() -> {
                            try {
                                // Removes the entry by equality with the captured object rather
                                // than by index, while the notifications use the captured
                                // position.
                                dataList.remove(downloadingFile);
                                notifyItemRemoved(position);
                                // Rebinds every row after the removed one so their tags hold the
                                // new positions; with 5 items and a delete at 1, the list drops to
                                // 4 and positions 1 to 3 are refreshed.
                                notifyItemRangeChanged(position, dataList.size() - position);

                                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_delete_download_file_success", CuteToast.DELETE));
                                // Posts the success toast and then a deletion event carrying the
                                // removed record, only after the row is gone.
                                EventBusUtils.post(new OnDeleteDownloadingFileEvent(downloadingFile));

                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        });

                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage());
                    }
                    break;

                case CANCEL:
                    break;
            }
        }
    }
}
