/*
 * Maps each book-detail tab position to a new fragment and a localized tab label, choosing the tab
 * layout from the book's type and content. createFragment, getItemCount and getTitle repeat the
 * same branch tests: first the book type, then whether chapters exist or, for audio, what
 * R23Utils.detectAudioBookChapterUrlHasSpace returns. So for any one book they pick the same
 * layout, and the switch cases in createFragment line up with the title array the other two read.
 * Every fragment gets the Book held since construction. A layout change must be made in all three
 * methods and the matching array together, or counts, fragments and labels drift apart.
 */
package com.nortazo.orange.ui.activity.bookdetail.page;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.r23.R23Utils;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedFragment;
import com.nortazo.orange.ui.activity.bookdetail.bookseries.BookSeriesFragment;
import com.nortazo.orange.ui.activity.bookdetail.comment.CommentFragment;
import com.nortazo.orange.ui.activity.bookdetail.content.ContentFragment;
import com.nortazo.orange.ui.activity.bookdetail.errorreport.ErrorReportFragment;
import com.nortazo.orange.ui.activity.bookdetail.localtoc.LocalTocFragment;
import com.nortazo.orange.ui.activity.bookdetail.purchase.PurchaseFragment;
import com.nortazo.orange.ui.activity.bookdetail.toc.TocFragment;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;

/**
 * A [FragmentStateAdapter] that returns a fragment corresponding to one of the tabs of the book detail,
 * depending on the book type.
 */
public class PagerAdapter extends FragmentStateAdapter {

