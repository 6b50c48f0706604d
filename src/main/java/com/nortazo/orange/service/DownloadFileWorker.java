/*
 * Runs one queued download as a WorkManager job. doWork takes the OnNewDownloadingFileEvent stored
 * in EVENT_MAP under the input's EVENT_ID and passes its book, chapter, file and downloading file
 * id to downloadBookFile, which starts a plain thread and returns. That thread downloads the file,
 * checks its hash and records status and size through updateStatus and updateDownloadSize. It then
 * calls downloadBookInfo, which saves the book record the first time, together with its cover and,
 * for audio, its manifest. downloadBookInfo then signals the main looper so that mergeChapterInfo
 * can write the chapter into the stored book. The static maps are shared process-wide, and
 * DWNFL_MAP must already hold the downloading file's entry when the job runs.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.fileserver.AudioWebServer;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.LocatorType;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.download.DownloadStatus;
import com.nortazo.orange.model.download.DownloadingFile;
import com.nortazo.orange.model.event.OnDownloadedFileReadyEvent;
import com.nortazo.orange.model.event.OnDownloadingFileReadyEvent;
import com.nortazo.orange.model.event.OnDownloadingFileShowNotificationEvent;
import com.nortazo.orange.model.event.OnNewDownloadingFileEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateDownloadingFileEvent;
import com.nortazo.orange.model.webpub.Link;
import com.nortazo.orange.model.webpub.ReadingOrder;
import com.nortazo.orange.model.webpub.Toc;
import com.nortazo.orange.model.webpub.WebPubAudio;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.FilenameUtils;
import com.nortazo.orange.utils.IaUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UrlUtils;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * doWork returns as soon as the download thread starts, so WorkManager sees success while the file
 * is still being fetched. Progress and outcome travel only through the repository and EventBus
 * events.
 */
public class DownloadFileWorker extends Worker {
    public static final String DOWNLOAD_WORKER_ID_ = "DOWNLOAD_WORKER_ID_";
    /**
     * Input-data key. doWork looks up its value in EVENT_MAP.
     */
    public static final String EVENT_ID = "EVENT_ID";
    public static final int UPDATE_FILE_SIZE_MILLIS_INTERVAL = 100;

    private Context context;
    public static final String CHANNEL_ID = "download";
    public static final String CHANNEL_NAME = "Download";

    public static final AtomicInteger notificationIdCounter = new AtomicInteger(10000);

    public static final Queue<String> QUEUE = new ConcurrentLinkedDeque<>();
    /**
     * Set to true at the start of downloadBookFile. It is cleared by the download thread's finally
     * block, or at once when the downloading file has no entry in DWNFL_MAP.
     */
    public static final AtomicBoolean QUEUE_LOCK = new AtomicBoolean(false);
    /**
     * Pending download events. doWork reads one by its EVENT_ID, and downloadBookFile removes the
     * entry keyed by the downloading file id once the download thread ends.
     */
    public static final Map<String, OnNewDownloadingFileEvent> EVENT_MAP = new ConcurrentHashMap<>();
    /**
     * Downloading files by id. downloadBookFile gives up without writing any status when the id
     * has no entry here.
     */
    public static final Map<String, DownloadingFile> DWNFL_MAP = new ConcurrentHashMap<>();
    /**
     * The download thread for each downloading file id. An entry is added just after its thread
     * has been started.
     */
    public static final Map<String, Thread> DWNFL_THREAD_MAP = new ConcurrentHashMap<>();

    /**
     * Maps each file URL being downloaded to its downloading file id. For audio the URL is stored
     * without its query string and fragment.
     */
    public static final Map<String, String> downloadFileUrlMap = new ConcurrentHashMap<>();
    public static final Map<String, Long> downloadFileUpdateTimeMap = new ConcurrentHashMap<>();

    public static final Map<String, Integer> notificationIdCounterMap = new ConcurrentHashMap<>();

