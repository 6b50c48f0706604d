/*
 * Holds a single LiveData string, given fixed text when constructed and exposed read-only through
 * getText.
 */
package com.nortazo.orange.ui.activity.bookrelated.top;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TopViewModel extends ViewModel {

	private MutableLiveData<String> mText;

	public TopViewModel() {
		mText = new MutableLiveData<>();
		mText.setValue("This is home fragment");
	}

	public LiveData<String> getText() {
		return mText;
	}
}
