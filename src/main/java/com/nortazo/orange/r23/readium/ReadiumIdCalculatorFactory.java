/*
 * Resolves a reader book id asynchronously. BookHelper.findByLikeHref is asked for the calculator
 * type, the chosen calculator then runs, and the result goes to the caller's handler. On success
 * the caller gets what 0 with a Long id; on an exception it gets what 1 with the error text; a
 * non-zero lookup reply is passed through as a copy.
 */
package com.nortazo.orange.r23.readium;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nortazo.orange.BookHelper;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.ReadiumIdCalculatorType;
import com.nortazo.orange.r23.readium.impl.BookReadiumIdNewCalculator;
import com.nortazo.orange.r23.readium.impl.BookReadiumIdOldCalculator;

public class ReadiumIdCalculatorFactory {

    public static void calcReaderBookId(final String href, final Long fileNumId, final Handler handler){
        // The reply is handled on the main looper, so the calculation, including the repository
        // reads in the legacy calculator, runs on the main thread.
        BookHelper.findByLikeHref(MainActivity.mainActivityInstance, href, fileNumId, new Handler(Looper.getMainLooper(), new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                try{
                    if(msg.what != 0){
                        // Message.obtain(msg) copies the reply, because the looper recycles the
                        // original message once this callback returns.
                        handler.sendMessage(Message.obtain(msg));
                        return false;
                    } else {
                        // msg.obj must be the name of a ReadiumIdCalculatorType constant. A null
                        // or unknown name makes valueOf throw, and the catch below turns that into
                        // a what 1 reply.
                        Long readerBookId = pickCalculator(ReadiumIdCalculatorType.valueOf((String)msg.obj)).calcReaderBookIdSafe(href, fileNumId);
                        Message success = new Message();
                        success.what = 0;
                        success.obj = readerBookId;
                        handler.sendMessage(success);
                        return true;
                    }
                } catch (Exception e){
                    Message fail = new Message();
                    fail.what = 1;
                    fail.obj = e.getLocalizedMessage();
                    handler.sendMessage(fail);
                    return false;
                }
            }
        }));
    }

    /**
     * Any type without its own case falls back to the legacy calculator.
     */
    private static IReadiumIdCalculator pickCalculator(ReadiumIdCalculatorType readiumIdCalculatorType){
        switch (readiumIdCalculatorType){

            case legacy_algorithm:
                return new BookReadiumIdOldCalculator();
            case new_algorithm:
                return new BookReadiumIdNewCalculator();
            default:
                return new BookReadiumIdOldCalculator();
        }
    }


}
