/*
 * Downloads a book for offline reading on a background thread, shows progress and size, and saves
 * a downloaded-book record when it is done. startDownload takes one of two paths. Audio books
 * fetch each chapter in turn, then a finish timer fetches the cover and the manifest, points the
 * manifest's links at a local audio server and saves the record. Other books fetch the cover and
 * book file after a 2-second delay and check a SHA-256 hash. Worker threads and timers share the
 * progress, size, notice and pending-file fields and hand all view changes to the UI thread, while
 * EventBus events feed size, percent, error and retry signals back in.
 */
package com.nortazo.orange;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.nortazo.orange.fileserver.AudioWebServer;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.File;
import com.nortazo.orange.model.RealmDownloadedBook;
import com.nortazo.orange.model.event.OnDeleteFilesEvent;
import com.nortazo.orange.model.event.OnDownloadErrorEvent;
import com.nortazo.orange.model.event.OnDownloadRetryEvent;
import com.nortazo.orange.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateDownloadPercentEvent;
import com.nortazo.orange.model.event.OnUpdateDownloadSizeEvent;
import com.nortazo.orange.model.webpub.Link;
import com.nortazo.orange.model.webpub.ReadingOrder;
import com.nortazo.orange.model.webpub.Toc;
import com.nortazo.orange.model.webpub.WebPubAudio;
import com.nortazo.orange.receiver.network.NetworkChangeReceiver;
import com.nortazo.orange.repository.DownloadedBookRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.FileCacheUtils;
import com.nortazo.orange.utils.FilenameUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.UrlUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Progress is kept in percent from 0 to 100 in currentProgress, and the complete button unlocks
 * only when it reaches 100.
 */
public class DownloadActivity extends NoInternetBarActivity {
    private Activity activity;
    private Book book;

    private LinearLayout layoutClose;
    private LinearLayout layoutComplete;
    private FloatingActionButton btnClose;
    private TextView txtTitle;
    private TextView txtNotice;
    private TextView txtTotalSize;
    private CircularProgressIndicator circularProgress;
    /**
     * Percent done, 0 to 100. It is raised only inside updateAndAddCurrentProgress on the UI
     * thread and read by timers and worker threads. A retry replaces the instance, and the
     * anonymous tasks read the field each time, so they see the new counter.
     */
    private AtomicInteger currentProgress = new AtomicInteger(0);
    /**
     * Set when the audio finish step starts, so the 5-second finish timer does not launch it a
     * second time in the same attempt; a retry resets it to a fresh false value.
     */
    private AtomicBoolean finishTaskLock = new AtomicBoolean(false);
    /**
     * Counts retry events across attempts and is checked against Const.MAX_RETRY_DOWNLOAD; nothing
     * in this class resets it.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Last text sent to txtNotice; updateNotice skips a notice equal to it.
     */
    private String lastNotice = "";
    /**
     * Bytes downloaded so far. Worker threads set it and size events add to it.
     */
    private AtomicLong totalSize = new AtomicLong(0);
    /**
     * Last size written to txtTotalSize, so updateTotalSize posts to the UI only when the size
     * changes.
     */
    private long lastTotalSize = 0;
    /**
     * Expected paths of files whose download has started but not yet ended; onStop posts them for
     * deletion when the screen closes early.
     */
    private List<String> pendingDownloadFiles = new ArrayList<>();

    /**
     * completeTimer refreshes the complete button, pauseTimer nudges progress while the first
     * download runs, and finishTimer drives the audio finish step; onDestroy cancels all three.
     */
    private Timer completeTimer;
    private Timer pauseTimer;
    private Timer finishTimer;

    /**
     * Static, so these hold the most recently started threads, not threads tied to one screen
     * instance; onStop interrupts whichever are set.
     */
    private static Thread downloadThread;
    private static Thread finishThread;
    public  String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen draws its own close bar, so the action bar is hidden.
        getSupportActionBar().hide();

        setContentView(R.layout.activity_download);
        this.activity = this;

