/*
 * Holds one LiveData string, set to a fixed text when the ViewModel is built and exposed read-only
 * through getText.
 */
package com.nortazo.orange.ui.activity.requestbook.history;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RequestBookHistoryViewModel extends ViewModel {

	private MutableLiveData<String> mText;

	public RequestBookHistoryViewModel() {
		mText = new MutableLiveData<>();
		mText.setValue("This is home fragment");
	}

	public LiveData<String> getText() {
		return mText;
	}
}
