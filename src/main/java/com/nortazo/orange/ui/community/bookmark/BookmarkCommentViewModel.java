/*
 * Exposes one fixed string through LiveData, set once in the constructor and handed out by getText
 * through the read-only LiveData type.
 */
package com.nortazo.orange.ui.community.bookmark;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BookmarkCommentViewModel extends ViewModel {
    private MutableLiveData<String> mText;

    public BookmarkCommentViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
