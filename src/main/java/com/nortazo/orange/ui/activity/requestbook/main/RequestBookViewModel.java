/*
 * Holds a single LiveData string, set to a fixed text at construction and exposed read-only
 * through getText.
 */
package com.nortazo.orange.ui.activity.requestbook.main;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RequestBookViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public RequestBookViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
