/*
 * Holds a single LiveData string, set to a fixed message at construction and exposed read-only
 * through getText.
 */
package com.nortazo.orange.ui.search.quotations;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SearchQuotationsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SearchQuotationsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
