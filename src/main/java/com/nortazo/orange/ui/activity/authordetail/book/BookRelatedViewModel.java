/*
 * Holds one LiveData string that the constructor sets to fixed text, and exposes it read-only
 * through getText.
 */
package com.nortazo.orange.ui.activity.authordetail.book;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BookRelatedViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BookRelatedViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
