/*
 * Resolves a book id to a Book, first from the local StateRepository and otherwise from the
 * server. What the server returns is saved so later lookups stay local. getBook does the lookup on
 * a new thread and reports the result through a Handler message. openBook builds that Handler on
 * the main looper and starts BookDetailActivity with the book as JSON. cleanBeforeTime prunes the
 * saved entries by their shared key prefix.
 */
package com.nortazo.orange.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

/**
 * Loads a book by id, keeping it under "BOOK_DATA_" plus its id, and opens its detail screen.
 */
public class OpenBookService {
    /**
     * Values of Message.what sent by getBook.
     */
    public static final int WHEN_DONE_SUCCESS = 0;
    public static final int WHEN_DONE_FAIL = 1;
    /**
     * Prefix of every key getBook saves. cleanBeforeTime deletes by this prefix, so the two must
     * stay equal.
     */
    public static final String BOOK_DATA_ = "BOOK_DATA_";

    private static final OpenBookService INSTANCE = new OpenBookService();

    public static OpenBookService getInstance() {
        return INSTANCE;
    }

    /**
     * Sends WHEN_DONE_SUCCESS with the book in obj, or WHEN_DONE_FAIL when no book has the id. The
     * lookup runs on a new thread; the Handler delivers on its own looper.
     */
    public void getBook(final Context context, final String bookId, final Handler whenDone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // Starts as failure, so a thrown exception or an empty result still sends a reply.
                msg.what = WHEN_DONE_FAIL;
                try {
                    // The repository is built on the application context, which lives as long as
                    // the process.
                    StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    String key = BOOK_DATA_ + bookId;
                    Book book = null;
                    // A saved entry is used as it is, without asking the server again, until
                    // cleanBeforeTime removes it.
                    if (stateRepository.isExists(key)) {
                        book = JsonUtils.jsonToObject(stateRepository.getValueById(key), new TypeToken<Book>() {
                        });
                    } else {
                        List<Book> books = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getBooks(Collections.singletonList(bookId));
                        if (!books.isEmpty()) {
                            book = books.get(0);
                            // The book is saved only when the server returned one, so an unknown
                            // id is asked of the server again next time.
                            stateRepository.save(new RealmState(key, JsonUtils.objectToJson(book)));
                        }
                    }
                    if (book != null) {
                        msg.what = WHEN_DONE_SUCCESS;
                        msg.obj = book;
                    }
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
                // Sent once per call, on success or failure, and delivered on the Handler's
                // looper.
                whenDone.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Opens the book's detail screen once it is loaded; nothing opens when no book has the id.
     */
    public void openBook(final Context context, final String bookId) {
        try {
            // The Handler runs on the main looper, so the reply is handled and startActivity runs
            // on the main thread.
            getBook(context, bookId, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        if (msg.what == WHEN_DONE_SUCCESS) {
                            Bundle bundle = new Bundle();
                            // The book travels as JSON under "book", re-encoded from the parsed
                            // object.
                            bundle.putString("book", JsonUtils.objectToJson(msg.obj));
                            Intent intent = new Intent(context, BookDetailActivity.class);
                            intent.putExtras(bundle);
                            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
                            // non-Activity context, such as the application context.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        }
                    } catch (Exception ex) {
                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                    }
                    // Returning false also lets the Handler's own handleMessage run; this
                    // Handler's default does nothing.
                    return false;
                }
            }));
        } catch (Exception ex) {
            Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Drops the books kept before the given time, on a new thread.
     */
    public void cleanBeforeTime(final long deleteBeforeTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new StateRepository(MyApplication.getAppContext().getApplicationContext())
                            .deleteBeforeTime(BOOK_DATA_, deleteBeforeTime);
                } catch (Exception ex) {
                    Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        }).start();
    }
}
