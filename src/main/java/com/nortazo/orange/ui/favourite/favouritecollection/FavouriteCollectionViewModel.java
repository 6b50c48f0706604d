/*
 * Holds one text value in LiveData, set once to a fixed string in the constructor, and exposes it
 * to observers only as read-only LiveData.
 */
package com.nortazo.orange.ui.favourite.favouritecollection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteCollectionViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteCollectionViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
