/*
 * Holds one LiveData text, set to a fixed string when the view model is built and exposed
 * read-only through getText.
 */
package com.nortazo.orange.ui.search.book;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchBookViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchBookViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
