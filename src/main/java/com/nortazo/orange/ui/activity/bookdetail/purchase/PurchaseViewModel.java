/*
 * Holds one LiveData string, set once to fixed text in the constructor and exposed read-only
 * through getText.
 */
package com.nortazo.orange.ui.activity.bookdetail.purchase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PurchaseViewModel extends ViewModel {

  private MutableLiveData<String> mText;

  public PurchaseViewModel() {
    mText = new MutableLiveData<>();
    mText.setValue("This is home fragment");
  }

  public LiveData<String> getText() {
    return mText;
  }
}
