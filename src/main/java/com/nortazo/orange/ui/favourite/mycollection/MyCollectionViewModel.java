/*
 * Holds one LiveData string, set once in the constructor and exposed through getText as read-only
 * LiveData.
 */
package com.nortazo.orange.ui.favourite.mycollection;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MyCollectionViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MyCollectionViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
