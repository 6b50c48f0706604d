/*
 * Holds one LiveData string, set once in the constructor to fixed text and exposed read-only
 * through getText.
 */
package com.nortazo.orange.ui.home.category;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CategoryViewModel extends ViewModel {

	private MutableLiveData<String> mText;

	public CategoryViewModel() {
		mText = new MutableLiveData<>();
		mText.setValue("This is home fragment");
	}

	public LiveData<String> getText() {
		return mText;
	}
}
