/*
 * Decides whether a book's type label card is shown and which icon it carries, for several list
 * and detail screens. Only the audio type makes the card visible, with the audiobook icon. The
 * selection and highlight screens always hide the card, and the item, chart and detail screens
 * reuse the general rule in customizeLabel.
 */
package com.nortazo.orange.utils;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;

public class LabelBookTypeUtils {

    public static void customizeLabel(Book book, CardView cardViewLabel) {
        try {
            ImageView imageType = cardViewLabel.findViewById(R.id.imageViewIconType);
            // A book type with no case here leaves the card's visibility as it was. A null book
            // type makes the switch throw; the exception is caught and logged, and the card is
            // again left unchanged.
            switch (book.getBookType()) {
                case epub:
                case summary_epub:
                case pdf:
                case story_epub:
                case poem:
                case comic:
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                case audio:
                    imageType.setImageResource(R.drawable.ic_baseline_audiobook_24);
                    cardViewLabel.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same rule as customizeLabel, but kept as a separate copy, so editing one does not change the
     * other.
     */
    public static void customizeLabelBookFavourite(Book book, CardView cardViewLabel) {
        try {
            ImageView imageType = cardViewLabel.findViewById(R.id.imageViewIconType);
            switch (book.getBookType()) {
                case epub:
                case summary_epub:
                case pdf:
                case story_epub:
                case poem:
                case comic:
                    cardViewLabel.setVisibility(View.GONE);
                    break;
                case audio:
                    imageType.setImageResource(R.drawable.ic_baseline_audiobook_24);
                    cardViewLabel.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Item labels follow the general rule.
     */
    public static void customizeLabelBookItem(Book book, CardView cardViewLabel) {
        customizeLabel(book, cardViewLabel);
    }

    /**
     * Hides the card for every book; the book argument is not read.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public static void customizeLabelBookHighlight(Book book, CardView cardViewLabel) {
        try {
            cardViewLabel.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }


    public static void customizeLabelBookChart(Book book, CardView cardViewLabel) {
        customizeLabel(book, cardViewLabel);
    }

    public static void customizeLabelBookDetail(Book book, CardView cardViewLabel) {
        customizeLabel(book, cardViewLabel);
    }
}
