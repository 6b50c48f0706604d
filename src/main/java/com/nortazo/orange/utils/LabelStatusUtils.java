/*
 * Styles the status badge (a CardView holding txtLabelStatus) on book views. Each entry point uses
 * the book type to decide whether the badge shows and what text it carries, then tints it through
 * buildBackgroundId using that same status string. The status starts as the book's own status. For
 * epub, summary_epub and pdf books it is replaced by the file extension, and for story_epub books
 * by "epub", so the colour lookup sees those values. Some variants reuse customizeLabel, one
 * repeats its mapping with a change, and two simply hide the badge.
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

import org.apache.commons.lang3.StringUtils;

public class LabelStatusUtils {

    /**
     * Shows the badge for file-based books and comics and hides it for poem and audio. For
     * example, a pdf book whose file extension is "pdf" gets the text "PDF" and the pdf colour,
     * while a comic with a blank status is hidden. Any exception, such as a null book type in the
     * switch, is logged and leaves the badge as it was.
     */
    public static void customizeLabel(Book book, CardView cardStatus) {
        try {
            String status = book.getStatus();
            if (status == null) {
                // Null becomes empty so that the comic text and the colour switch in
                // buildBackgroundId, which cannot take null, still work.
                status = "";
            }
            TextView txtLabelStatus = cardStatus.findViewById(R.id.txtLabelStatus);

            // Types not listed fall to default and keep whatever visibility and text the view
            // already had.
            switch (book.getBookType()) {
                case poem:
                case audio:
                    cardStatus.setVisibility(View.GONE);
                    break;
                case epub:
                case summary_epub:
                case pdf:
                    cardStatus.setVisibility(View.VISIBLE);
                    // The extension replaces the status, so the colour step below matches only an
                    // exact "pdf" or "epub". An upper-case "PDF" matches neither and gets the
                    // pending colour.
                    status = getFileExt(book);
                    txtLabelStatus.setText(status.toUpperCase());
                    if (StringUtils.isBlank(status)) {
                        cardStatus.setVisibility(View.GONE);
                    }

                    break;
                case story_epub:
                    status = "epub";
                    cardStatus.setVisibility(View.VISIBLE);
                    txtLabelStatus.setText("epub".toUpperCase());

                    break;
                case comic:
                    cardStatus.setVisibility(View.VISIBLE);
                    txtLabelStatus.setText(status);
                    if (StringUtils.isBlank(status)) {
                        cardStatus.setVisibility(View.GONE);
                    }

                    break;
                default:
                    break;
            }

            // Runs even when the badge was just hidden. A null activity instance is handled inside
            // buildBackgroundId.
            cardStatus.setCardBackgroundColor(LabelStatusUtils.buildBackgroundId(MainActivity.mainActivityInstance, status));

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Same mapping as customizeLabel, step for step, but a separate copy, so a change to one does
     * not reach the other.
     */
    public static void customizeLabelBookFavourite(Book book, CardView cardStatus) {
        try {
            String status = book.getStatus();
            if (status == null) {
                status = "";
            }
            TextView txtLabelStatus = cardStatus.findViewById(R.id.txtLabelStatus);

            switch (book.getBookType()) {
                case poem:
                case audio:
                    cardStatus.setVisibility(View.GONE);
                    break;
                case epub:
                case summary_epub:
                case pdf:
                    cardStatus.setVisibility(View.VISIBLE);
                    status = getFileExt(book);
                    txtLabelStatus.setText(status.toUpperCase());
                    if (StringUtils.isBlank(status)) {
                        cardStatus.setVisibility(View.GONE);
                    }

                    break;
                case story_epub:
                    status = "epub";
                    cardStatus.setVisibility(View.VISIBLE);
                    txtLabelStatus.setText("epub".toUpperCase());

                    break;
                case comic:
                    cardStatus.setVisibility(View.VISIBLE);
                    txtLabelStatus.setText(status);
                    if (StringUtils.isBlank(status)) {
                        cardStatus.setVisibility(View.GONE);
                    }

                    break;
                default:
                    break;
            }

            cardStatus.setCardBackgroundColor(LabelStatusUtils.buildBackgroundId(MainActivity.mainActivityInstance, status));

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Delegates unchanged, so item views follow customizeLabel exactly.
     */
    public static void customizeLabelBookItem(Book book, CardView cardStatus) {
        LabelStatusUtils.customizeLabel(book, cardStatus);
    }

    /**
     * Always hides the badge; the book is not read.
     */
    public static void customizeLabelBookItemSelection(Book book, CardView cardStatus) {
        try {
            cardStatus.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Like the selection variant, this hides the badge whatever the book.
     */
    public static void customizeLabelBookHighlight(Book book, CardView cardStatus) {
        try {
            cardStatus.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Differs from customizeLabel only for comics, which are hidden here. Their raw status still
     * picks the background colour.
     */
    public static void customizeLabelBookChart(Book book, CardView cardStatus) {
        try {
            String status = book.getStatus();
            if (status == null) {
                status = "";
            }
            TextView txtLabelStatus = cardStatus.findViewById(R.id.txtLabelStatus);

            switch (book.getBookType()) {
                case poem:
                case audio:
                case comic:
                    cardStatus.setVisibility(View.GONE);
                    break;
                case epub:
                case summary_epub:
                case pdf:
                    cardStatus.setVisibility(View.VISIBLE);
                    status = getFileExt(book);
                    txtLabelStatus.setText(status.toUpperCase());
                    if (StringUtils.isBlank(status)) {
                        cardStatus.setVisibility(View.GONE);
                    }

                    break;
                case story_epub:
                    status = "epub";
                    cardStatus.setVisibility(View.VISIBLE);
                    txtLabelStatus.setText("epub".toUpperCase());

                    break;
                default:
                    break;
            }

            cardStatus.setCardBackgroundColor(LabelStatusUtils.buildBackgroundId(MainActivity.mainActivityInstance, status));

        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Detail views share customizeLabel's mapping exactly.
     */
    public static void customizeLabelBookDetail(Book book, CardView cardStatus) {
        LabelStatusUtils.customizeLabel(book, cardStatus);
    }

    /**
     * Maps a status to a colour int by exact, case-sensitive match. "pdf" and "epub" get their
     * label colours, the fixed completed-status string gets the completed colour, and anything
     * else, including "", gets the pending colour. A null context falls back to the application
     * context; status must not be null.
     */
    public static int buildBackgroundId(Context mContext, String status) {
        if (mContext == null) {
            mContext = MyApplication.getAppContext();
        }

        switch (status) {
            case "pdf":
                return mContext.getResources().getColor(R.color.colorLabelPdfStatus, null);
            case "epub":
                return mContext.getResources().getColor(R.color.colorLabelEpubStatus, null);
            case "Ho\u00e0n Th\u00e0nh":
                return mContext.getResources().getColor(R.color.colorLabelCompletedStatus, null);
            default:
                return mContext.getResources().getColor(R.color.colorLabelPendingStatus, null);
        }
    }

    /**
     * Any exception while reading the book's file extension, for instance a book with no file,
     * gives "", so callers hide the badge.
     */
    private static String getFileExt(Book book) {
        String ext = "";

        try {
            ext = book.getBookFile().getExt();

        } catch (Exception e) {
            ext = "";
        }

        return ext;
    }
}
