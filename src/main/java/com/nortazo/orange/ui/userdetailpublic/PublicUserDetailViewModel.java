/*
 * Holds one LiveData string for the public user detail screen, set at construction to a fixed
 * placeholder text and exposed read-only through getText.
 */
package com.nortazo.orange.ui.userdetailpublic;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PublicUserDetailViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public PublicUserDetailViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
