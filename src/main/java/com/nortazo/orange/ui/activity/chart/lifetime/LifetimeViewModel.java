/*
 * Holds a fixed placeholder string in LiveData, set once in the constructor and exposed read-only
 * through getText.
 */
package com.nortazo.orange.ui.activity.chart.lifetime;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class LifetimeViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public LifetimeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
