/*
 * Bottom sheet that shows a downloaded chapter's name and local size, with a close action and a
 * delete action. Delete opens a yes/no dialog whose buttons send CONFIRM or CANCEL to a
 * ConfirmDeletedItem handler. On CONFIRM a worker thread reloads the book from its stored JSON,
 * marks the chapter as not offline, deletes its local file and download record, and for audio
 * books rewrites the merged audio JSON path. If no offline chapters are left, the downloaded book
 * record, the book file and the cover are removed; otherwise the edited JSON and a recomputed
 * total size are saved. Events are then posted on the main thread so other screens refresh, and
 * the chapter must be set before the view is created.
 */
package com.nortazo.orange.ui.activity.bookdetail.toc;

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

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.event.OnDownloadedFileDeletedEvent;
import com.nortazo.orange.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.service.DownloadFileWorker;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.reflect.TypeToken;

public class ChapterDownloadedBottomDialog extends BottomSheetDialogFragment {
    /**
     * Message what codes sent by the confirmation dialog's buttons; only CONFIRM triggers any work
     * in the handler.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    private BottomSheetDialogFragment dialog;
    private View root;

    private Context context;
    private Chapter chapter;

    private TextView txtChapterName;
    private TextView txtFileSize;
    private LinearLayout layoutDelete;
    private LinearLayout layoutClose;

    /**
     * Created in the delete click listener on the main thread, so the no-argument Handler binds to
     * the main looper and handleMessage runs there. The deletion itself runs on a new thread and
     * reads the outer chapter field.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;

        public ConfirmDeletedItem(Object obj) {
            this.object = obj;
        }

        @Override
        public void handleMessage(Message mesg) {
            if (mesg.what == CONFIRM) {
                //update data file, json file
                try {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The application context outlives this fragment, so the
                                // repositories stay usable while the thread runs after the sheet
                                // closes.
                                DownloadedBookRepository downloadedBookRepository = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());

                                String bookId = chapter.getBookId();
                                // When the book has no downloaded record, nothing changes, no
                                // event is posted and the sheet stays open, because the dismiss is
                                // inside this branch.
                                if (downloadedBookRepository.isExists(bookId)) {
                                    RealmDownloadedBook realmDownloadedBook = downloadedBookRepository.getOne(bookId);
                                    // The book is parsed from the stored JSON, so all edits below
                                    // change this copy and reach storage only through
                                    // updateBookData or the delete of the whole record.
                                    Book book = JsonUtils.jsonToObject(realmDownloadedBook.getBookData(), new TypeToken<Book>() {});

                                    String mergedAudioJsonPath = "";
                                    for (int i = 0; i < book.getChapters().size(); i++) {
                                        Chapter storedChapter = book.getChapters().get(i);
                                        // Chapters are matched by id, and the break means only the
                                        // first chapter with that id is cleared.
                                        if (chapter.getId().equals(storedChapter.getId())) {
                                            storedChapter.setOffline(false);

                                            // Both the stored chapter and the sheet's own chapter
                                            // get the path that removeAudioJsonByChapter returns,
                                            // so the shown chapter agrees with the saved JSON. For
                                            // other book types the path stays an empty string and
                                            // is still sent in the event.
                                            if (BookType.audio == book.getBookType()) {
                                                mergedAudioJsonPath = DownloadFileWorker.removeAudioJsonByChapter(book, storedChapter);
                                                storedChapter.setHref(mergedAudioJsonPath);
                                                chapter.setHref(mergedAudioJsonPath);
                                            }

                                            File chapterFile = storedChapter.getChapterFile();
                                            // If the chapter has no file object, the resulting
                                            // exception ends the whole run in the outer catch
                                            // before anything is saved or posted.
                                            FileCacheUtils.deleteFile(chapterFile.getLocalFile());

                                            if (downloadingFileRepository.isExists(chapterFile.getId())) {
                                                downloadingFileRepository.delete(chapterFile.getId());
                                            }

                                            // Clearing the local fields keeps the saved JSON from
                                            // pointing at the deleted file and leaves its size at
                                            // zero.
                                            chapterFile.setLocalFile(null);
                                            chapterFile.setLocalSize(0);
                                            chapterFile.setLocalUrl(null);

                                            break;
                                        }
                                    }

                                    // Counts chapters still offline after this one was cleared.
                                    // With three chapters, two of them offline before the delete,
                                    // the count is 1 and the book is kept.
                                    long offlineChapterFilesCount = book.getChapters().stream()
                                        .filter(chapter -> chapter.isOffline())
                                        .count();
                                    // Zero means the last downloaded chapter is gone, so the whole
                                    // downloaded record and the book-level files go with it.
                                    if (offlineChapterFilesCount == 0) {
                                        //Delete data from realm database
                                        downloadedBookRepository.delete(realmDownloadedBook.getId());

                                        //Delete book file
                                        try {
                                            // Book and cover deletion has its own try, so a
                                            // missing book file is only logged and the book-level
                                            // event is still posted.
                                            File bookFile = book.getBookFile();
                                            FileCacheUtils.deleteFile(bookFile.getLocalFile());

                                            if (downloadingFileRepository.isExists(bookFile.getId())) {
                                                downloadingFileRepository.delete(bookFile.getId());
                                            }

                                            File coverFile = book.getCover();
                                            if (coverFile != null) {
                                                FileCacheUtils.deleteFile(coverFile.getLocalFile());
                                            }
                                        }catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                        }

                                        // Posted on the main thread after 500 ms and carrying only
                                        // the book id, so it reaches subscribers later than the
                                        // chapter events below, which are posted in this branch
                                        // too.
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            try {
                                                EventBusUtils.post(new OnDownloadedFileDeletedEvent(book.getId()));
                                            }catch (Exception e) {
                                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        }, 500);

                                    } else {
                                        //Update book data
                                        downloadedBookRepository.updateBookData(realmDownloadedBook.getId(), JsonUtils.objectToJson(book));

                                        // The total is the local sizes of the remaining offline
                                        // chapters plus the cover. With chapters of 1000 and 500
                                        // and a cover of 100 it saves 1600; the book file's size
                                        // is not added.
                                        long totalSize = 0;
                                        // Inside this loop chapter is the loop variable, not the
                                        // field holding the chapter being deleted.
                                        for (Chapter chapter : book.getChapters()) {
                                            if (chapter.isOffline()) {
                                                totalSize = totalSize + chapter.getChapterFile().getLocalSize();
                                            }
                                        }
                                        if (book.getCover() != null) {
                                            totalSize = totalSize + book.getCover().getLocalSize();
                                        }
                                        
                                        downloadedBookRepository.updateTotalSize(realmDownloadedBook.getId(), totalSize);
                                    }

                                    // Copied into a variable that is never reassigned, because the
                                    // lambda below may only capture effectively final locals and
                                    // mergedAudioJsonPath is reassigned above.
                                    String finalMergedAudioJsonPath = mergedAudioJsonPath;
                                    // Runs in both branches: after 50 ms on the main thread, the
                                    // ready event and then the deleted event with the chapter id
                                    // and the new audio path are posted, in that order.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        try {
                                            EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId(), chapter.getId()));
                                            EventBusUtils.post(new OnDownloadedFileDeletedEvent(book.getId(), chapter.getId(), finalMergedAudioJsonPath));
                                        }catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }, 50L);

                                    // Reached only when the book record existed and no step above
                                    // threw.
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
     * Used when the system re-creates the fragment; context and chapter are then null, and
     * showResult closes the sheet.
     */
    public ChapterDownloadedBottomDialog() {
    }

