/*
 * Holds one LiveData string, set to a fixed text on construction and handed out read-only through
 * getText.
 */
package com.nortazo.orange.ui.activity.bookdetail.errorreport;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ErrorReportViewModel extends ViewModel {
    private MutableLiveData<String> mText;

    public ErrorReportViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
