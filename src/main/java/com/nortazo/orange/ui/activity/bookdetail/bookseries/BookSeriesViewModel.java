/*
 * Keeps one string in a MutableLiveData, given its value when the model is constructed, and hands
 * it out as read-only LiveData through getText.
 */
package com.nortazo.orange.ui.activity.bookdetail.bookseries;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BookSeriesViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BookSeriesViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
