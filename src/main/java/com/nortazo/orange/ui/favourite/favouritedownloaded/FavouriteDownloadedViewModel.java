/*
 * Keeps one LiveData string, set once in the constructor, and hands it out read-only through
 * getText; nothing else changes it.
 */
package com.nortazo.orange.ui.favourite.favouritedownloaded;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteDownloadedViewModel extends ViewModel {
    private MutableLiveData<String> mText;

    public FavouriteDownloadedViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
