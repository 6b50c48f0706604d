/*
 * Bridges app books to the embedded reader: it computes a reader book id for a file, records that
 * id in the state repository, and opens or closes the book through BookUtils. openFile stores two
 * links: app book id to reader id under BOOK_FILE_HASH_CODE_, and reader id to file path under
 * READER_BOOK_ID_CACHE_. closeBook reads the first link back, so openFile must have run for that
 * book first. Backup and restore write and reload both key groups as JSON, rewriting stored paths
 * for the current device. Every BookUtils is built from a context cast to LifecycleOwner, and
 * results reach callers through their Handler.
 */
package com.nortazo.orange;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.FileExt;
import com.nortazo.orange.model.LocatorType;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnInitSaveReadingProgressRealtimeEvent;
import com.nortazo.orange.r23.R23Helper;
import com.nortazo.orange.r23.R23ServerHolder;
import com.nortazo.orange.r23.readium.ReadiumIdCalculatorFactory;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DeviceUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.readium.r2.testapp.bookshelf.BookUtils;

public class BookHelper {

    /**
     * Selects the branch in openFile: only pdf, epub, json and comic_json lead to opening a book,
     * and any other value makes openFile do nothing.
     */
    private FileExt fileExt;
    public BookHelper (FileExt fileExt) {
        this.fileExt = fileExt;
    }

    /**
     * Passes a null locator through to openBookDelegate; everything else is forwarded unchanged.
     */
    public void openFile(Context context, Book book, String chapterLink, String chapterTitle, Integer seekTime, String text, Long size, Handler handler) {
        openFile(context, book, chapterLink, chapterTitle, seekTime, text, size, handler, null);
    }

    public void openFile(Context context, Book book, String chapterLink, String chapterTitle, Integer seekTime, String text, Long size, Handler handler, String locator) {
        switch (this.fileExt) {
            case pdf:
            case epub:
            case json:
            case comic_json:
                // The reader id is computed from the path in text and the size. The result arrives
                // on a main-looper handler, so the repository writes and the opening below run on
                // the main thread.
                ReadiumIdCalculatorFactory.calcReaderBookId(text, size, new android.os.Handler(Looper.getMainLooper(), new android.os.Handler.Callback() {
                    @Override
                    public boolean handleMessage(android.os.Message msg) {
                        try {
                            // A what of 0 carries the computed id as a Long in obj; every other
                            // what is passed on to the caller's handler.
                            if(msg.what == 0) {
                                Long bookId = (Long) msg.obj;
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // The first mapping is read back by closeBook. The second is what
                                // calcReaderBookIdOldAlgorithm compares paths against when it
                                // probes ids.
                                stateRepository.save(new RealmState("BOOK_FILE_HASH_CODE_" + book.getId(), String.valueOf(bookId)));
                                stateRepository.save(new RealmState("READER_BOOK_ID_CACHE_" + bookId, text));

                                // The file path becomes a file URI, and a book without an author
                                // gets an empty author name.
                                org.readium.r2.testapp.data.model.Book readerBook = new org.readium.r2.testapp.data.model.Book(bookId, System.currentTimeMillis(),
                                        Uri.fromFile(new File(text)).toString(),
                                        book.getName(), null != book.getAuthor() ? book.getAuthor().getName() : "", "", null, fileExt.getMediaType());

                                // The context must be a LifecycleOwner; otherwise the cast throws
                                // and the catch below reports it as what 1.
                                BookUtils bookUtils = new BookUtils((LifecycleOwner)context,
                                        R23ServerHolder.getInstance().getR23App(),
                                        R23Helper.getInstance().getResultLauncher());
                                // Audio books open with the audio locator type and every other
                                // book type with html.
                                LocatorType locatorType = (BookType.audio == book.getBookType()) ? LocatorType.audio : LocatorType.html;
                                bookUtils.openBookDelegate(readerBook, MainActivity.mainActivityInstance, handler, chapterLink, chapterTitle, locatorType.getValue(), seekTime, locator);
                            } else {
                                // Sends a copy, because a message that is still being dispatched
                                // cannot be sent again.
                                handler.sendMessage(Message.obtain(msg));
                            }
                        } catch (Exception e) {
                            // Any failure, including a bad cast of obj or context, reaches the
                            // caller as what 1 with the exception's localized message.
                            Message message = new Message();
                            message.what = 1;
                            message.obj = e.getLocalizedMessage();
                            handler.sendMessage(message);
                        }
                        return false;
                    }
                }));
                break;
            default:

        }
    }

    /**
     * Parses the stored BOOK_FILE_HASH_CODE_ value as a long. If that value cannot be parsed,
     * Long.valueOf throws and only a warning is logged, so neither the close nor the event
     * happens.
     */
    public void closeBook(Context context, Book book) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String bookId = stateRepository.getValueById("BOOK_FILE_HASH_CODE_" + book.getId());
            Long fileHashCode = Long.valueOf(bookId);
            BookUtils bookUtils = new BookUtils((LifecycleOwner)context,
                    R23ServerHolder.getInstance().getR23App(),
                    R23Helper.getInstance().getResultLauncher());
            bookUtils.closeBook(fileHashCode);
            // Once the reader is closed, an event carrying the book id, the type name, the book
            // name and the author name (empty when absent) is posted.
            OnInitSaveReadingProgressRealtimeEvent event = new OnInitSaveReadingProgressRealtimeEvent(book.getId(), book.getBookType().name());
            event.getExtras().put("BOOK_NAME", book.getName());
            event.getExtras().put("AUTHOR_NAME", null != book.getAuthor() ? book.getAuthor().getName() : "");
            EventBusUtils.post(event);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Searches under both the plain and the local_-prefixed form of the path from getFilePaths;
     * results go to the handler.
     */
    public static void findByLikeHref(Context context, String fileOrUrl, Long size, Handler handler) {
        BookUtils bookUtils = new BookUtils((LifecycleOwner) context,
                R23ServerHolder.getInstance().getR23App(),
                R23Helper.getInstance().getResultLauncher());
        String[] array = getFilePaths(fileOrUrl);

        bookUtils.findByLikeHref(array[0], array[1], size, handler);
    }

