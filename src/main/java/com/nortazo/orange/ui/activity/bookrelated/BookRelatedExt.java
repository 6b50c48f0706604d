package com.nortazo.orange.ui.activity.bookrelated;

import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.categoryfilter.CategoryFilterType;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.utils.AppUtils;

import java.util.List;

public class BookRelatedExt {

  public static CategoryFilterType calcType(RelatedTypeEnum relatedTypeEnum,
      List<String> moreTags) {
    if (ConfigCacheService.getInstance().isFilterCopyright(AppUtils.getVersion())) {
      return CategoryFilterType.UNSUPPORT;
    }

    // Tags are tested in a fixed order and the first match wins, so tags holding both audio and
    // comic give BOOK_TYPE_AUDIO. BOOK_TYPE with no known tag falls through to UNSUPPORT. moreTags
    // must be non-null on this branch.
    if (RelatedTypeEnum.BOOK_TYPE == relatedTypeEnum) {
      if (moreTags.contains(BookType.epub.name())) {
        return CategoryFilterType.BOOK_TYPE_EPUB;
      } else if (moreTags.contains(BookType.audio.name())) {
        return CategoryFilterType.BOOK_TYPE_AUDIO;
      } else if (moreTags.contains(BookType.story_epub.name())) {
        return CategoryFilterType.BOOK_TYPE_STORY;
      } else if (moreTags.contains(BookType.summary_epub.name())) {
        return CategoryFilterType.BOOK_TYPE_SUMMARY_BOOK;
      } else if (moreTags.contains(BookType.poem.name())) {
        return CategoryFilterType.BOOK_TYPE_POEM;
      } else if (moreTags.contains(BookType.comic.name())) {
        return CategoryFilterType.BOOK_TYPE_COMIC;
      }
    } else if (RelatedTypeEnum.FOREIGN_LANGUAGE == relatedTypeEnum) {
      return CategoryFilterType.FOREIGN_LANGUAGE;
    } else if (RelatedTypeEnum.BILINGUAL_LANGUAGE == relatedTypeEnum) {
      return CategoryFilterType.BILINGUAL_LANGUAGE;
    }

    return CategoryFilterType.UNSUPPORT;
  }
}
