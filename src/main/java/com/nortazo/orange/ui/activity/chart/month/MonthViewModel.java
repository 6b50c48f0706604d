/*
 * Exposes one LiveData string that the constructor sets to fixed text; getText returns it
 * read-only for observers.
 */
package com.nortazo.orange.ui.activity.chart.month;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MonthViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MonthViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    /**
     * Returned as LiveData so callers can observe the value but not set it.
     */
    public LiveData<String> getText() {
        return mText;
    }
}
