/*
 * Shows a bottom sheet of book details: name, author, alternate name, series, chapter count,
 * language, time, file size and id. Each detail has a localized label. onCreateView resolves the
 * clipboard and calls init. init finds the views, wires the close button and calls showResult,
 * which writes the labels and then the values, using "-" for any value that is absent or blank.
 * Tapping the id copies it to the clipboard and posts a toast event.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class BookOtherInfoBottomDialog extends BottomSheetDialogFragment {
    private BottomSheetDialogFragment dialog;
    /**
     * Resolved in onCreateView and used only by the id row's click handler.
     */
    private ClipboardManager clipboard;

    private View root;
    private LinearLayout layoutClose;

    private TextView txtTitlePrefix;
    private TextView txtAuthorPrefix;
    private TextView txtAltNamePrefix;
    private TextView txtBookSeriesPrefix;
    private TextView txtChapterSizePrefix;
    private TextView txtLangPrefix;
    private TextView txtLastTimePrefix;
    private TextView txtFileSizePrefix;
    private TextView txtIdPrefix;

    private TextView txtTitle;
    private TextView txtAuthor;
    private TextView txtAltName;
    private TextView txtBookSeries;
    private TextView txtChapterSize;
    private TextView txtLang;
    private TextView txtLastTime;
    private TextView txtFileSize;
    private TextView txtId;

    private Context context;
    private Book book;

    /**
     * Leaves context and book null. onCreateView then falls back to the host context, and
     * showResult closes the sheet because there is no book.
     */
    public BookOtherInfoBottomDialog() {

    }

    public BookOtherInfoBottomDialog(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_info, container, false);
        dialog = this;
        // The clipboard comes from the context given to the constructor. Re-created by the system
        // through the no-argument constructor, the sheet takes its host instead, and closes for
        // want of a book.
        if (context == null) {
            context = getContext();
        }
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        init(root);
        return root;
    }

    private void init(View root) {
        try {
            layoutClose = root.findViewById(R.id.layoutClose);

            txtTitlePrefix = root.findViewById(R.id.txtTitlePrefix);
            txtAuthorPrefix = root.findViewById(R.id.txtAuthorPrefix);
            txtAltNamePrefix = root.findViewById(R.id.txtAltNamePrefix);
            txtBookSeriesPrefix = root.findViewById(R.id.txtBookSeriesPrefix);
            txtChapterSizePrefix = root.findViewById(R.id.txtChapterSizePrefix);
            txtLangPrefix = root.findViewById(R.id.txtLangPrefix);
            txtLastTimePrefix = root.findViewById(R.id.txtLastTimePrefix);
            txtFileSizePrefix = root.findViewById(R.id.txtFileSizePrefix);
            txtIdPrefix = root.findViewById(R.id.txtIdPrefix);

            txtTitle = root.findViewById(R.id.txtTitle);
            txtAuthor = root.findViewById(R.id.txtAuthor);
            txtAltName = root.findViewById(R.id.txtAltName);
            txtBookSeries = root.findViewById(R.id.txtBookSeries);
            txtChapterSize = root.findViewById(R.id.txtChapterSize);
            txtLang = root.findViewById(R.id.txtLang);
            txtLastTime = root.findViewById(R.id.txtLastTime);
            txtFileSize = root.findViewById(R.id.txtFileSize);
            txtId = root.findViewById(R.id.txtId);

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    dismiss();
                }
            });

            showResult(root);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showResult(View root) {
        // Without a book the sheet closes before any label or value is written.
        if (book == null) {
            dismiss();
            return;
        }
        try {
            // Labels get their own try inside adjustPrefix, so a failed lookup is logged and the
            // values are still filled.
            adjustPrefix(root);

            // bookName
            if (StringUtils.isNotBlank(book.getName())) {
                txtTitle.setText(book.getName());
            } else {
                txtTitle.setText("-");
            }

            // author
            if (book.getAuthor() != null && StringUtils.isNotBlank(book.getAuthor().getName())) {
                txtAuthor.setText(book.getAuthor().getName());
            } else {
                txtAuthor.setText("-");
            }

            // altName
            if (StringUtils.isNotBlank(book.getAltName())) {
                txtAltName.setText(book.getAltName());
            } else {
                txtAltName.setText("-");
            }

            // bookSeries
            if (StringUtils.isNotBlank(book.getBookSeries())) {
                txtBookSeries.setText(book.getBookSeries());
            } else {
                txtBookSeries.setText("-");
            }

            // chapter size
            if (book.getChapters() != null && book.getChapters().size() > 0) {
                txtChapterSize.setText(NumberUtils.formatNumber(book.getChapters().size()));
            } else {
                txtChapterSize.setText("-");
            }

            // language
            if (StringUtils.isNotBlank(book.getLang())) {
                txtLang.setText(book.getLang());
            } else {
                txtLang.setText("-");
            }

            // last time
            if (book.getTime() != null) {
                // The time is formatted with the pattern held in Const.YYYY__MM__DD__HH__MM.
                txtLastTime.setText(DateTimeUtils.formatTime(book.getTime(), Const.YYYY__MM__DD__HH__MM));
            } else {
                txtLastTime.setText("-");
            }

            // book size
            if (BookType.canNotCalcSizeChapter(book.getBookType())) {
                txtFileSize.setText("-");
            } else {
                txtFileSize.setText(DataUtils.getFileSize(book.getBookFile().getSize()));
            }

            // ID code
            if (book.getId() != null) {
                txtId.setText(book.getId());

                // The listener exists only when an id is present, so a "-" row copies nothing.
                txtId.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Copies the id as plain text under the clip label "bookId".
                            ClipData clip = ClipData.newPlainText("bookId", book.getId());
                            clipboard.setPrimaryClip(clip);

                            // The toast text joins the localized id label and the "copied" word
                            // with one space. Any failure while copying or posting is dropped
                            // without a log.
                            EventBusUtils.post(OnShowToastEvent.fromMsg(
                                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_id_code") + " " +
                                            new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"),
                                    CuteToast.INFO
                            ));
                        } catch (Exception e) {

                        }
                    }
                });
            } else {
                txtId.setText("-");
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Each label is a localized string, looked up by name on MainActivity.mainActivityInstance,
     * followed by ": ". For example, the name label becomes the looked-up text plus ": ".
     */
    private void adjustPrefix(View root) {
        try {
            txtTitlePrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_name") + ": "
            );

            txtAuthorPrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_author") + ": "
            );

            txtAltNamePrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_alt_name") + ": "
            );

            txtBookSeriesPrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_tab_book_series") + ": "
            );

            txtChapterSizePrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_chapter_size") + ": "
            );

            txtLangPrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_lang") + ": "
            );

            txtLastTimePrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_last_time") + ": "
            );

            txtFileSizePrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_size") + ": "
            );

            txtIdPrefix.setText(
                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_book_id_code") + ": "
            );

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only a call made before onCreateView affects what is shown, since showResult runs once when
     * the view is created.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Only delegates; dismissing the sheet does no extra work here.
        super.onDismiss(dialog);
    }

}
