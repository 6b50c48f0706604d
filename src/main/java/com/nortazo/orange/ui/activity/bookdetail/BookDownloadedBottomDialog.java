/*
 * Shows a bottom sheet for a book already stored on the device, with its name, its file size, a
 * close button and a delete button. Delete opens a yes/no AlertDialog whose buttons send CONFIRM
 * or CANCEL to a ConfirmDeletedItem handler. Only CONFIRM starts a worker thread, which reloads
 * the stored record, deletes the local book and cover files, the downloading-file entry and the
 * record, then posts two events on the main thread. The book comes from the two-argument
 * constructor or from setBook, and must be set before the view is created, or the sheet closes
 * itself.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.orange.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;

public class BookDownloadedBottomDialog extends BottomSheetDialogFragment {
    /**
     * Message codes sent by the confirmation dialog's buttons; ConfirmDeletedItem acts on CONFIRM
     * and ignores every other code.
     */
    public final static int CONFIRM = 0;
    public final static int CANCEL = 1;

    private com.google.android.material.bottomsheet.BottomSheetDialogFragment dialog;

    private View root;
    private LinearLayout layoutClose;
    private LinearLayout layoutDelete;
    private TextView txtBookName;
    private TextView txtFileSize;

    /**
     * Set only by the two-argument constructor, and used to build the confirmation AlertDialog, so
     * it is null in a sheet made through the empty constructor.
     */
    private Context context;
    private Book book;

    /**
     * Leaves context and book null; book can be supplied through setBook before the sheet is
     * shown.
     */
    public BookDownloadedBottomDialog() {

    }

    public BookDownloadedBottomDialog(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before the dialog and view exist, so the frameless style and theme
        // overlay apply to the sheet.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_downloaded, container, false);
        dialog = this;

        init(root);
        return root;
    }

    private void init(View root) {
        try {
            txtBookName = root.findViewById(R.id.txtBookName);
            txtFileSize = root.findViewById(R.id.txtFileSize);
            layoutDelete = root.findViewById(R.id.layoutDelete);
            layoutClose = root.findViewById(R.id.layoutClose);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    dismiss();
                }
            });

            // Runs only after all four views are found, because showResult writes to them and
            // wires the delete button.
            showResult(root);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showResult(View root) {
        // A missing book, or one not marked offline, closes the sheet before any text or the
        // delete handler is set.
        if (book == null || !book.isOffline()) {
            dismiss();
            return;
        }
        try {
            if (book.getName() != null) {
                txtBookName.setText(book.getName());
            } else {
                txtBookName.setText("");
            }

            if (book.getBookFile() != null) {
                // The locally measured size wins, and zero falls back to the declared size: a
                // local size of 0 with a declared size of 2048 shows 2048 bytes as formatted by
                // DataUtils.
                long fileSize = book.getBookFile().getLocalSize();
                if (fileSize == 0) {
                    fileSize = book.getBookFile().getSize();
                }
                txtFileSize.setText(DataUtils.getFileSize(fileSize));
            } else {
                txtFileSize.setText("");
            }

            layoutDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // The handler is built inside a click callback, so it is bound to the main
                    // looper and handleMessage runs on the UI thread. The deletion therefore moves
                    // to its own thread there.
                    AlertDialog askOptionDelete = newAskOptionDelete(new ConfirmDeletedItem(book));
                    askOptionDelete.show();
                }
            });

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Receives the confirmation result. The deletion reads the id from the sheet's book field, not
     * from the object passed in.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;

        public ConfirmDeletedItem(Object object) {
            this.object = object;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    // Repository and file work runs off the main thread. Each run creates fresh
                    // repositories from the application context.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DownloadedBookRepository repository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                DownloadingFileRepository downloadingFileRepos = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                                String id = book.getId();

                                // When no stored record exists for the id, nothing is deleted, no
                                // events are posted and the sheet stays open.
                                if (repository.isExists(id)) {
                                    RealmDownloadedBook realmDownloadedBook = repository.getOne(id);
                                    String json = realmDownloadedBook.getBookData();

                                    // The stored JSON is parsed into a local Book that shadows the
                                    // field, so the files deleted are those recorded at download
                                    // time.
                                    Book book = JsonUtils.jsonToObject(json, new TypeToken<Book>() {
                                    });
                                    File bookFile = book.getBookFile();
                                    // The book file and its downloading entry are removed first,
                                    // then the cover file if the stored copy has one. The record
                                    // is removed last, so its JSON stays readable until the files
                                    // are gone.
                                    FileCacheUtils.deleteFile(bookFile.getLocalFile());

                                    if (downloadingFileRepos.isExists(bookFile.getId())) {
                                        downloadingFileRepos.delete(bookFile.getId());
                                    }

                                    File cover = book.getCover();
                                    if (cover != null) {
                                        FileCacheUtils.deleteFile(cover.getLocalFile());
                                    }

                                    repository.delete(realmDownloadedBook.getId());

                                    // Both events are posted on the main looper 50 ms later, in
                                    // order: a ready event carrying null, then a deleted event,
                                    // both keyed by the stored book's id.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    Long delay = 50L;
                                    handler.postDelayed(() -> {
                                        try {
                                            EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId(), null));
                                            EventBusUtils.post(new OnDownloadedFileDeletedEvent(book.getId()));
                                        } catch (Exception et) {
                                            Log.w("ORANGE", "Unexpected error: " + et.getMessage(), et);
                                        }
                                    }, delay);

                                    // Called from the worker thread right after the events are
                                    // scheduled, so the sheet can close before the 50 ms delay
                                    // ends.
                                    dismiss();
                                }
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds the delete confirmation. Its three texts are looked up by name through LangUtils on
     * MainActivity.mainActivityInstance. Each button sends its code to the handler and then closes
     * the alert.
     */
    private AlertDialog newAskOptionDelete(Handler handler) {
        String titleAskForDelete = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");

        String titleAskForDeleteYes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String titleAskForDeleteNo = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(context)
                .setMessage(titleAskForDelete)
                .setPositiveButton(titleAskForDeleteYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.sendEmptyMessage(CONFIRM);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(titleAskForDeleteNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.sendEmptyMessage(CANCEL);
                        dialogInterface.dismiss();
                    }
                })
                .create();
    }

    /**
     * Takes effect only if called before onCreateView; views already filled are not refreshed.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
