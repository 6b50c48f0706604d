/*
 * Runs a periodic cleanup on a background thread. It reads the last cleanup time from the state
 * store, and once more than the fixed interval has passed, it clears the file cache, records the
 * new time, and then purges stored records and prefixed state entries older than that same
 * interval. The first call, when no time is stored yet, only records a baseline and cleans
 * nothing. The file stage and the record purge sit in separate try blocks, so a failure in one
 * does not stop the other.
 */
package com.nortazo.orange.service;

import android.content.Context;
import android.util.Log;

import com.nortazo.orange.Const;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.DownloadingFileRepository;
import com.nortazo.orange.repository.FavouriteCategoryRepository;
import com.nortazo.orange.repository.FavouriteSubjectRepository;
import com.nortazo.orange.repository.KeywordRepository;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.repository.SuggestionBookRepository;
import com.nortazo.orange.utils.FileCacheUtils;

public class CacheCleanerService {

    /**
     * Used twice: as the minimum gap between cleanups and as the age past which stored records are
     * purged.
     */
    public static final int CLEAN_CACHE_INTERVAL_IN_DAYS = 14;
    /**
     * Kept so the worker thread can reach the application context when it runs; each repository is
     * built from getApplicationContext() rather than from this context directly.
     */
    private Context context;

    public CacheCleanerService(Context context) {
        this.context = context;
    }

    public void runCheck() {
        // All work runs off the calling thread, so runCheck returns at once and gives callers no
        // result; every failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StateRepository stateRepository = new StateRepository(context.getApplicationContext());
                    Long currentTimeMillis = System.currentTimeMillis();
                    if (stateRepository.isExists("LAST_CLEAN_DATA_TIME")) {
                        Long previousTime = Long.valueOf(stateRepository.getValueById("LAST_CLEAN_DATA_TIME"));
                        // The comparison is strict, so a gap of exactly 14 times ONE_DAY still
                        // waits for a later call.
                        if ((currentTimeMillis - previousTime) > (Const.ONE_DAY * CLEAN_CACHE_INTERVAL_IN_DAYS)) {
                            try {
                                FileCacheUtils.deleteCacheIgnoreDownloadedBooks(context);
                                // The new time is saved only after the cache delete returns, so if
                                // that delete throws, the stored time stays old and the next
                                // runCheck attempts the whole cleanup again.
                                stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME", String.valueOf(currentTimeMillis)));
                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }

                            try {
                                // The cutoff is taken from a fresh clock reading rather than
                                // currentTimeMillis, and every deleteBeforeTime call below gets
                                // this same value.
                                long deleteBeforeTime = System.currentTimeMillis() - (Const.ONE_DAY * CacheCleanerService.CLEAN_CACHE_INTERVAL_IN_DAYS);
                                FavouriteCategoryRepository favouriteCategoryRepository = new FavouriteCategoryRepository(context.getApplicationContext());
                                favouriteCategoryRepository.deleteBeforeTime(deleteBeforeTime);

                                FavouriteSubjectRepository favouriteSubjectRepository = new FavouriteSubjectRepository(context.getApplicationContext());
                                favouriteSubjectRepository.deleteBeforeTime(deleteBeforeTime);

                                KeywordRepository keywordRepository = new KeywordRepository(context.getApplicationContext());
                                keywordRepository.deleteBeforeTime(deleteBeforeTime);

                                SuggestionBookRepository suggestionBookRepository = new SuggestionBookRepository(context.getApplicationContext());
                                suggestionBookRepository.deleteBeforeTime(deleteBeforeTime);

                                DownloadingFileRepository downloadingFileRepository = new DownloadingFileRepository(context.getApplicationContext());
                                downloadingFileRepository.deleteBeforeTime(deleteBeforeTime);

                                // Only state entries under these five key prefixes are aged out
                                // here; LAST_CLEAN_DATA_TIME and any other state are not touched.
                                stateRepository.deleteBeforeTime("LAST_COMMENT_BOOK_DATA_", deleteBeforeTime);
                                stateRepository.deleteBeforeTime("BOOK_REVIEW_COUNT_", deleteBeforeTime);
                                stateRepository.deleteBeforeTime("REALTIME_COMMENT_READ_", deleteBeforeTime);
                                stateRepository.deleteBeforeTime("SEARCH_KEYWORD_", deleteBeforeTime);
                                stateRepository.deleteBeforeTime("TOC_DATA_", deleteBeforeTime);

                                // The two singleton services get a shorter one-day cutoff, and
                                // they are reached only if every purge above succeeded, since any
                                // exception jumps to the catch.
                                deleteBeforeTime = System.currentTimeMillis() - Const.ONE_DAY;
                                OpenBookService.getInstance().cleanBeforeTime(deleteBeforeTime);
                                OpenReviewService.getInstance().cleanBeforeTime(deleteBeforeTime);

                            } catch (Exception ex) {
                                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                            }
                        }
                    } else {
                        // With no stored time, the current time becomes the baseline, so the first
                        // real cleanup comes one full interval later.
                        stateRepository.save(new RealmState("LAST_CLEAN_DATA_TIME", String.valueOf(currentTimeMillis)));
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }

}
