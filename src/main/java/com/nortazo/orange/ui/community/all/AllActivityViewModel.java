/*
 * Holds one LiveData string, set to a fixed text when the view model is built; getText exposes it
 * as read-only LiveData.
 */
package com.nortazo.orange.ui.community.all;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class AllActivityViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public AllActivityViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