  private static String[] bookTitles = new String[]{"title_tab_book_content", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_book_series", "title_tab_error_report"};

  /**
   * Seven labels shared by story_epub books without chapters and by every type not matched in the
   * branches. Index 1 is the local table of contents, placed after the content tab.
   */
  private static String[] bookTitlesWithLocalToc = new String[]{"title_tab_book_content", "title_tab_book_local_toc", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_book_series", "title_tab_error_report"};

  private static String[] summaryTitles = new String[]{"title_tab_book_content", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_error_report"};

  /**
   * Used for summary_epub books that have chapters. A table of contents tab is put first, so every
   * other tab sits one place further right than in summaryTitles.
   */
  private static String[] summaryTitlesWithTocs = new String[]{"title_tab_book_toc", "title_tab_book_content", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_error_report"};

  /**
   * Labels for story_epub books with chapters. The entry at index 1 is shown over the
   * ContentFragment that createFragment returns for position 1, so a label key need not match its
   * fragment class name.
   */
  private static String[] storyTitles = new String[]{"title_tab_book_toc", "title_tab_book_description", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_book_series", "title_tab_error_report"};

  private static String[] audioTitles = new String[]{"title_tab_book_toc", "title_tab_book_description", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_book_series", "title_tab_error_report"};
  /**
   * Audio layout used when R23Utils.detectAudioBookChapterUrlHasSpace is true. It has no table of
   * contents tab, and comments come first, ahead of content.
   */
  private static String[] audioTitlesNoChapter = new String[]{"title_tab_comment", "title_tab_book_content", "title_tab_purchase_book", "title_tab_book_related", "title_tab_book_series", "title_tab_error_report"};

  private static String[] comicTitles = new String[]{"title_tab_book_toc", "title_tab_book_description", "title_tab_comment", "title_tab_purchase_book", "title_tab_book_related", "title_tab_error_report"};
  /**
   * The poem layout puts comments and related books before the content tab.
   */
  private static String[] poemTitles = new String[]{"title_tab_comment", "title_tab_book_related", "title_tab_book_content", "title_tab_purchase_book", "title_tab_error_report"};

  private Book book;

  /**
   * The activity must be a FragmentActivity and bookObject a Book, or the casts throw
   * ClassCastException. The book must be non-null, since every method reads its type.
   */
  public PagerAdapter(Activity activity, Object bookObject) {
    super((FragmentActivity) activity);
    this.book = (Book) bookObject;
  }

  @Override
  public Fragment createFragment(int position) {
    // In every branch the numbered cases run from 0 up to the matching title array's length minus
    // one. So the default ContentFragment is returned only for a position at or beyond
    // getItemCount. Example: for story_epub with chapters, position 0 gives TocFragment and
    // position 6 gives ErrorReportFragment.
    if (BookType.story_epub == book.getBookType()) {
      // CollectionUtils.isEmpty treats a null chapter list like an empty one. Both fall through to
      // the layout that starts with content and adds a local table of contents.
      if (!CollectionUtils.isEmpty(book.getChapters())) {
        switch (position) {
          case 0:
            return new TocFragment(book);
          case 1:
            return new ContentFragment(book);
          case 2:
            return new CommentFragment(book);
          case 3:
            return new PurchaseFragment(book);
          case 4:
            return new BookRelatedFragment(book);
          case 5:
            return new BookSeriesFragment(book);
          case 6:
            return new ErrorReportFragment(book);
          default:
            return new ContentFragment(book);
        }
      } else {
        switch (position) {
          case 0:
            return new ContentFragment(book);
          case 1:
            return new LocalTocFragment(book);
          case 2:
            return new CommentFragment(book);
          case 3:
            return new PurchaseFragment(book);
          case 4:
            return new BookRelatedFragment(book);
          case 5:
            return new BookSeriesFragment(book);
          case 6:
            return new ErrorReportFragment(book);
          default:
            return new ContentFragment(book);
        }
      }
    } else if (BookType.summary_epub == book.getBookType()) {
      if (!CollectionUtils.isEmpty(book.getChapters())) {
        switch (position) {
          case 0:
            return new TocFragment(book);
          case 1:
            return new ContentFragment(book);
          case 2:
            return new CommentFragment(book);
          case 3:
            return new PurchaseFragment(book);
          case 4:
            return new BookRelatedFragment(book);
          case 5:
            return new ErrorReportFragment(book);
          default:
            return new ContentFragment(book);
        }
      } else {
        switch (position) {
          case 0:
            return new ContentFragment(book);
          case 1:
            return new CommentFragment(book);
          case 2:
            return new PurchaseFragment(book);
          case 3:
            return new BookRelatedFragment(book);
          case 4:
            return new ErrorReportFragment(book);
          default:
            return new ContentFragment(book);
        }
      }
    } else if (BookType.audio == book.getBookType()) {
      // A true result selects the six-tab layout without TocFragment. Positions then shift, so
      // comments sit at 0 and content at 1.
      if (R23Utils.detectAudioBookChapterUrlHasSpace(book)) {
        switch (position) {
          case 0:
            return new CommentFragment(book);
          case 1:
            return new ContentFragment(book);
          case 2:
            return new PurchaseFragment(book);
          case 3:
            return new BookRelatedFragment(book);
          case 4:
            return new BookSeriesFragment(book);
          case 5:
            return new ErrorReportFragment(book);
          default:
            return new ContentFragment(book);
        }
      } else {
        switch (position) {
          case 0:
            return new TocFragment(book);
          case 1:
            return new ContentFragment(book);
          case 2:
            return new CommentFragment(book);
          case 3:
            return new PurchaseFragment(book);
          case 4:
            return new BookRelatedFragment(book);
          case 5:
            return new BookSeriesFragment(book);
          case 6:
            return new ErrorReportFragment(book);
          default:
            return new ContentFragment(book);
        }
      }
    } else if (BookType.comic == book.getBookType()) {
      // Comic books always get the table of contents tab first and no series tab, six tabs in all.
      switch (position) {
        case 0:
          return new TocFragment(book);
        case 1:
          return new ContentFragment(book);
        case 2:
          return new CommentFragment(book);
        case 3:
          return new PurchaseFragment(book);
        case 4:
          return new BookRelatedFragment(book);
        case 5:
          return new ErrorReportFragment(book);
        default:
          return new ContentFragment(book);
      }
    } else if (BookType.poem == book.getBookType()) {
      switch (position) {
        case 0:
          return new CommentFragment(book);
        case 1:
          return new BookRelatedFragment(book);
        case 2:
          return new ContentFragment(book);
        case 3:
          return new PurchaseFragment(book);
        case 4:
          return new ErrorReportFragment(book);
        default:
          return new ContentFragment(book);
      }
    } else {
      // Any other type, a null type included, fails every comparison above and lands here. It uses
      // the same seven-tab layout as story_epub without chapters.
      switch (position) {
        case 0:
          return new ContentFragment(book);
        case 1:
          return new LocalTocFragment(book);
        case 2:
          return new CommentFragment(book);
        case 3:
          return new PurchaseFragment(book);
        case 4:
          return new BookRelatedFragment(book);
        case 5:
          return new BookSeriesFragment(book);
        case 6:
          return new ErrorReportFragment(book);
        default:
          return new ContentFragment(book);
      }
    }
  }

  @Override
  public int getItemCount() {
    // Returns the length of the array that getTitle indexes, chosen by the same tests as
    // createFragment. Example: summary_epub without chapters gives summaryTitles, so 5 tabs.
    if (BookType.story_epub == book.getBookType()) {
      if (!CollectionUtils.isEmpty(book.getChapters())) {
        return PagerAdapter.storyTitles.length;
      } else {
        return PagerAdapter.bookTitlesWithLocalToc.length;
      }
    } else if (BookType.summary_epub == book.getBookType()) {
      if (!CollectionUtils.isEmpty(book.getChapters())) {
        return PagerAdapter.summaryTitlesWithTocs.length;
      } else {
        return PagerAdapter.summaryTitles.length;
      }
    } else if (BookType.audio == book.getBookType()) {
      if(R23Utils.detectAudioBookChapterUrlHasSpace(book)) {
        return PagerAdapter.audioTitlesNoChapter.length;
      } else {
        return PagerAdapter.audioTitles.length;
      }
    } else if (BookType.comic == book.getBookType()) {
        return PagerAdapter.comicTitles.length;
    } else if (BookType.poem == book.getBookType()) {
        return PagerAdapter.poemTitles.length;
    } else {
      return PagerAdapter.bookTitlesWithLocalToc.length;
    }
  }

  /**
   * Resolves the label for a position through LangUtils bound to
   * MainActivity.mainActivityInstance. A position outside the chosen array throws
   * ArrayIndexOutOfBoundsException instead of falling back.
   */
  public String getTitle(int position) {
    String title = "";
    if (BookType.story_epub == book.getBookType()) {
      if (!CollectionUtils.isEmpty(book.getChapters())) {
        title = PagerAdapter.storyTitles[position];
      } else {
        title = PagerAdapter.bookTitlesWithLocalToc[position];
      }
    } else if (BookType.summary_epub == book.getBookType()) {
      if (!CollectionUtils.isEmpty(book.getChapters())) {
        title = PagerAdapter.summaryTitlesWithTocs[position];
      } else {
        title = PagerAdapter.summaryTitles[position];
      }
    } else if (BookType.audio == book.getBookType()) {
      if(R23Utils.detectAudioBookChapterUrlHasSpace(book)) {
        title = PagerAdapter.audioTitlesNoChapter[position];
      } else {
        title = PagerAdapter.audioTitles[position];
      }
    } else if (BookType.comic == book.getBookType()) {
      title = PagerAdapter.comicTitles[position];
    } else if (BookType.poem == book.getBookType()) {
      title = PagerAdapter.poemTitles[position];
    } else {
      title = PagerAdapter.bookTitlesWithLocalToc[position];
    }
    // The arrays hold string resource names, not display text, and each call looks the name up
    // again through a new LangUtils.
    return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(title);
  }
}
