/*
 * Holds one LiveData string, set to fixed text in the constructor and exposed read-only through
 * getText.
 */
package com.nortazo.orange.ui.community.blockedlist;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BlockedListViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BlockedListViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