    /**
     * Returns the plain path at index 0 and the local_-prefixed path at index 1, whichever form is
     * passed in.
     */
    public static String[] getFilePaths(String fileOrUrl) {
        String[] array = new String[2];
        // This is the index of the file name's first character, or 0 when the path has no slash.
        int nameStart = fileOrUrl.lastIndexOf('/') + 1;
        // For /books/local_a.epub the prefix is cut from the name, giving /books/a.epub at index 0
        // and the input at index 1.
        if (fileOrUrl.startsWith("local_", nameStart)) {
            array[0] = fileOrUrl.substring(0, nameStart) + fileOrUrl.substring(nameStart + "local_".length());
            array[1] = fileOrUrl;
        } else {
            // For /books/a.epub the input stays at index 0 and /books/local_a.epub is built for
            // index 1.
            File file = new File(fileOrUrl);
            String fileName = file.getName();
            String fileDir = file.getParent();
            array[0] = fileOrUrl;
            array[1] = String.format("%s/%s%s", fileDir, "local_", fileName);
        }
        return array;
    }

    /**
     * backupDb and restoreDb only wrap BookUtils and report through the handler; both need a
     * LifecycleOwner context.
     */
    public static void backupDb(Context context, String oldPath, String newPath, Handler handler) {
        BookUtils bookUtils = new BookUtils((LifecycleOwner) context,
                R23ServerHolder.getInstance().getR23App(),
                R23Helper.getInstance().getResultLauncher());
        bookUtils.backupDb(oldPath, newPath, handler);
    }

    public static void restoreDb(Context context, String backupPath, Handler handler) {
        BookUtils bookUtils = new BookUtils((LifecycleOwner) context,
                R23ServerHolder.getInstance().getR23App(),
                R23Helper.getInstance().getResultLauncher());
        bookUtils.restoreDb(backupPath, handler);
    }

    /**
     * Starts from the path's hashCode and resolves collisions by probing upward through
     * READER_BOOK_ID_CACHE_ entries until it finds this path or a free id.
     */
    public long calcReaderBookIdOldAlgorithm(String path) {
        long bookId = path.hashCode();
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String cacheId = "READER_BOOK_ID_CACHE_" + bookId;
            // For a hash of 100 whose cache entry holds another path: if 101 has no entry, 101 is
            // returned, and if 101 holds this path, 101 is also returned. With no entry at 100,
            // 100 is returned.
            if(stateRepository.isExists(cacheId)) {
                String cachedPath = stateRepository.getValueById(cacheId);
                while ( !path.equals(cachedPath)) {
                    bookId++;
                    cacheId = "READER_BOOK_ID_CACHE_" + bookId;
                    if(stateRepository.isExists(cacheId)) {
                        cachedPath = stateRepository.getValueById(cacheId);
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // On a repository error the id reached so far is returned, which can be the unprobed
            // hash.
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
        return bookId;
    }

    /**
     * Writes every READER_BOOK_ID_CACHE_ and BOOK_FILE_HASH_CODE_ entry into one JSON list,
     * replacing any file at backupPath. Errors propagate to the caller.
     */
    public static void backupReadiumBookId(String backupPath) throws Exception {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        List<Map> readerBookIdEntries = stateRepository.findAllKvpByPrefix("READER_BOOK_ID_CACHE_");

        List<Map> bookFileHashCodeEntries = stateRepository.findAllKvpByPrefix("BOOK_FILE_HASH_CODE_");
        List<Map> cloneDatas = new ArrayList<>();
        cloneDatas.addAll(readerBookIdEntries);
        cloneDatas.addAll(bookFileHashCodeEntries);

        String jsonBackup = JsonUtils.objectToJson(cloneDatas);
        try (FileWriter fileWriter = new FileWriter(new File(backupPath));
             Writer bw = new BufferedWriter(fileWriter)) {
            bw.write(jsonBackup);
        }
    }

    public static void restoreReadiumBookId(String restorePath) throws Exception {
        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        // Existing entries under both prefixes are removed before the file is read, so a restore
        // replaces them rather than merging.
        stateRepository.deleteBeginsWith("READER_BOOK_ID_CACHE_");
        stateRepository.deleteBeginsWith("BOOK_FILE_HASH_CODE_");
        String content = FileCacheUtils.readFileToString(restorePath);
        // Reader id entries hold absolute file paths, and their data-directory prefix is rewritten
        // to this device's. Hash code entries are saved as they are.
        String replaceAbsolutePathPrefix = DeviceUtils.getInternalStorageDataDir(MyApplication.getAppContext());
        List datas = JsonUtils.jsonToObject(content, new TypeToken<List>(){});
        for (Object kvSet : datas) {
            // Each entry is saved on its own, so a malformed entry is logged and skipped without
            // stopping the rest.
            try {
                Map kvpMap = (Map) kvSet;
                String key = (String) kvpMap.get("key");
                String value = (String) kvpMap.get("value");
                if (key.startsWith("READER_BOOK_ID_CACHE_")) {
                    Optional<String> optionalOldPathPrefix = DeviceUtils.extractInternalStorageDataDirFromPath(MyApplication.getAppContext(), value);
                    if(optionalOldPathPrefix.isPresent()) {
                        value = value.replace(optionalOldPathPrefix.get(), replaceAbsolutePathPrefix);
                    }
                }
                stateRepository.save(new RealmState(key, value));
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

}
