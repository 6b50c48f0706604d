/*
 * Lets the user add a book entry to a portfolio by typing a detail text, picking a book in
 * PortfolioBookSelectionActivity and saving. The chosen book returns as an
 * OnPortfolioSelectedBookEvent on the event bus, which stores it in selectedBook and refreshes the
 * book card and the save button. The button is enabled only when the text is not blank and a book
 * is selected. Saving fills a new UserPortfolioBook, sends it through the search service on a
 * background thread, posts toast and add events, then dismisses on the main thread. The portfolio
 * and maxWeight go into the saved state as JSON and an int so a re-created dialog can rebuild
 * them.
 */
package com.nortazo.orange.ui.userdetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.event.OnAddPortfolioBookEvent;
import com.nortazo.orange.model.event.OnPortfolioSelectedBookEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddPortfolioBookDialog extends DialogFragment {

  public final static int CONFIRM = 0;
  public final static int CANCEL = 1;
  /**
   * Appears only in the counter text, as in 5/64.
   */
  public final static int MAX_NAME_LENGTH = 64;

  /**
   * Bundle keys for the state written in onSaveInstanceState and read back in onCreateView.
   */
  private static final String KEY_PORTFOLIO = "portfolio";
  private static final String KEY_MAX_WEIGHT = "maxWeight";

  /**
   * The new entry's weight is one above this. For example, 3 gives weight 4. The constructors
   * without it leave 0, so the weight becomes 1, unless the saved state brings it back.
   */
  private int maxWeight;
  /**
   * Entry being built; onCreateView replaces it with a fresh one each time, with a new random id.
   */
  private UserPortfolioBook userPortfolioBook;

  /**
   * Empty until an OnPortfolioSelectedBookEvent brings a book; saving needs it to be present.
   */
  private Optional<Book> selectedBook = Optional.empty();

  private UserPortfolio userPortfolio;

  private TextView txtDialogTitle;
  private LinearLayout layoutClose;
  private View root;
  private Activity activity;

  private TextInputLayout editDetail;

  private TextView txtNameCount;
  private TextView txtNoSelect;

  private LinearLayout layoutBookCardView;
  private LinearLayout layoutSelect;
  private CardView cardViewImageBook;

  private ImageView imgCover;
  private TextView txtBookTitle;
  private TextView txtBookAuthor;

  private LinearLayout layoutUpdateParent;
  private LinearLayout layoutUpdate;

  public AddPortfolioBookDialog() {
    super();
  }

  public AddPortfolioBookDialog(Activity activity) {
    this.activity = activity;
  }

  public AddPortfolioBookDialog(
      Activity activity, UserPortfolio userPortfolio, int maxWeight) {
    this.activity = activity;
    this.userPortfolio = userPortfolio;
    this.maxWeight = maxWeight;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The no-argument constructor leaves activity null, for instance when the system re-creates
    // the dialog, so the host activity is used instead.
    if (activity == null) {
      activity = getActivity();
    }
    // State is restored only when the portfolio was not given by a constructor; a dialog built
    // with one ignores the bundle.
    if (userPortfolio == null && savedInstanceState != null) {
      userPortfolio = JsonUtils.jsonToObject(savedInstanceState.getString(KEY_PORTFOLIO), new TypeToken<UserPortfolio>() {});
      maxWeight = savedInstanceState.getInt(KEY_MAX_WEIGHT);
    }
    root = inflater.inflate(R.layout.dialog_add_portfolio_book, container, false);
    this.userPortfolioBook = new UserPortfolioBook();
    // Every view creation starts a new entry with a random UUID as its id.
    this.userPortfolioBook.setId(UUID.randomUUID().toString());
    this.userPortfolioBook.setWeight(maxWeight + 1);
    init(root);
    return root;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog
        .getWindow()
        .setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.getWindow().setGravity(Gravity.CENTER);
    dialog
        .getWindow()
        .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    return dialog;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // The portfolio is stored as JSON text, which onCreateView parses back with a TypeToken.
    outState.putString(KEY_PORTFOLIO, JsonUtils.objectToJson(userPortfolio));
    outState.putInt(KEY_MAX_WEIGHT, maxWeight);
  }

  private void init(View root) {
    txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
    layoutClose = root.findViewById(R.id.layoutClose);
    editDetail = root.findViewById(R.id.editDetail);
    layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);
    layoutUpdate = root.findViewById(R.id.layoutUpdate);
    txtNameCount = root.findViewById(R.id.txtNameCount);
    txtNoSelect = root.findViewById(R.id.txtNoSelect);
    layoutBookCardView = root.findViewById(R.id.layoutBookCardView);
    layoutSelect = root.findViewById(R.id.layoutSelect);
    cardViewImageBook = root.findViewById(R.id.cardViewImageBook);
    imgCover = root.findViewById(R.id.imgCover);
    txtBookTitle = root.findViewById(R.id.txtBookTitle);
    txtBookAuthor = root.findViewById(R.id.txtBookAuthor);

    // Prefills the detail field from the entry's title, or empties it when no title is set.
    if (this.userPortfolioBook.getTitle() != null) {
      editDetail.getEditText().setText(this.userPortfolioBook.getTitle());
    } else {
      editDetail.getEditText().setText("");
    }

    // Sets the initial book card and button state before the listeners are attached; the button
    // starts gray while no book is selected.
    checkBookInfo();
    checkButtonStatus();

    editDetail
        .getEditText()
        .addTextChangedListener(
            new TextWatcher() {
              @Override
              public void beforeTextChanged(
                  CharSequence charSequence, int i, int i1, int i2) {}

              @Override
              public void onTextChanged(
                  CharSequence charSequence, int i, int i1, int i2) {}

              @Override
              public void afterTextChanged(Editable editable) {
                // Re-evaluated after every edit so the button state and the counter follow the
                // text.
                checkButtonStatus();
              }
            });

    layoutClose.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AlphaAnimationUtils.start(view);
            dismiss();
          }
        });

    layoutUpdate.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            AlphaAnimationUtils.start(view);
            try {
              // A click without a selected book does nothing; checkButtonStatus also keeps the
              // button disabled in that case.
              if (AddPortfolioBookDialog.this.selectedBook.isPresent()) {
                // The title is the text at click time, not a value kept while typing.
                AddPortfolioBookDialog.this.userPortfolioBook.setTitle(AddPortfolioBookDialog.this.editDetail.getEditText().getText().toString());

                Book book = AddPortfolioBookDialog.this.selectedBook.get();

                AddPortfolioBookDialog.this.userPortfolioBook.setBookId(book.getId());
                // Extras keep the book's id, name, author and cover URL in insertion order;
                // checkBookInfo reads the name, author and cover back under the same keys when no
                // selection is present.
                Map<String, Object> extras = new LinkedHashMap<>();
                extras.put("BOOK_ID", book.getId());
                extras.put("BOOK_NAME", book.getName());
                extras.put("BOOK_AUTHOR", book.getAuthor().getName());
                extras.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
                AddPortfolioBookDialog.this.userPortfolioBook.setExtras(extras);

                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                // The save call runs on a new thread, off the main thread; the UI learns the
                // result only through posted events.
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      searchService.addPortfolioBook(AddPortfolioBookDialog.this.userPortfolio.getId(), AddPortfolioBookDialog.this.userPortfolioBook);
                      // The success toast and the add event follow only a call that returned
                      // normally; any exception instead logs and posts an error toast.
                      EventBusUtils.post(OnShowToastEvent.fromMsgId("title_portfolio_book_create_success", CuteToast.SUCCESS));
                      EventBusUtils.post(new OnAddPortfolioBookEvent(AddPortfolioBookDialog.this.userPortfolioBook));
                    } catch (Exception ex) {
                      Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                      EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                    } finally {
                      // The dialog closes after both success and failure; the dismiss is posted to
                      // the main looper and allows state loss, so it still runs if the host has
                      // already saved its state.
                      new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                          AddPortfolioBookDialog.this.dismissAllowingStateLoss();
                        }
                      });
                    }
                  }
                }).start();
              }
            } catch (Exception ex) {
              Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
            }
          }
        });
  }

  private void checkBookInfo() {
    try {
      // The no-selection text shows only when the entry has a blank book id and no book is
      // selected; otherwise the book card shows.
      if (StringUtils.isBlank(this.userPortfolioBook.getBookId()) && !this.selectedBook.isPresent()) {
        txtNoSelect.setVisibility(View.VISIBLE);
        layoutBookCardView.setVisibility(View.GONE);
      } else {
        txtNoSelect.setVisibility(View.GONE);
        layoutBookCardView.setVisibility(View.VISIBLE);
        // Without a selection the card is filled from the entry's extras; a missing key or missing
        // extras leave that field as an empty string.
        if (!this.selectedBook.isPresent()) {
          String bookCover = "";
          String bookName = "";
          String bookAuthor = "";

          Map<String, Object> extras = this.userPortfolioBook.getExtras();
          if (extras != null) {
            if (extras.containsKey("BOOK_COVER")) {
              bookCover = (String) extras.get("BOOK_COVER");
            }

            if (extras.containsKey("BOOK_NAME")) {
              bookName = (String) extras.get("BOOK_NAME");
            }

            if (extras.containsKey("BOOK_AUTHOR")) {
              bookAuthor = (String) extras.get("BOOK_AUTHOR");
            }
          }

          showBook(this.userPortfolioBook.getId(), bookName, bookCover, bookAuthor);
        } else {
          Book book = this.selectedBook.get();
          showBook(
              book.getId(),
              book.getName(),
              BookCoverUtils.getCoverUrlOnline(book),
              book.getAuthor().getName());
        }
      }

      // The select button opens the selection screen with the portfolio and the entry as JSON
      // extras; the chosen book comes back as an event, not as an activity result. The listener is
      // set again on each call.
      layoutSelect.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              AlphaAnimationUtils.start(view);
              try {
                Bundle bundle = new Bundle();
                bundle.putString("portfolio", JsonUtils.objectToJson(AddPortfolioBookDialog.this.userPortfolio));
                bundle.putString("portfolioBook", JsonUtils.objectToJson(AddPortfolioBookDialog.this.userPortfolioBook));
                Intent intent = new Intent(AddPortfolioBookDialog.this.activity, PortfolioBookSelectionActivity.class);
                intent.putExtras(bundle);
                AddPortfolioBookDialog.this.activity.startActivity(intent);
              } catch (Exception ex) {
                Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
              }
            }
          });
    } catch (Exception ex) {
      Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void showBook(
      String bookId, String bookName, String bookCoverUrl, String bookAuthor) {
    try {
      txtBookTitle.setText(bookName);
      txtBookAuthor.setText(bookAuthor);

      try {
        // Placeholder, error and fallback all use the default image, so a null or failing cover
        // URL still shows a picture.
        Glide.with(this.activity)
            .load(bookCoverUrl)
            .apply(GlideConst.defaultRequestOptions())
            .placeholder(R.drawable.default_image)
            .error(R.drawable.default_image)
            .fallback(R.drawable.default_image)
            .into(imgCover);
      } catch (Exception ex) {
        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
      }

    } catch (Exception ex) {
      Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkButtonStatus() {
    // Enabled only with non-blank text and a selected book: for example, three spaces keep it gray
    // even with a book, while Notes with a book turns it orange.
    if (StringUtils.isNotBlank(editDetail.getEditText().getText().toString())
        && editDetail.getEditText().getText().toString().length() >= 1
        && this.selectedBook.isPresent()) {
      layoutUpdate.setEnabled(true);
      layoutUpdate.setClickable(true);
      layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
    } else {
      layoutUpdate.setEnabled(false);
      layoutUpdate.setClickable(false);
      layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
    }

    // Counts raw characters, spaces included: Notes gives 5/64 and three spaces give 3/64.
    txtNameCount.setText(editDetail.getEditText().getText().toString().length() + "/" + MAX_NAME_LENGTH);

    // The save area's parent is made visible on every call.
    layoutUpdateParent.setVisibility(View.VISIBLE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Events arrive between onCreate and onDestroy, also while the selection screen covers the host.
    EventBusUtils.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregistering here pairs with the register in onCreate, so no events reach a destroyed
    // dialog.
    EventBusUtils.unregister(this);
  }

  /**
   * Delivered on the main thread because the handler updates views. A null book is ignored and the
   * earlier selection stays.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnPortfolioSelectedBookEvent event) {
    try {
      if (event.getBook() != null) {
        this.selectedBook = Optional.of(event.getBook());
        checkBookInfo();
        checkButtonStatus();
      }
    } catch (Exception ex) {
      Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
    }
  }
}
