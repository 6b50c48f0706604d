/*
 * Holds a string in LiveData, set once in the constructor and handed out by getText as read-only
 * LiveData that callers can't change.
 */
package com.nortazo.orange.ui.community.myself;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MyselfActivityViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MyselfActivityViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
