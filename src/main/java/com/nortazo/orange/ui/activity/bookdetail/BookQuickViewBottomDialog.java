/*
 * Shows a bottom-sheet summary of one book: title with an optional alternate name, author, an HTML
 * description cut to an orientation-dependent line count, optional chapter, view and like counts,
 * and a header chosen by book type. onCreate sets the sheet style, onCreateView inflates the
 * layout, and init looks up the views and then calls showResult to fill them. showResult dismisses
 * the sheet at once when there is no book or the quick-view home setting is off. Tapping the read
 * row saves the book as JSON under a fixed state key, then opens BookDetailActivity with the book
 * id and the chart-screen flag.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.HomeSettingActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookStatistic;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.HomeSettingService;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class BookQuickViewBottomDialog extends BottomSheetDialogFragment {

    private Book book;

    /**
     * Passed to the detail screen as the "fromChartScreen" extra; only the three-argument
     * constructor can set it to true.
     */
    private boolean fromChartScreen = false;

    /**
     * Used for the orientation check, resource lookups and starting the detail activity; only the
     * constructors set it.
     */
    private Context context;
    private BottomSheetDialogFragment dialog;
    private View root;

    private TextView txtDialogTitle;

    private Switch btnEnableQuickView;
    private TextView txtTitle, txtAuthor, txtContent;
    private LinearLayout layoutDocSach;

    private LinearLayout layoutNumberOfChapters;
    private TextView txtNumberOfChapters;

    private LinearLayout layoutNumberOfView;
    private TextView txtNumberOfView;

    private LinearLayout layoutNumberOfLike;
    private TextView txtNumberOfLike;


    /**
     * Leaves book and context null, so showResult dismisses the sheet before context is ever read.
     */
    public BookQuickViewBottomDialog() {
    }

    public BookQuickViewBottomDialog(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    public BookQuickViewBottomDialog(Context context, Book book, boolean fromChartScreen) {
        this.context = context;
        this.book = book;
        this.fromChartScreen = fromChartScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run in onCreate, before the dialog is built, for the frameless style and theme
        // overlay to take effect.
        setStyle(STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_book_quick_view, container, false);
        dialog = this;

        // Fills every view before root is returned, so the sheet already has its content when it
        // first appears.
        init(root);

        return root;
    }

    private void init(View root) {
        try {
            txtDialogTitle = root.findViewById(R.id.txtDialogTitle);

            btnEnableQuickView = root.findViewById(R.id.btnEnableQuickView);
            txtTitle = root.findViewById(R.id.txtTitle);
            txtAuthor = root.findViewById(R.id.txtAuthor);
            txtContent = root.findViewById(R.id.txtContent);
            layoutDocSach = root.findViewById(R.id.layoutDocSach);

            layoutNumberOfChapters = root.findViewById(R.id.layoutNumberOfChapters);
            txtNumberOfChapters = root.findViewById(R.id.txtNumberOfChapters);

            layoutNumberOfView = root.findViewById(R.id.layoutNumberOfView);
            txtNumberOfView = root.findViewById(R.id.txtNumberOfView);

            layoutNumberOfLike = root.findViewById(R.id.layoutNumberOfLike);
            txtNumberOfLike = root.findViewById(R.id.txtNumberOfLike);

            showResult(root);
        } catch (Exception e) {
            // A failed view lookup is logged here and showResult is skipped, so the sheet stays
            // empty.
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void showResult(View root) {
        // Both checks dismiss, but onCreateView still returns the inflated root afterwards.
        if (book == null) {
            dismiss();
            return;
        }
        if (!HomeSettingService.getEnableQuickView()) {
            dismiss();
            return;
        }

        try {
            if (book.getName() != null) {
                // For name "A" and alternate name "B" the title is "A\n(B)"; a null, empty or
                // whitespace-only alternate name adds nothing.
                txtTitle.setText(book.getName() + (StringUtils.isNotBlank(book.getAltName()) ? ("\n(" + book.getAltName() + ")") : ""));
            } else {
                txtTitle.setText("");
            }

            if (book.getAuthor() != null) {
                txtAuthor.setText(book.getAuthor().getName());
            } else {
                txtAuthor.setText("");
            }

            if (book.getDescription() != null) {
                // Compact mode puts a single line break between block elements, so paragraphs in
                // the description take less vertical space.
                txtContent.setText(Html.fromHtml(
                        book.getDescription(),
                        Html.FROM_HTML_MODE_COMPACT
                ));
            } else {
                txtContent.setText("");
            }

            // The landscape and portrait limits are separate integer resources, so each can be
            // tuned without touching code.
            int maxLines = UIUtils.isLandscape(context) ?
                    context.getResources().getInteger(R.integer.book_quick_view_content_max_lines_landscape)
                    : context.getResources().getInteger(R.integer.book_quick_view_content_max_lines);
            txtContent.setMaxLines(maxLines);


            // The chapter row can show only for audio, story_epub and comic books that have at
            // least one chapter; every other case hides it.
            if (BookType.audio.equals(book.getBookType())
                    || BookType.story_epub.equals(book.getBookType())
                    || BookType.comic.equals(book.getBookType())
            ) {
                if (book.getChapters() != null && book.getChapters().size() > 0) {
                    layoutNumberOfChapters.setVisibility(View.VISIBLE);
                    // Localized text is fetched by resource name through the static main-activity
                    // instance, with the formatted chapter count applied by String.format.
                    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                    String resTitle = String.format(
                            langUtils.getStringResourceByName("title_book_book_quick_view_num_of_chapters"),
                            NumberUtils.formatNumber(book.getChapters().size())
                    );
                    txtNumberOfChapters.setText(resTitle);
                } else {
                    layoutNumberOfChapters.setVisibility(View.GONE);
                }
            } else {
                layoutNumberOfChapters.setVisibility(View.GONE);
            }

            BookStatistic statistic;
            // The primary statistic wins when present; if both are null, the view and like rows
            // are both hidden.
            if (book.getPrimaryStatistic() != null) {
                statistic = book.getPrimaryStatistic();
            } else {
                statistic = book.getStatistic();
            }

            // The view row is driven by the download count and is hidden when that count is null
            // or not above zero.
            if (statistic != null && statistic.getDownloadCount() != null && statistic.getDownloadCount() > 0) {
                layoutNumberOfView.setVisibility(View.VISIBLE);
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String resTitle = String.format(
                        langUtils.getStringResourceByName("title_book_book_quick_view_num_of_view"),
                        NumberUtils.formatNumber(statistic.getDownloadCount().longValue())
                );
                txtNumberOfView.setText(resTitle);
            } else {
                layoutNumberOfView.setVisibility(View.GONE);
            }

            // The like row uses the favorite count with the same null and zero rules.
            if (statistic != null && statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
                layoutNumberOfLike.setVisibility(View.VISIBLE);
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String resTitle = String.format(
                        langUtils.getStringResourceByName("title_book_book_quick_view_num_of_star"),
                        NumberUtils.formatNumber(statistic.getFavoriteCount().longValue())
                );
                txtNumberOfLike.setText(resTitle);
            } else {
                layoutNumberOfLike.setVisibility(View.GONE);
            }


            //Gán dữ liệu
            txtDialogTitle.setText(getDialogTitle());

            // Binds the switch to the "HOME_SETTING_QUICK_VIEW" key; showResult reads that setting
            // through HomeSettingService.
            initQuickView(root);

            layoutDocSach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlphaAnimationUtils.start(view);
                    // The state save and the activity launch run together on a new thread, with
                    // the state saved first.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("bookId", book.getId());
                                bundle.putBoolean("fromChartScreen", fromChartScreen);

                                Context appContext = MyApplication.getAppContext().getApplicationContext();
                                StateRepository repository = new StateRepository(appContext);
                                // The whole book is serialized to JSON and stored under
                                // "LAST_BOOK_NAVIGATE" before the detail screen is started.
                                RealmState realmState = new RealmState(
                                        "LAST_BOOK_NAVIGATE",
                                        JsonUtils.objectToJson(book)
                                );
                                repository.save(realmState);

                                Intent intent = new Intent(context, BookDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                                // Adds a slide-left transition on the same context that started
                                // the activity.
                                Animatoo.INSTANCE.animateSlideLeft(context);
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();
                }
            });
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Maps the book type to a localized navigation title, with epub and pdf sharing one; other
     * types get an empty string. A null type throws from the switch, and showResult's handler
     * catches it before the click listener is set.
     */
    private String getDialogTitle() {
        switch (book.getBookType()) {
            case epub:
            case pdf:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book");
            case comic:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_comic");
            case summary_epub:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_summary_book");
            case audio:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_book_audio");
            case story_epub:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_story");
            case poem:
                return new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_nav_poem");
            default:
                return "";
        }
    }

    private void initQuickView(View root) {
        // Looks the switch up again from root, giving the same view that init already stored.
        btnEnableQuickView = root.findViewById(R.id.btnEnableQuickView);

        //Thiết lập trạng thái cho các buttons
        HomeSettingActivity.checkSettingItem(btnEnableQuickView, "HOME_SETTING_QUICK_VIEW");
    }

    /**
     * Only takes effect before the view is created, because showResult reads the book once, in
     * onCreateView.
     */
    public void setBook(Book book) {
        this.book = book;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
