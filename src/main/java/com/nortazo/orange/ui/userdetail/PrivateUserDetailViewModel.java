/*
 * Holds one LiveData string set to fixed text in the constructor; getText exposes it to observers
 * as read-only LiveData.
 */
package com.nortazo.orange.ui.userdetail;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PrivateUserDetailViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public PrivateUserDetailViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
