/*
 * Holds one text value in LiveData, set once to a fixed greeting when the ViewModel is created,
 * and exposes it read-only to observers.
 */
package com.nortazo.orange.ui.favourite.favourite;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