    public DownloadFileWorker(@NonNull Context context,
                              @NonNull WorkerParameters params) {
        super(context, params);
        // Kept for appendAudioIntro, which resolves the intro clip under this context's files
        // directory.
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // A missing key yields null, and ConcurrentHashMap.containsKey(null) throws
            // NullPointerException. The catch below logs it.
            final String eventId = getInputData().getString(EVENT_ID);
            if (EVENT_MAP.containsKey(eventId)) {
                OnNewDownloadingFileEvent newDownloadingFileEvent = EVENT_MAP.get(eventId);
                downloadBookFile(newDownloadingFileEvent.getBook(), newDownloadingFileEvent.getChapter(), newDownloadingFileEvent.getFile(), newDownloadingFileEvent.getDownloadingFileId());
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
        // Success is returned on every path: a missing event, a thrown exception, or a download
        // still running. A failure shows up only as the failed status written by updateStatus.
        return Result.success();
    }

    private void downloadBookFile(
            final Book book,
            final Chapter chapter,
            final File inputFile,
            final String downloadingFileId) {
        QUEUE_LOCK.set(true);
        // With no DWNFL_MAP entry there is nothing to report progress on, so the lock is released
        // and the event dropped before any thread starts.
        if (!DWNFL_MAP.containsKey(downloadingFileId)) {
            QUEUE_LOCK.set(false);
            EVENT_MAP.remove(downloadingFileId);
            return;
        }
        final DownloadingFile downloadingFile = DWNFL_MAP.get(downloadingFileId);

        // The ready event reaches the main looper 200 ms after this call, whether or not the
        // download thread has made any progress by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        EventBusUtils.post(new OnDownloadingFileReadyEvent(downloadingFile));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
                , 200);

        // The size is read when the delayed task runs, 1000 ms from now, not at scheduling time.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        // 10 * 1024 * 1024 = 10,485,760 bytes. Smaller files get the notification
                        // event only from updateStatus and updateDownloadSize.
                        if (downloadingFile.getFileSize() >= 10 * 1024 * 1024) {
                            EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(downloadingFile.getId()));
                        }
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
                , 1000);

        // The three branches differ in URL handling and hash checking. Audio strips the query and
        // fragment and checks an MD5 from IaUtils. Comic and every other type check the file's own
        // SHA-256, and only the last branch accepts a null chapter.
        if (BookType.audio == book.getBookType()) {

            // The stripped URL is both what gets downloaded and the key stored in
            // downloadFileUrlMap.
            final String url = UrlUtils.stripQueryStringAndHashFromPath(inputFile.getUrl());
            final String sha256Hash = inputFile.getHash();
            final String suffix = inputFile.getExt();

            downloadFileUrlMap.put(url, downloadingFile.getId());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");
                        boolean verifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                        // The expected MD5 is looked up by book id and file name. The downloader
                        // receives it only when the verify setting is on and a hash was found.
                        Optional<String> optionalHash = IaUtils.getFileMd5(book.getId(), inputFile.getName());
                        String tmpDownloadPath = FileCacheUtils.downloadBookWithRetryMd5(
                                Const.MAX_RETRY_DOWNLOAD,
                                getApplicationContext(),
                                url,
                                inputFile.getId(),
                                "local_",
                                suffix,
                                verifyHash && optionalHash.isPresent() ? optionalHash.get() : null,
                                inputFile.getTime());
                        // A blank path means the downloader produced no file. The return still
                        // runs the finally block, so the lock and the event entry are cleared.
                        if (StringUtils.isBlank(tmpDownloadPath)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }
                        inputFile.setLocalFile(tmpDownloadPath);
                        long downloadTmpFileSize = new java.io.File(tmpDownloadPath).length();

                        String tmpDownloadMd5Hash = FilenameUtils.calcMd5Hash(tmpDownloadPath);
                        // This check runs whenever an MD5 is known, even with the verify setting
                        // off. The comparison ignores case, so upper- and lower-case hex digests
                        // of the same bytes match.
                        if (optionalHash.isPresent() && !optionalHash.get().equalsIgnoreCase(tmpDownloadMd5Hash)) {
                            updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                            return;
                        }
                        // Downloaded is recorded before the book record exists, so a later failure
                        // inside downloadBookInfo can still overwrite it with failed.
                        updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                        // The larger of the bytes on disk and the declared size is reported. For
                        // example, 4,900,000 bytes on disk against a declared 5,000,000 records
                        // 5,000,000.
                        updateDownloadSize(downloadingFile.getId(), downloadTmpFileSize < inputFile.getSize() ? inputFile.getSize() : downloadTmpFileSize);
                        // The chapter is changed before downloadBookInfo runs, so the copy merged
                        // afterwards by mergeChapterInfo carries the local path and size.
                        chapter.setOffline(true);
                        chapter.getChapterFile().setLocalFile(tmpDownloadPath);
                        chapter.getChapterFile().setLocalSize(downloadTmpFileSize);
                        downloadBookInfo(
                                book,
                                downloadingFile.getId(),
                                downloadTmpFileSize,
                                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(@NonNull Message message) {
                                        mergeChapterInfo(book, chapter);
                                        return false;
                                    }
                                }));
                        // downloadBookInfo only starts a thread before returning, so this success
                        // toast can appear before the book record has been saved.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    try {
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_toast"), downloadingFile.getFileName()), CuteToast.HAPPY));
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                                , 1000);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    } finally {
                        // Runs on every exit from run, including the early returns for a blank
                        // path or a hash mismatch.
                        QUEUE_LOCK.set(false);
                        EVENT_MAP.remove(downloadingFileId);
                    }
                }
            });
            thread.start();
            // The thread is registered only after start(), so it is already running when its entry
            // appears.
            DWNFL_THREAD_MAP.put(downloadingFile.getId(), thread);
        } else {
            if (BookType.comic == book.getBookType()) {

                // Unlike the audio branch, the URL keeps its query string for both the download
                // and the map key.
                final String url = inputFile.getUrl();
                final String sha256Hash = inputFile.getHash();
                final String suffix = inputFile.getExt();

                downloadFileUrlMap.put(url, downloadingFile.getId());
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");
                            boolean verifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                            // The expected SHA-256 goes to the downloader only when the verify
                            // setting is on.
                            String tmpDownloadPath = FileCacheUtils.downloadBookWithRetry(
                                    Const.MAX_RETRY_DOWNLOAD,
                                    getApplicationContext(),
                                    url,
                                    inputFile.getId(),
                                    "local_",
                                    suffix,
                                    verifyHash ? sha256Hash : null,
                                    inputFile.getTime());
                            if (StringUtils.isBlank(tmpDownloadPath)) {
                                updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                                return;
                            }
                            inputFile.setLocalFile(tmpDownloadPath);
                            long downloadTmpFileSize = new java.io.File(tmpDownloadPath).length();

                            String tmpDownloadSha256Hash = FilenameUtils.calcSha256Hash(tmpDownloadPath);
                            // This check runs whenever the file carries a hash, whatever the
                            // setting; a blank hash skips it. Letter case is ignored.
                            if (StringUtils.isNotBlank(sha256Hash) && !sha256Hash.equalsIgnoreCase(tmpDownloadSha256Hash)) {
                                updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                                return;
                            }
                            updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                            // Same rule as audio: the declared size wins when it is larger than
                            // the bytes on disk.
                            updateDownloadSize(downloadingFile.getId(), downloadTmpFileSize < inputFile.getSize() ? inputFile.getSize() : downloadTmpFileSize);
                            chapter.setOffline(true);
                            chapter.getChapterFile().setLocalFile(tmpDownloadPath);
                            chapter.getChapterFile().setLocalSize(downloadTmpFileSize);
                            downloadBookInfo(
                                    book,
                                    downloadingFile.getId(),
                                    downloadTmpFileSize,
                                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message message) {
                                            mergeChapterInfo(book, chapter);
                                            return false;
                                        }
                                    }));

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        try {
                                            EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_toast"), downloadingFile.getFileName()), CuteToast.HAPPY));
                                        } catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                    , 1000);

                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            QUEUE_LOCK.set(false);
                            EVENT_MAP.remove(downloadingFileId);
                        }
                    }
                });
                thread.start();
                DWNFL_THREAD_MAP.put(downloadingFile.getId(), thread);
            } else {

                // Covers every type other than audio and comic. Here the chapter may be null, in
                // which case the downloaded file stands for the whole book.
                final String url = inputFile.getUrl();
                final String sha256Hash = inputFile.getHash();
                final String suffix = inputFile.getExt();

                downloadFileUrlMap.put(url, downloadingFile.getId());
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateStatus(downloadingFile.getId(), DownloadStatus.downloading, "");
                            boolean verifyHash = ConfigCacheService.getSettingEnableBookVerifyHash();
                            String tmpDownloadPath = FileCacheUtils.downloadBookWithRetry(
                                    Const.MAX_RETRY_DOWNLOAD,
                                    getApplicationContext(),
                                    url,
                                    inputFile.getId(),
                                    "local_",
                                    suffix,
                                    verifyHash ? sha256Hash : null,
                                    inputFile.getTime());
                            if (StringUtils.isBlank(tmpDownloadPath)) {
                                updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                                return;
                            }
                            inputFile.setLocalFile(tmpDownloadPath);
                            long downloadTmpFileSize = new java.io.File(tmpDownloadPath).length();

                            String tmpDownloadSha256Hash = FilenameUtils.calcSha256Hash(tmpDownloadPath);
                            if (StringUtils.isNotBlank(sha256Hash) && !sha256Hash.equalsIgnoreCase(tmpDownloadSha256Hash)) {
                                updateStatus(downloadingFile.getId(), DownloadStatus.failed, "");
                                return;
                            }
                            updateStatus(downloadingFile.getId(), DownloadStatus.downloaded, "");
                            // The size is written before the book record is saved. The stored
                            // total is set later by downloadBookInfo and mergeChapterInfo.
                            updateDownloadSize(downloadingFile.getId(), downloadTmpFileSize < inputFile.getSize() ? inputFile.getSize() : downloadTmpFileSize);
                            // A story's chapter is marked and merged into the saved book, as a
                            // comic's is. A whole book is announced 50 ms after the record is saved.
                            if (chapter != null) {
                                chapter.setOffline(true);
                                chapter.getChapterFile().setLocalSize(downloadTmpFileSize);
                            }
                            downloadBookInfo(
                                    book,
                                    downloadingFile.getId(),
                                    downloadTmpFileSize,
                                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message message) {
                                            if (chapter != null) {
                                                mergeChapterInfo(book, chapter);
                                                return false;
                                            }
                                            // Reached only for a null chapter. A chapter download
                                            // gets its ready event from mergeChapterInfo, with the
                                            // chapter id included.
                                            new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId())), 50);
                                            return false;
                                        }
                                    }));

                            // As in the other branches, the toast can appear before the book
                            // record has been saved.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        try {
                                            EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_downloading_file_toast"), downloadingFile.getFileName()), CuteToast.HAPPY));
                                        } catch (Exception e) {
                                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                    , 1000);

                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            QUEUE_LOCK.set(false);
                            EVENT_MAP.remove(downloadingFileId);
                        }
                    }
                });
                thread.start();
                DWNFL_THREAD_MAP.put(downloadingFile.getId(), thread);
            }
        }

    }

    /**
     * Saves the book into DownloadedBookRepository the first time any of its files finishes; if
     * the record already exists, the handler is signalled at once from the calling thread.
     * Otherwise a new thread fetches the cover and, for audio, the manifest, saves the record and
     * then signals. A blank cover path or any exception marks the downloading file failed and
     * never signals, so no chapter merge follows.
     */
    private void downloadBookInfo(
            final Book book,
            final String downloadingFileId,
            final long downloadBookSize,
            final Handler handler) {
        DownloadedBookRepository downloadedBookRepository =
                new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
        boolean bookExists = downloadedBookRepository.isExists(book.getId());
        if (bookExists) {
            // The message carries no data. It only triggers the callback that downloadBookFile
            // supplied.
            handler.sendMessage(new Message());
            return;
        }

        File cover = book.getCover();
        // A book without a cover gets a File with id "IMAGE_" plus the book id and the book's
        // time. It is set on the book so that the saved JSON, and the later size sum in
        // mergeChapterInfo, always have a cover.
        if (Objects.isNull(cover)) {
            cover = new File();
            cover.setId("IMAGE_" + book.getId());
            cover.setTime(book.getTime());
            book.setCover(cover);
        }
        final File coverFile = cover;

        // Poems use the configured image URL instead of their cover's own URL.
        final String coverHref = BookType.poem == book.getBookType() ?
                ConfigCacheService.getSettingPoemImageUrl() :
                coverFile != null ? coverFile.getUrl() : "";
        final String suffix = coverFile.getExt();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String coverTmpFilePath = FileCacheUtils.calcDownloadFileName(
                            getApplicationContext(),
                            coverHref,
                            coverFile.getId(),
                            "local_",
                            suffix,
                            coverFile.getTime());

                    // The cover and the audio manifest each get one attempt and no hash check.
                    int retryMaxTimes = 1;
                    String coverDownloadPath = FileCacheUtils.downloadBookWithRetry(
                            retryMaxTimes,
                            getApplicationContext(),
                            coverHref,
                            coverFile.getId(),
                            "local_",
                            suffix,
                            null,
                            coverFile.getTime());

                    // A missing cover fails the whole downloading file, even though the main file
                    // is already on disk.
                    if (StringUtils.isBlank(coverDownloadPath)) {
                        updateStatus(downloadingFileId, DownloadStatus.failed, "");
                        return;
                    }
                    long coverFileSize = new java.io.File(coverDownloadPath).length();
                    coverFile.setLocalFile(coverDownloadPath);
                    coverFile.setLocalSize(coverFileSize);

                    // For audio, the book file is parsed as a WebPubAudio document. Its entries
                    // are tagged with chapter ids and the intro clip is prepended before the book
                    // record is saved.
                    if (BookType.audio == book.getBookType()) {
                        File bookFile = book.getBookFile();
                        final String url = bookFile.getUrl();
                        final String bookSuffix = bookFile.getExt();

                        String bookDownloadPath = FileCacheUtils.downloadBookWithRetry(
                                retryMaxTimes,
                                getApplicationContext(),
                                url,
                                bookFile.getId(),
                                "local_",
                                bookSuffix,
                                null,
                                bookFile.getTime());
                        bookFile.setLocalFile(bookDownloadPath);
                        updateAudioJsonMetaInfo(book, bookDownloadPath);
                    }

                    final DownloadedBookRepository downloadedBookRepository
                            = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());

                    final RealmDownloadedBook realmDownloadedBook = new RealmDownloadedBook();
                    realmDownloadedBook.setId(book.getId());
                    // Set before serializing so that the stored JSON marks the book offline.
                    book.setOffline(true);
                    realmDownloadedBook.setBookData(JsonUtils.objectToJson(book));
                    // For example, a 5,000,000-byte file with a 50,000-byte cover stores
                    // 5,050,000. mergeChapterInfo later replaces this with a sum over all offline
                    // chapters.
                    realmDownloadedBook.setTotalSize(downloadBookSize + coverFileSize);
                    realmDownloadedBook.setStatus("DOWNLOADED");

                    downloadedBookRepository.save(realmDownloadedBook);
                    // Signalling only after save guarantees that mergeChapterInfo finds the record
                    // it checks for.
                    handler.sendMessage(new Message());
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    updateStatus(downloadingFileId, DownloadStatus.failed, "");
                }
            }
        }).start();
    }

    /**
     * On a new thread it loads the stored book and replaces the chapter with the same id by the
     * freshly downloaded one; for audio it also rewrites the manifest hrefs. It then saves the
     * book JSON, posts OnDownloadedFileReadyEvent with the book and chapter ids after 50 ms, and
     * recomputes the stored total size. It does nothing when no record exists.
     */
    private void mergeChapterInfo(final Book book,
                                  final Chapter chapter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DownloadedBookRepository downloadedBookRepository
                            = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                    boolean bookExists = downloadedBookRepository.isExists(book.getId());
                    if (!bookExists) {
                        return;
                    }
                    RealmDownloadedBook downloadedBook = downloadedBookRepository.getOne(book.getId());
                    Book storedBook = JsonUtils.jsonToObject(
                            downloadedBook.getBookData(), new TypeToken<Book>() {
                            });

                    boolean matched = false;
                    int matchedIndex = -1;
                    // Finds the first stored chapter with the same id. If none matches, the stored
                    // chapters stay as they were, but the book data is still rewritten and the
                    // event still posted.
                    for (int i = 0; i < storedBook.getChapters().size(); i++) {
                        if (chapter.getId().equals(storedBook.getChapters().get(i).getId())) {
                            matched = true;
                            matchedIndex = i;
                            break;
                        }
                    }
                    if (matched) {
                        storedBook.getChapters().set(matchedIndex, chapter);
                    }
                    // Runs before updateBookData because it changes the chapter's href. The
                    // chapter is already in storedBook, so the new href is what gets saved.
                    if (BookType.audio == book.getBookType()) {
                        updateAudioJsonByChapter(storedBook, chapter);
                    }
                    downloadedBookRepository.updateBookData(downloadedBook.getId(), JsonUtils.objectToJson(storedBook));

                    new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnDownloadedFileReadyEvent(book.getId(), chapter.getId())), 50);

                    // The total is rebuilt from the stored book rather than added to, so
                    // downloading a chapter again does not count it twice. For example, offline
                    // chapters of 3,000,000 and 2,000,000 bytes plus a 50,000-byte cover give
                    // 5,050,000, and chapters that are not offline add nothing.
                    long totalSize = 0;
                    for (Chapter chp : storedBook.getChapters()){
                        if (chp.isOffline()){
                            totalSize += chp.getChapterFile().getLocalSize();
                        }
                    }
                    totalSize += storedBook.getCover().getLocalSize();
                    downloadedBookRepository.updateTotalSize(downloadedBook.getId(), totalSize);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();

    }

    private void updateAudioJsonByChapter(Book book, Chapter chapter) throws Exception {
        final String audioFile = book.getBookFile().getLocalFile();
        final String selfHref = String.format(
                "%s:%d?f=%s",
                "http://localhost",
                AudioWebServer.PORT,
                DataUtils.base64EncodeNoWrap(audioFile));
        final String coverHref = String.format(
                "%s:%d?f=%s",
                "http://localhost",
                AudioWebServer.PORT,
                DataUtils.base64EncodeNoWrap(book.getCover().getLocalFile()));
        final String chapterHref = String.format(
                "%s:%d?f=%s",
                "http://localhost",
                AudioWebServer.PORT,
                DataUtils.base64EncodeNoWrap(chapter.getChapterFile().getLocalFile()));
        chapter.setHref(chapterHref);
        WebPubAudio webPubAudio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(audioFile),
                new TypeToken<WebPubAudio>() {
                });
        // Links whose rel is neither self nor cover keep their hrefs.
        for (Link link : webPubAudio.getLinks()) {
            if ("self".equals(link.getRel())) {
                link.setHref(selfHref);
            }
            if ("cover".equals(link.getRel())) {
                link.setHref(coverHref);
            }
        }
        for (ReadingOrder readingOrder : webPubAudio.getReadingOrder()) {
            if (chapter.getId().equals(readingOrder.getChapterId())) {
                readingOrder.setHref(chapterHref);
            }
        }
        for (Toc toc : webPubAudio.getToc()) {
            if (chapter.getId().equals(toc.getChapterId())) {
                toc.setHref(chapterHref);
            }
        }
        FileCacheUtils.writeStringToFile(audioFile, JsonUtils.objectToJson(webPubAudio));
    }

    /**
     * For one chapter's reading-order and TOC entries, writes back the chapter file's URL, or the
     * chapter's own href when it has no file, and returns that href. The self and cover links are
     * left pointing at the local server. Exceptions from reading or parsing the manifest reach the
     * caller.
     */
    public static String removeAudioJsonByChapter(Book book, Chapter chapter) throws Exception {
        String originalHref;
        final String audioFile = book.getBookFile().getLocalFile();
        if (chapter.getChapterFile() != null) {
            originalHref = chapter.getChapterFile().getUrl();
        } else {
            originalHref = chapter.getHref();
        }
        WebPubAudio webPubAudio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(audioFile),
                new TypeToken<WebPubAudio>() {
                });

        for (ReadingOrder readingOrder : webPubAudio.getReadingOrder()) {
            if (chapter.getId().equals(readingOrder.getChapterId())) {
                readingOrder.setHref(originalHref);
            }
        }
        for (Toc toc : webPubAudio.getToc()) {
            if (chapter.getId().equals(toc.getChapterId())) {
                toc.setHref(originalHref);
            }
        }
        FileCacheUtils.writeStringToFile(audioFile, JsonUtils.objectToJson(webPubAudio));
        return originalHref;
    }

    /**
     * Tags every reading-order and TOC entry with the id of the chapter whose href equals the
     * entry's href, then writes the manifest back over the downloaded file. Entries without a
     * matching chapter get a null id. If two chapters share an href, the id of the later one in
     * the list wins.
     */
    private void updateAudioJsonMetaInfo(Book book, String audioFile) throws Exception {

        WebPubAudio webPubAudio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(audioFile),
                new TypeToken<WebPubAudio>() {
                });

        Map<String, String> hrefWithIdMap = new HashMap<>();
        for (Chapter chapter : book.getChapters()) {
            hrefWithIdMap.put(chapter.getHref(), chapter.getId());
        }
        for (ReadingOrder readingOrder : webPubAudio.getReadingOrder()) {
            readingOrder.setChapterId(hrefWithIdMap.get(readingOrder.getHref()));
        }
        // The intro is inserted after the reading order has been tagged, so it never receives a
        // chapter id. The TOC mapping that follows is unaffected by it.
        appendAudioIntro(webPubAudio);
        for (Toc toc : webPubAudio.getToc()) {
            toc.setChapterId(hrefWithIdMap.get(toc.getHref()));
        }
        FileCacheUtils.writeStringToFile(audioFile, JsonUtils.objectToJson(webPubAudio));
    }

    /**
     * Prepends a reading-order entry for app_intro.mp3 in the files directory's "audio" folder,
     * served through AudioWebServer like the chapters, with a one-space title, audio type and
     * bitrate 128. Any exception is swallowed, leaving the manifest without the intro. Each call
     * adds another entry.
     */
    private void appendAudioIntro(WebPubAudio webPubAudio) {
        try {
            //插入引导音频
            String introAudioPath = String.format("%s%s%s",
                    new java.io.File(context.getFilesDir(), "audio").getAbsolutePath(),
                    java.io.File.separatorChar,
                    "app_intro.mp3");

            String introHref = String.format(
                    "%s:%d?f=%s",
                    "http://localhost",
                    AudioWebServer.PORT,
                    DataUtils.base64EncodeNoWrap(introAudioPath));
            ReadingOrder appIntroReadingOrder = new ReadingOrder();
            appIntroReadingOrder.setTitle(StringUtils.SPACE);
            appIntroReadingOrder.setHref(introHref);
            appIntroReadingOrder.setType(LocatorType.audio.getValue());
            appIntroReadingOrder.setBitrate(128);
            // Index 0 makes the intro play first and moves every chapter entry down by one
            // position.
            webPubAudio.getReadingOrder().add(0, appIntroReadingOrder);
        } catch (Exception e) {
        }
    }

    /**
     * Callable from any thread. The repository write happens on the main looper, the notification
     * shows the new status, and the update event follows 200 ms later.
     */
    public static void updateStatus(String downloadingFileId, DownloadStatus downloadStatus, String error) {
        new Handler(Looper.getMainLooper()).post(
                () -> {
                    try {
                        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                        // The status is stored under its enum name, so DownloadStatus.failed is
                        // written as "failed"; every call in this class passes an empty error
                        // text.
                        downloadingFileRepository.updateStatus(downloadingFileId, downloadStatus.name(), error);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnUpdateDownloadingFileEvent(downloadingFileId)), 200);
                        EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(downloadingFileId));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
        );
    }

    /**
     * Besides the delayed update event, this posts the notification event immediately, whatever
     * the file size. On the main thread (a chunk's size, from processUpdateDownloadSize) it writes
     * at once: posted again, it could land after the size that the worker writes at the end.
     */
    public static void updateDownloadSize(String downloadingFileId, long downloadSize) {
        Runnable update =
                () -> {
                    try {
                        DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(MyApplication.getAppContext().getApplicationContext());
                        downloadingFileRepository.updateDownloadSize(downloadingFileId, downloadSize);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnUpdateDownloadingFileEvent(downloadingFileId)), 200);
                        EventBusUtils.post(new OnDownloadingFileShowNotificationEvent(downloadingFileId));
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                };
        // The download threads in this class always call from the background, so their updates are
        // posted. The direct path serves callers that are already on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            update.run();
        } else {
            new Handler(Looper.getMainLooper()).post(update);
        }
    }

}
