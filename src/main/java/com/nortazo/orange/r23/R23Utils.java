/*
 * Checks whether any chapter href of a book contains an encoded space. It returns true at the
 * first match and false when the book has no chapters.
 */
package com.nortazo.orange.r23;

import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Chapter;
import com.google.android.gms.common.util.CollectionUtils;

public final class R23Utils {

    /**
     * r23 readium streamer输出的AudioUrl是不可以带空格，必须encoded的，否则无法播放
     */
    public static boolean detectAudioBookChapterUrlHasSpace(Book book){
        if(CollectionUtils.isEmpty(book.getChapters())){
            return false;
        }
        for(Chapter chapter: book.getChapters()){
            // Only the encoded form %20 counts; a literal space in an href does not match.
            if(chapter.getHref().contains("%20")){
                return true;
            }
        }
        return false;
    }
}
