/*
 * Holds one LiveData string that TocFragment fetches through ViewModelProviders. The constructor
 * sets the value once and the getter exposes it read-only.
 */
package com.nortazo.orange.ui.activity.bookdetail.toc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TocViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public TocViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
