/*
 * Holds one LiveData string, set to a fixed text in the constructor, which getText exposes as
 * read-only LiveData.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class CommentViewModel extends ViewModel {

  private MutableLiveData<String> mText;

  public CommentViewModel() {
    mText = new MutableLiveData<>();
    mText.setValue("This is home fragment");
  }

  public LiveData<String> getText() {
    return mText;
  }
}