        // Book is passed as json or restored from the last navigated book
        Bundle extras = getIntent().getExtras();
        // A "book" extra carries the book as JSON. A "bookId" extra only signals that the book is
        // read back from the state stored under LAST_BOOK_NAVIGATE; the id value itself is not
        // read.
        if(extras.containsKey("book")){
            String bookJson = extras.containsKey("book") ? (String) extras.get("book") : null;
            this.book = JsonUtils.jsonToObject(bookJson, new TypeToken<Book>(){});
        }
        else if(extras.containsKey("bookId")){
            StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String bookJson = stateRepo.getValueById("LAST_BOOK_NAVIGATE");
            this.book = JsonUtils.jsonToObject(bookJson, new TypeToken<Book>(){});
        }

        // init must run after book is set, because it reads the book's name and startDownload
        // reads its files.
        this.init(this.activity, savedInstanceState);
    }

    private void init(final Activity activity, Bundle savedInstanceState){
        loadAds(activity);

        layoutClose = activity.findViewById(R.id.layoutClose);
        btnClose    = activity.findViewById(R.id.btnClose);
        txtTitle    = activity.findViewById(R.id.txtTitle);

        // Localized strings come from a LangUtils built on the main activity instance, not on this
        // screen.
        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String msg = langUtils.getStringResourceByName("title_download_prefix");
        String title = this.book.getName();
        String titleText = msg + ": " + title;

        txtTitle.setText(titleText);

        // Closing mid-download posts the ad event and finishes; onStop then interrupts the worker
        // threads and posts any pending files for deletion.
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                showAds();
                DownloadActivity.this.finish();
            }
        });

        txtNotice = activity.findViewById(R.id.txtNotice);
        txtTotalSize = activity.findViewById(R.id.txtTotalSize);

        layoutComplete = activity.findViewById(R.id.layoutComplete);
        // This button stays disabled until updateCompleteStatus sees progress at 100, and then it
        // closes the screen in the same way as layoutClose.
        layoutComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                showAds();
                DownloadActivity.this.activity.finish();
            }
        });

        // Init progress bar
        initProgress(activity);

        // Re-checks the complete button every 100 ms, after a first delay of 100 ms, until
        // onDestroy cancels it.
        completeTimer = new Timer();
        completeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run(){
                updateCompleteStatus();
            }
        }, 100, 100);

        float imageAlpha = 0.15F;
        setBookCoverAlpha(imageAlpha);
        doOnChangeHomeCover();
        initNote();
    }

    /**
     * Fills the top and bottom introduction texts from localized HTML strings in compact mode.
     */
    private void initNote() {
        String msg;
        LangUtils langUtils;

        langUtils = new LangUtils(MainActivity.mainActivityInstance);
        msg = langUtils.getStringResourceByName("title_download_introduction_top");
        TextView txtIntroductionTop = this.activity.findViewById(R.id.txtIntroductionTop);
        txtIntroductionTop.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));

        langUtils = new LangUtils(MainActivity.mainActivityInstance);
        msg = langUtils.getStringResourceByName("title_download_introduction_bottom");
        TextView txtIntroductionBottom = this.activity.findViewById(R.id.txtIntroductionBottom);
        txtIntroductionBottom.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Posts an interstitial ad event tagged with the book id and NONE_OPEN_BOOK set to "true". Any
     * error is only logged, so the screen still closes.
     */
    private void showAds() {
        try {
            OnShowInterstitialAdsEvent event = new OnShowInterstitialAdsEvent();
            event.getExtras().put("BOOK_ID", book.getId());
            event.getExtras().put("NONE_OPEN_BOOK", Boolean.TRUE.toString());

            EventBusUtils.post(event);
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets a 0 to 100 scale that matches currentProgress and starts from 0 before the download
     * begins.
     */
    private void initProgress(final Activity activity){
        circularProgress = activity.findViewById(R.id.circular_progress);
        circularProgress.setMaxProgress(100d);
        circularProgress.setCurrentProgress(0d);

        //starting the download action
        startDownload();
    }

    /**
     * Builds and starts every thread and timer for one download attempt; the retry handler calls
     * it again after resetting the shared state.
     */
    private void startDownload(){
        try {
            // Check internet
            if(NetworkChangeReceiver.isNoInternet()){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppToast.showDialog(DownloadActivity.this.activity, "title_error_no_internet", CuteToast.ERROR);
                    }
                });
                return ;
            }

            final File _bookFile = this.book.getBookFile();

            String _bookCoverImageHref = null;
            File _coverFile = this.book.getCover();
            // A book without a cover gets a placeholder cover whose id is IMAGE_ plus the book id
            // and whose time is the book's. It is set back on the book, so the saved JSON includes
            // it.
            if(_coverFile == null){
                _coverFile = new File();
                _coverFile.setId("IMAGE_" +  this.book.getId());
                _coverFile.setTime(this.book.getTime());
                this.book.setCover(_coverFile);
            }

            final  File coverFile   = _coverFile;

            // Audio download processing

            if(BookType.audio == this.book.getBookType()){

                // One share of progress per chapter plus one for the finish step. With 4 chapters
                // this is 5 shares of ceil(100/5) = 20. With 6 chapters it is 7 shares of
                // ceil(14.28) = 15, 105 in all, which updateAndAddCurrentProgress caps at 100.
                int ttlProgressCount    = this.book.getChapters().size() + 1;
                final int progressPercent   = (int) Math.ceil(100d / ttlProgressCount);

                // Counts unfinished shares; each finished chapter takes one off, so the value 1
                // means only the finish step is left.
                final AtomicInteger running     = new AtomicInteger(ttlProgressCount);

                cancelTimer(pauseTimer);
                pauseTimer = new Timer();

                // From 300 ms on, every 100 ms, posts a percent event while progress is below half
                // of one share, so the ring moves before the first chapter ends.
                pauseTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if(currentProgress.get() < progressPercent / 2)
                            {
                                EventBusUtils.post(new OnUpdateDownloadPercentEvent(null, 100, 1));
                            }
                        }
                        catch (Exception ex){
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }, 300, 100);


                // Maps each chapter's original href to its local server URL; the finish step uses
                // it to rewrite the manifest.
                final Map<String, String> hrefLinks = new HashMap<>();

                // Start download thread
                downloadThread = new Thread(new Runnable() {
                    // Running byte total for this thread only, copied into totalSize after each
                    // chapter.
                    private long ttlSize = 0;

                    @Override
                    public void run() {
                        // Chapters are fetched one after another on this single thread, in list
                        // order.
                        for(Chapter chapter : DownloadActivity.this.book.getChapters()){
                            try {
                                String oldHref      = chapter.getHref();
                                // The MD5 of the href serves only as a display name in the notice
                                // text.
                                String baseName     = DataUtils.MD5Hash(oldHref);
                                String ext          = FilenameUtils.getExtension(oldHref);

                                File cacheFile = chapter.getChapterFile();
                                // A chapter without a file record gets a new one, so the local
                                // path and size can be stored on it.
                                if(cacheFile == null){
                                    cacheFile = new File();
                                    chapter.setChapterFile(cacheFile);
                                }

                                long time = chapter.getTime();

                                // Once progress is full, the "downloading" notice is skipped so it
                                // does not replace the final message.
                                if(currentProgress.get() < 100){
                                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                    String msg = langUtils.getStringResourceByName("title_downloading");
                                    String fileInfo = msg + ": " + chapter.getName() + " -> " + baseName + "." + ext;

                                    updateNotice(fileInfo);
                                }

                                String downloadUrl = UrlUtils.stripQueryStringAndHashFromPath(oldHref);

                                // Only computes where the file will be stored, so it can be listed
                                // as pending before the download begins.
                                String tmpLocalFile = FileCacheUtils.calcDownloadFileName(
                                        getApplicationContext(),
                                        downloadUrl,
                                        chapter.getId(),
                                        "local_", ext, time);

                                pendingDownloadFiles.add(tmpLocalFile);

                                // Blocks this thread until the chapter file is on disk and returns
                                // its local path.
                                String localFile = FileCacheUtils.downloadBook(
                                        getApplicationContext(),
                                        downloadUrl,
                                        chapter.getId(),
                                        "local_", ext, null, time);

                                // Removes the returned path from the pending list, so onStop does
                                // not delete a finished file.
                                pendingDownloadFiles.remove(localFile);

                                cacheFile.setLocalFile(localFile);

                                long fileTotalSize = new java.io.File(localFile).length();
                                cacheFile.setLocalSize(fileTotalSize);

                                ttlSize = ttlSize + fileTotalSize;

                                // A zero-length file leaves the total unchanged, so no write is
                                // needed.
                                if(ttlSize != totalSize.get()){
                                    totalSize.set(ttlSize);
                                }

                                // Chapters are served through the local storage server
                                String base64Param = DataUtils.base64EncodeNoWrap(localFile);
                                // The chapter is then played through the local audio server: a
                                // localhost URL on AudioWebServer.PORT with the Base64 of the
                                // local path in its f parameter.
                                String localHref = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, base64Param);

                                // Update href link
                                chapter.setHref(localHref);

                                //add link mapping
                                hrefLinks.put(oldHref, localHref);

                                // Adds one share, so 4 chapters give 20, 40, 60 and 80 before the
                                // finish step.
                                updateAndAddCurrentProgress(progressPercent);

                                updateCompleteStatus();

                                // Write download complete message
                                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                String msg = langUtils.getStringResourceByName("title_downloaded");
                                String fileInfo = msg + ": " + chapter.getName() + " -> " + baseName + "." + ext;

                                updateNotice(fileInfo);
                                updateTotalSize(totalSize.get());

                                // Reached only on success. A chapter that throws leaves the count
                                // above 1, so the finish step does not start, and the error event
                                // shows a dialog that closes the screen.
                                running.decrementAndGet();
                            }
                            catch (Exception ex){
                                // The loop goes on to the next chapter after an error.
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                EventBusUtils.post(new OnDownloadErrorEvent(ex.getLocalizedMessage()));
                            }
                        }
                    }
                });

                downloadThread.start();

                //------Finish task --------
                cancelTimer(finishTimer);
                finishTimer = new Timer();
                // Checks every 5 seconds, starting at once, whether all chapters are done, and
                // then runs the finish step.
                finishTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // running reaches 1 only after every chapter has counted down; the
                            // lock keeps later ticks from starting the step again.
                            if(running.get() == 1 && !finishTaskLock.get())
                            {
                                finishTaskLock.set(Boolean.TRUE);

                                String bookFileUrl   = _bookFile.getUrl();
                                String bookFileExt   = _bookFile.getExt();

                                String coverFileUrl  = coverFile.getUrl();
                                String coverFileExt  = coverFile.getExt();

                                // Create database cached
                                DownloadedBookRepository repo = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());
                                // When a record for this book already exists, no finish thread
                                // starts and the last share is added directly.
                                if(!repo.isExists(DownloadActivity.this.book.getId())){

                                    // Metadata work runs on its own thread, so the timer tick
                                    // returns at once.
                                    finishThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                                String msg = langUtils.getStringResourceByName("title_download_create_meta_data");
                                                updateNotice(msg);

                                                //download cover
                                                String localCoverFile = FileCacheUtils.downloadBook(
                                                        getApplicationContext(),
                                                        coverFileUrl,
                                                        coverFile.getId(),
                                                        "local_",
                                                        coverFileExt,
                                                        null,
                                                        coverFile.getTime());

                                                String coverLocalFileName = DataUtils.base64EncodeNoWrap(localCoverFile);
                                                String coverUrlFinalParam = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, coverLocalFileName);

                                                // The cover's local file holds the server URL, while
                                                // the book file at the next step holds a plain path.
                                                coverFile.setLocalFile(coverUrlFinalParam);

                                                //download book file
                                                String tmpLocalBookFile = FileCacheUtils.downloadBook(
                                                        getApplicationContext(),
                                                        bookFileUrl,
                                                        _bookFile.getId(),
                                                        "local_",
                                                        bookFileExt,
                                                        null,
                                                        _bookFile.getTime());

                                                String bookLocalFileName = DataUtils.base64EncodeNoWrap(tmpLocalBookFile);
                                                String bookFileParam = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, bookLocalFileName);

                                                _bookFile.setLocalFile(tmpLocalBookFile);

                                                WebPubAudio webPubAudio = JsonUtils.jsonToObject(FileCacheUtils.readFileToString(tmpLocalBookFile), new TypeToken<WebPubAudio>(){});
                                                // Only the "self" and "cover" links are changed, to
                                                // the local server URLs of the manifest and the
                                                // cover.
                                                for(Link link : webPubAudio.getLinks()){

                                                    if("self".equals(link.getRel())){
                                                        link.setHref(bookFileParam);
                                                    }

                                                    if("cover".equals(link.getRel())){
                                                        link.setHref(coverUrlFinalParam);
                                                    }
                                                }

                                                //rewrite links
                                                for(ReadingOrder readingOrder : webPubAudio.getReadingOrder()){
                                                    String mappingHref = hrefLinks.get(readingOrder.getHref());
                                                    readingOrder.setHref(mappingHref);
                                                }

                                                //rewrite toc links
                                                for(Toc toc : webPubAudio.getToc()){
                                                    String mappingHref = hrefLinks.get(toc.getHref());
                                                    toc.setHref(mappingHref);
                                                }

                                                //write data to file
                                                String newJson = JsonUtils.objectToJson(webPubAudio);
                                                // Overwrites the downloaded manifest with the
                                                // rewritten JSON.
                                                FileCacheUtils.writeStringToFile(tmpLocalBookFile, newJson);

                                                //save the downloaded book record
                                                DownloadedBookRepository repo = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());

                                                RealmDownloadedBook realmBook = new RealmDownloadedBook();
                                                realmBook.setId(DownloadActivity.this.book.getId());

                                                // Set before serializing, so the stored book JSON is
                                                // marked offline.
                                                DownloadActivity.this.book.setOffline(Boolean.TRUE);

                                                realmBook.setBookData(JsonUtils.objectToJson(DownloadActivity.this.book));
                                                realmBook.setTotalSize(totalSize.get());
                                                realmBook.setStatus("DOWNLOADED");

                                                repo.save(realmBook);

                                                //finish progress
                                                updateAndAddCurrentProgress(progressPercent);
                                                updateCompleteStatus();
                                                running.decrementAndGet();

                                                LangUtils langUtils2 = new LangUtils(MainActivity.mainActivityInstance);
                                                String msg2 = langUtils2.getStringResourceByName("title_download_created_meta_data");

                                                updateNotice(msg2);
                                                updateTotalSize(totalSize.get());
                                            }
                                            catch (Exception ex){
                                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                                EventBusUtils.post(new OnDownloadErrorEvent(ex.getLocalizedMessage()));
                                            }
                                        }
                                    });

                                    finishThread.start();

                                }
                                else {
                                    // A record already exists, so the last share is added at once
                                    // and the complete button unlocks.
                                    updateAndAddCurrentProgress(progressPercent);
                                    updateCompleteStatus();
                                    running.decrementAndGet();
                                }

                            }

                        }
                        catch (Exception ex){
                            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                        }
                    }
                }, 0, 5000);
            }
            else {
                    // Single-file path: one cover and one book file, with an optional hash check.
                    String bookFileUrl = _bookFile.getUrl();
                    String bookFileHash = _bookFile.getHash();
                    String baseName = DataUtils.MD5Hash(bookFileUrl);
                    String ext = _bookFile.getExt();

                    // Resolve cover image url
                    if(BookType.poem == this.book.getBookType()){
                        _bookCoverImageHref = ConfigCacheService.getSettingPoemImageUrl();
                    }
                    else {
                        _bookCoverImageHref = coverFile != null ? coverFile.getUrl() : "";
                    }

                    final String coverFileUrl = _bookCoverImageHref;
                    final String coverExt = coverFile.getExt();

                    // Write log to notice
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    String msg = langUtils.getStringResourceByName("title_downloading");
                    String fileInfo = msg + ": " + _bookFile.getName() + " -> " + baseName + "." + ext;

                    updateNotice(fileInfo);

                    final File bookFile = _bookFile;

                    cancelTimer(pauseTimer);
                    pauseTimer = new Timer();

                    // While progress is below 50, posts a percent event every 100 ms after 300 ms,
                    // which keeps the ring moving during the 2-second wait and the download.
                    pauseTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (currentProgress.get() < 50) {
                                    EventBusUtils.post(new OnUpdateDownloadPercentEvent(null, 100, 1));
                                }
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    }, 300, 100);

                    // Starts the download thread after 2 seconds, on a one-off timer that is not
                    // kept in a field.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            downloadThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        String tmpLocalCoverImage = FileCacheUtils.calcDownloadFileName(
                                                getApplicationContext(),
                                                coverFileUrl,
                                                coverFile.getId(),
                                                "local_",
                                                coverExt,
                                                coverFile.getTime());

                                        pendingDownloadFiles.add(tmpLocalCoverImage);

                                        // Any blank result here or in the steps below posts a
                                        // retry event and ends this thread, so the retry handler
                                        // resets state and calls startDownload again.
                                        String localCoverFile = FileCacheUtils.downloadBookWithRetry(
                                                1,
                                                getApplicationContext(),
                                                coverFileUrl,
                                                coverFile.getId(),
                                                "local_",
                                                coverExt,
                                                null,
                                                coverFile.getTime());

                                        if (StringUtils.isBlank(localCoverFile)) {
                                            EventBusUtils.post(new OnDownloadRetryEvent());
                                            return;
                                        }

                                        pendingDownloadFiles.remove(localCoverFile);

                                        long coverFileTTLSize = new java.io.File(localCoverFile).length();

                                        String localFileName = DataUtils.base64EncodeNoWrap(localCoverFile);
                                        String coverUrlFinalParam = String.format("%s:%d?f=%s", "http://localhost", AudioWebServer.PORT, localFileName);

                                        coverFile.setLocalFile(coverUrlFinalParam);

                                        //check verify book hash
                                        boolean isEnableVerifyBookHash = ConfigCacheService.getSettingEnableBookVerifyHash();

                                        String expectedLocalBookFile = FileCacheUtils.calcDownloadFileName(
                                                getApplicationContext(),
                                                bookFileUrl,
                                                bookFile.getId(),
                                                "local_",
                                                ext,
                                                bookFile.getTime());

                                        pendingDownloadFiles.add(expectedLocalBookFile);

                                        // The book file is listed as pending before its download
                                        // begins, so a close during the download can remove the
                                        // partial file.
                                        String tmpLocalBookFile = FileCacheUtils.downloadBookWithRetry(
                                                1,
                                                getApplicationContext(),
                                                bookFileUrl,
                                                bookFile.getId(),
                                                "local_",
                                                ext,
                                                isEnableVerifyBookHash ? bookFile.getHash() : null,
                                                bookFile.getTime());

                                        if (StringUtils.isBlank(tmpLocalBookFile)) {
                                            EventBusUtils.post(new OnDownloadRetryEvent());
                                            return;
                                        }

                                        pendingDownloadFiles.remove(tmpLocalBookFile);

                                        bookFile.setLocalFile(tmpLocalBookFile);
                                        long bookFileTotalSize = new java.io.File(tmpLocalBookFile).length();

                                        // Cover and book sizes are added for the total, so any
                                        // size events that arrived earlier are replaced.
                                        long ttlSize = coverFileTTLSize + bookFileTotalSize;
                                        totalSize.set(ttlSize);

                                        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                                        String msg = langUtils.getStringResourceByName("title_download_hint_check_sum");
                                        updateNotice(msg);

                                        // Checked even when the setting above is off. A blank
                                        // expected hash skips it, and the case of the hex digits
                                        // is ignored. A mismatch asks for a retry.
                                        String localFileSha256Hash = FilenameUtils.calcSha256Hash(tmpLocalBookFile);
                                        if(StringUtils.isNotBlank(bookFileHash) && !bookFileHash.equalsIgnoreCase(localFileSha256Hash)){
                                            EventBusUtils.post(new OnDownloadRetryEvent());
                                            return;
                                        }

                                        // The record is saved only after every check has passed;
                                        // it stores the offline-flagged book JSON and the total
                                        // size.
                                        DownloadedBookRepository repo = new DownloadedBookRepository(MyApplication.getAppContext().getApplicationContext());

                                        RealmDownloadedBook realmBook = new RealmDownloadedBook();
                                        realmBook.setId(DownloadActivity.this.book.getId());

                                        DownloadActivity.this.book.setOffline(Boolean.TRUE);

                                        realmBook.setBookData(JsonUtils.objectToJson(DownloadActivity.this.book));
                                        realmBook.setTotalSize(totalSize.get());
                                        realmBook.setStatus("DOWNLOADED");

                                        repo.save(realmBook);

                                        // Adding 100 always fills the ring, because the amount is
                                        // capped at what is left.
                                        updateAndAddCurrentProgress(100);
                                        updateCompleteStatus();

                                        // The toast is posted as an event, so it can be shown from
                                        // this worker thread.
                                        EventBusUtils.post(new OnShowToastEvent("title_downloaded_hint_book_detail", CuteToast.HAPPY));

                                        // Write download complete message
                                        LangUtils langUtils2 = new LangUtils(MainActivity.mainActivityInstance);
                                        String msg2 = langUtils2.getStringResourceByName("title_downloaded");
                                        String fileInfo2 = msg2 + ": " + bookFile.getName() + " -> " + baseName + "." + ext;

                                        updateNotice(fileInfo2);
                                        updateTotalSize(totalSize.get());
                                    } catch (Exception ex) {
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                        EventBusUtils.post(new OnDownloadErrorEvent(ex.getLocalizedMessage()));
                                    }
                                }
                            });

                            downloadThread.start();
                        }
                    }, 2000);
            }
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Called from worker threads; it stores the text and posts the view change to the UI thread. A
     * repeat of the last text is dropped, so a null notice would throw here.
     */
    private void updateNotice(final String notice){
        if(notice.equals(this.lastNotice)){
            return ;
        }

        this.lastNotice = notice;
        activity.runOnUiThread(new Runnable(){
            public void run() {
                txtNotice.setText(notice);
            }
        });
    }

    /**
     * Formats the byte count with DataUtils.getFileSize on the UI thread, only when it differs
     * from the last value shown.
     */
    private void updateTotalSize(final long totalSize){
        if(totalSize == this.lastTotalSize){
            return ;
        }

        this.lastTotalSize = totalSize;
        activity.runOnUiThread(new Runnable(){
            public void run() {
                txtTotalSize.setText(DataUtils.getFileSize(totalSize));
            }
        });
    }

    /**
     * Runs on the UI thread, so additions are applied in order. The amount is capped at what is
     * left: with progress at 90, a share of 20 adds 10 and ends at 100. The ring value is capped
     * at 100 as well.
     */
    private void updateAndAddCurrentProgress(final int percent){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                int remainPercent   = 100 - currentProgress.get();
                int toUpdatePercent = percent > remainPercent ? remainPercent  : percent;

                toUpdatePercent     = currentProgress.addAndGet(toUpdatePercent);

                circularProgress.setCurrentProgress(toUpdatePercent > 100d ? 100d : toUpdatePercent);
            }
        });
    }

    /**
     * Below 100 the complete button is disabled, not clickable and gray; at 100 it is enabled with
     * the orange background.
     */
    private void updateCompleteStatus(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(currentProgress.get() < 100){
                    layoutComplete.setEnabled(false);
                    layoutComplete.setClickable(false);
                    layoutComplete.setBackgroundResource(R.drawable.background_button_gray);
                }
                else{
                    layoutComplete.setEnabled(true);
                    layoutComplete.setClickable(true);
                    layoutComplete.setBackgroundResource(R.drawable.background_button_organe);
                }
            }
        });
    }

    private void loadAds(final Activity activity) {

        boolean isFilterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
        if(isFilterCopyright){
            return;
        }

        boolean hasRegistered = SubscriptionPlanService.hasRegistered();
        if(!hasRegistered){
            FrameLayout adViewContainerBottom   = activity.findViewById(R.id.adViewContainerBottom);
            new BannerAdsInstance(this.activity, adViewContainerBottom, R.string.orange_book_related_bottom).setup();
        }
        else{
            LinearLayout layoutAdViewContainerBottom = activity.findViewById(R.id.layoutAdViewContainerBottom);
            layoutAdViewContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * When the screen closes or is re-created, interrupts the last download and finish threads and
     * asks for any unfinished files to be deleted. A screen that only goes to the background keeps
     * downloading.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Only a finishing screen or a configuration change goes on; a plain stop returns here and
        // leaves the download running.
        if (!isFinishing() && !isChangingConfigurations()) {
            return;
        }

        try {
            if(null != downloadThread){
                try { downloadThread.interrupt(); } catch (Exception ex){ Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
            }

            if(null != finishThread){
                try { finishThread.interrupt(); } catch (Exception ex){ Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex); }
            }

            // Only files still pending are listed for deletion; finished ones were removed from
            // the list when their download ended.
            if(!CollectionUtils.isEmpty(pendingDownloadFiles)){
                EventBusUtils.post(new OnDeleteFilesEvent(pendingDownloadFiles));
            }

        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the polling and progress timers so they do not touch this screen after it is
        // destroyed; the one-off 2-second timer is not held here.
        cancelTimer(completeTimer);
        cancelTimer(pauseTimer);
        cancelTimer(finishTimer);
        super.onDestroy();
    }

    /**
     * Null-safe, because pauseTimer and finishTimer exist only after the download has started on
     * the path that creates them.
     */
    private static void cancelTimer(Timer timer) {
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * Size events are ignored once progress is full, so the total shown at the end stays fixed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadSizeEvent event) {

        try {
            if(currentProgress.get() >= 100){
                return ;
            }

            totalSize.addAndGet(event.getAddSize());
            updateTotalSize(totalSize.get());
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Percent events, such as those from pauseTimer, are ignored at 100, and otherwise are added
     * through the same capped path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnUpdateDownloadPercentEvent event) {

        try {
            if(currentProgress.get() >= 100){
                return ;
            }

            updateAndAddCurrentProgress(event.getPercent());
            updateCompleteStatus();
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Shows the download error dialog, and the screen closes when it is dismissed. Errors from
     * finish itself are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnDownloadErrorEvent event) {

        try {
            AppDialog.showDialog(activity, "title_download_error", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        DownloadActivity.this.activity.finish();
                    }
                    catch (Exception ex){
                    }
                }
            });
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }


    /**
     * Each retry raises the count; once it passes Const.MAX_RETRY_DOWNLOAD, an error event is
     * posted, which shows the dialog and closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final OnDownloadRetryEvent event) {

        try {
            int _retryCount = this.retryCount.incrementAndGet();
            if(_retryCount > Const.MAX_RETRY_DOWNLOAD){
                EventBusUtils.post(new OnDownloadErrorEvent(""));
                return ;
            }

            LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
            String suffix = langUtils.getStringResourceByName("title_download_retry_suffix");
            // The suffix is formatted with the current count, then joined as the retry title, the
            // suffix, and count/maximum, so on a second try the text ends in 2/ followed by the
            // maximum.
            String msg = String.format(suffix, this.retryCount.get());
            msg = String.format("%s %s/%s", new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_download_retry"), msg, Const.MAX_RETRY_DOWNLOAD);
            EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.WARN));

            // Fresh instances replace the shared counters, the lock and the pending list, so the
            // new attempt starts from zero, and tasks that read these fields see the new values.
            this.currentProgress    = new AtomicInteger(0);
            this.finishTaskLock     = new AtomicBoolean(false);
            this.lastNotice         = "";
            this.totalSize          = new AtomicLong(0);
            this.lastTotalSize      = 0;
            this.pendingDownloadFiles = new ArrayList<>();
            circularProgress.setCurrentProgress(0d);

            startDownload();
        }
        catch (Exception ex){
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }
}
