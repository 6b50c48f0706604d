/*
 * Holds one text value in LiveData, set once when the view model is built, for an observing screen
 * to read.
 */
package com.nortazo.orange.ui.search.category;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchCategoryViewModel extends ViewModel {
    private MutableLiveData<String> mText;

    public SearchCategoryViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