    /**
     * The context is used to build the confirmation AlertDialog.
     */
    public ChapterDownloadedBottomDialog(Context context, Chapter chapter) {
        this.context = context;
        this.chapter = chapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops the default frame and applies the app's bottom sheet theme; it must be set here,
        // before the dialog is created.
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_chapter_downloaded, container, false);

        dialog = this;

        init(root);

        return root;
    }

    /**
     * Finds the views, wires close, then fills them; a missing view is only logged and leaves the
     * sheet partly set up.
     */
    private void init(View view) {
        try {
            txtChapterName = view.findViewById(R.id.txtChapterName);

            txtFileSize = view.findViewById(R.id.txtFileSize);

            layoutDelete = view.findViewById(R.id.layoutDelete);
            layoutClose = view.findViewById(R.id.layoutClose);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    dismiss();
                }
            });

            showResult(view);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showResult(View view) {
        // A null chapter or one not stored offline has nothing to delete, so the sheet closes
        // before any view is filled.
        if (chapter == null || !chapter.isOffline()) {
            dismiss();
            return;
        }

        try {
            if (chapter.getName() != null) {
                txtChapterName.setText(chapter.getName());
            } else {
                txtChapterName.setText("");
            }

            if (chapter.getChapterFile() != null) {
                txtFileSize.setText(DataUtils.getFileSize(chapter.getChapterFile().getLocalSize()));
            } else {
                txtFileSize.setText("");
            }

            layoutDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    // A new handler is made on each tap, on the main thread, so its CONFIRM
                    // message is handled on the main looper.
                    AlertDialog alert = newAskOptionDelete(new ConfirmDeletedItem(chapter));
                    alert.show();
                }
            });
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Texts are looked up by resource name through LangUtils on MainActivity.mainActivityInstance,
     * so that instance must exist. Each button sends its code and then closes the dialog; CANCEL
     * is ignored by the handler, so choosing no only closes it.
     */
    private AlertDialog newAskOptionDelete(final Handler msgHandler) {
        String askForDeleteText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String yesText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String noText = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(context).setMessage(askForDeleteText).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                msgHandler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        }).setNegativeButton(noText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                msgHandler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        }).create();
    }

    /**
     * Must be called before onCreateView, since showResult reads the chapter once when the view is
     * built.
     */
    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    private void updateAudioJson() {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
