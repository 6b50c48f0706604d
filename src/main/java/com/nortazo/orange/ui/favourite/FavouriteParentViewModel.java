/*
 * Holds one LiveData string, set to fixed text when the view model is created and exposed to
 * callers only as read-only LiveData.
 */
package com.nortazo.orange.ui.favourite;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteParentViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteParentViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
