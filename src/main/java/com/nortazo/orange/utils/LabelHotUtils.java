/*
 * Fills a small label card on book views with a background color and a short text chosen from the
 * book's type and data. Each screen variant first paints the card one of four palette colors at
 * random. It then switches on the book type to pick the text: the first supplementary category,
 * the main category, the name of the highest-weight chapter, a fixed localized word looked up by
 * resource name, or, on the detail screen, the book's language with its own color. Cases with
 * nothing to show hide the card. Category chips get a color tied to their position instead, and
 * each variant catches and logs any exception.
 */
package com.nortazo.orange.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Chapter;
import com.nortazo.orange.model.Lang;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class LabelHotUtils {
    /**
     * Number of palette colors. Both color switches below have exactly four cases, so a change
     * here needs matching cases; otherwise the extra values fall into the default branch and reuse
     * the first color.
     */
    private static final int COLOR_SIZE = 4;
    /**
     * Shared, unseeded generator for the random color picks, so colors differ between runs.
     */
    private static final Random random = new Random();

    /**
     * General rule, also used by the chart screen. The color is drawn anew on each call, so
     * binding the same book twice can give two different colors.
     */
    public static void customizeLabel(Book book, CardView cardViewLabel) {
        try {
            // The color is set before the type switch, so it is applied even when the card ends up
            // hidden or the switch throws.
            cardViewLabel.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabel.findViewById(R.id.txtLabelHot);

            // A book type with no case leaves the card's visibility and text as they were. A null
            // type throws inside the try, so the same holds after logging.
            switch (book.getBookType()) {
                case epub: {
                    // Fallback order: first supplementary category name, then main category name,
                    // otherwise hide. CollectionUtils.isEmpty treats a null list as empty.
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case summary_epub: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    // The text comes from a string resource looked up by name through a LangUtils
                    // built on the main activity instance on each call.
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;
                }
                case pdf: {
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case audio: {
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case story_epub: {
                    // For story books, chapters take precedence over supplementary categories, and
                    // the main category is never consulted.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabel.setVisibility(View.VISIBLE);

                        // Sorting a copy keeps the book's own chapter list in its original order.
                        List<Chapter> chapterList = new ArrayList<>(book.getChapters());
                        Collections.sort(chapterList, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                // Descending by weight, so element 0 is the heaviest chapter:
                                // weights 3, 7, 5 sort to 7, 5, 3, and the chapter weighing 7 is
                                // shown. Collections.sort is stable, so among equal weights the
                                // chapter earlier in the book's list wins. A null weight throws
                                // here after the card was made visible, leaving the previous text.
                                return -1 * o1.getWeight().compareTo(o2.getWeight()); // ORDER BY DESC
                            }
                        });

                        txtLabelHot.setText(chapterList.get(0).getName());
                    } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case comic: {
                    // Comic and poem ignore the book's data and always show their fixed word.
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;
                }
                case poem: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * List item variant: only summary books, comics, poems and story books with chapters get a
     * label. Epub, pdf and audio books are hidden whatever categories they have.
     */
    public static void customizeLabelBookItem(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabel.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case epub: {
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                }
                case summary_epub: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;
                }
                case pdf: {
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                }
                case audio: {
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                }
                case story_epub: {
                    // Without chapters the card is hidden; this variant has no category fallback.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabel.setVisibility(View.VISIBLE);

                        List<Chapter> chapterList = new ArrayList<>(book.getChapters());
                        Collections.sort(chapterList, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                return -1 * o1.getWeight().compareTo(o2.getWeight()); // ORDER BY DESC
                            }
                        });

                        txtLabelHot.setText(chapterList.get(0).getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case comic: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;
                }
                case poem: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Selection variant: the same as customizeLabel, except that audio books show a fixed
     * localized audio word instead of their category.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabel.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case epub: {
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case summary_epub: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;
                }
                case pdf: {
                    if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else if (book.getCategory() != null) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getCategory().getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case audio: {
                    // Audio books are always visible here, whatever categories they carry.
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_audio"));
                    break;
                }
                case story_epub: {
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabel.setVisibility(View.VISIBLE);

                        List<Chapter> chapterList = new ArrayList<>(book.getChapters());
                        Collections.sort(chapterList, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                return -1 * o1.getWeight().compareTo(o2.getWeight()); // ORDER BY DESC
                            }
                        });

                        txtLabelHot.setText(chapterList.get(0).getName());
                    } else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        txtLabelHot.setText(book.getSupplementCategories().get(0).getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case comic: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;
                }
                case poem: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Highlight variant: epub and pdf are hidden, audio gets the fixed audio word, and story books
     * show their heaviest chapter or nothing.
     */
    public static void customizeLabelBookHighlight(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabel.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case epub: {
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                }
                case summary_epub: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;
                }
                case pdf: {
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                }
                case audio: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_audio"));
                    break;
                }
                case story_epub: {
                    // As in the item variant, there is no supplementary category fallback when
                    // chapters are missing.
                    if (!CollectionUtils.isEmpty(book.getChapters())) {
                        cardViewLabel.setVisibility(View.VISIBLE);

                        List<Chapter> chapterList = new ArrayList<>(book.getChapters());
                        Collections.sort(chapterList, new Comparator<Chapter>() {
                            @Override
                            public int compare(Chapter o1, Chapter o2) {
                                return -1 * o1.getWeight().compareTo(o2.getWeight()); // ORDER BY DESC
                            }
                        });

                        txtLabelHot.setText(chapterList.get(0).getName());
                    } else {
                        cardViewLabel.setVisibility(View.GONE);

                    }
                    break;
                }
                case comic: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;
                }
                case poem: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookChart(Book book, CardView cardViewLabel) {
        customizeLabel(book, cardViewLabel);
    }

    /**
     * Detail variant: epub and pdf books are labelled by language rather than category, audio and
     * story books are hidden, and summary, comic and poem keep their fixed words.
     */
    public static void customizeLabelBookDetail(Book book, CardView cardViewLabel) {
        try {
            // In the two language cases below, this random color is overwritten with a fixed
            // language color.
            cardViewLabel.setCardBackgroundColor(LabelHotUtils.randomBackgroundId(MainActivity.mainActivityInstance));
            TextView txtLabelHot = cardViewLabel.findViewById(R.id.txtLabelHot);

            switch (book.getBookType()) {
                case epub: {
                    // The book's language string is compared with the enum constant's name, so
                    // only an exact match such as "en" shows the label. Calling equals on the
                    // constant means a null language simply hides the card.
                    if (Lang.en.name().equals(book.getLang())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        cardViewLabel.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources().getColor(R.color.colorLabelEnLang, null));
                        txtLabelHot.setText(Lang.en.getValue());
                    } else if (Lang.en_vi.name().equals(book.getLang())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        cardViewLabel.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources().getColor(R.color.colorLabelEnViLang, null));
                        txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_book_lang_envi"));
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }

                    break;
                }
                case summary_epub: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_summary"));
                    break;
                }
                case pdf: {
                    if (Lang.en.name().equals(book.getLang())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        cardViewLabel.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources().getColor(R.color.colorLabelEnLang, null));
                        txtLabelHot.setText(Lang.en.getValue());
                    } else if (Lang.en_vi.name().equals(book.getLang())) {
                        cardViewLabel.setVisibility(View.VISIBLE);
                        cardViewLabel.setCardBackgroundColor(MainActivity.mainActivityInstance.getResources().getColor(R.color.colorLabelEnViLang, null));
                        txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_book_lang_envi"));
                    } else {
                        cardViewLabel.setVisibility(View.GONE);
                    }
                    break;
                }
                case audio: {
                    // Audio and story books get no label on the detail screen, even though the
                    // random color was already set.
                    cardViewLabel.setVisibility(View.GONE);

                    break;
                }
                case story_epub: {
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                }
                case comic: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_comic"));
                    break;
                }
                case poem: {
                    cardViewLabel.setVisibility(View.VISIBLE);
                    txtLabelHot.setText(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_poem"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Category chips get a color from their position instead of a random draw, so a given position
     * shows the same color on every bind.
     */
    public static void customizeLabelColorCategory(int position, CardView cardViewLabel) {
        try {
            cardViewLabel.setCardBackgroundColor(LabelHotUtils.randomBackgroundIdByPosition(MainActivity.mainActivityInstance, position));
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }


    }

    private static int randomIdx() {
        // nextInt(4) gives 0 to 3; adding 1 maps it onto cases 1 to 4 of the color switch.
        return random.nextInt(COLOR_SIZE) + 1;
    }

    /**
     * Returns a resolved color value from getColor, not a resource id. A null context falls back
     * to the application context, so the lookup still works when the main activity instance is
     * null.
     */
    public static int randomBackgroundId(Context mainActivityInstance) {
        if (mainActivityInstance == null) {
            mainActivityInstance = MyApplication.getAppContext();
        }

        switch (randomIdx()) {
            case 1:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot1, null);
            case 2:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot2, null);
            case 3:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot3, null);
            case 4:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot4, null);
            default:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot1, null);
        }
    }

    /**
     * Same null-context fallback as randomBackgroundId.
     */
    public static int randomBackgroundIdByPosition(Context mainActivityInstance, int position) {
        if (mainActivityInstance == null) {
            mainActivityInstance = MyApplication.getAppContext();
        }

        // Cycles through the four colors: position 0 gives color 1, position 5 gives 5 % 4 + 1 =
        // 2, and position 7 gives 4. Java's remainder keeps the sign, so position -1 gives 0 and
        // falls to the default branch (color 1), while -4 gives 1.
        switch (position % COLOR_SIZE + 1) {
            case 1:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot1, null);
            case 2:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot2, null);
            case 3:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot3, null);
            case 4:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot4, null);
            default:
                return mainActivityInstance.getResources().getColor(R.color.colorLabelHot1, null);
        }
    }
}
