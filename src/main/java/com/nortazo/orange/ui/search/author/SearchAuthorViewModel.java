/*
 * Holds one text value in LiveData, set once in the constructor. getText returns it typed as
 * LiveData, which has no public setter.
 */
package com.nortazo.orange.ui.search.author;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchAuthorViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchAuthorViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
