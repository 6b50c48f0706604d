/*
 * Holds one LiveData string, set to fixed text when it is built and exposed read-only through
 * getText. FavouriteQuotationsFragment obtains it in onCreateView.
 */
package com.nortazo.orange.ui.favourite.quotations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FavouriteQuotationsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public FavouriteQuotationsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
