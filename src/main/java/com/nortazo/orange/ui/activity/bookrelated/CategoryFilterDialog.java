/*
 * Full-screen dialog that lists the categories of one filter type, narrows them by keyword and
 * lets the user pick up to a fixed number. On resume it loads the first page on a worker thread,
 * from a seven-day cache or the search service. Scrolling to the bottom fetches further pages with
 * a Firestore document cursor. Both paths merge rows into originalDataList, refilter into dataList
 * and redraw on the UI thread. Search text, selection toggles and close requests arrive as
 * EventBus events between onStart and onStop. The working selection lives in the static
 * selectedDataList, is restored from selectedDataListByType, and is saved back only on apply.
 */
package com.nortazo.orange.ui.activity.bookrelated;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.categoryfilter.CategoryFilterType;
import com.nortazo.orange.model.event.CloseTocDialogEvent;
import com.nortazo.orange.model.event.OnApplyCategoryFilterEvent;
import com.nortazo.orange.model.event.OnSelectCategoryEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.SearchEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookrelated.listview.CategoryFilterAdapter;
import com.nortazo.orange.ui.activity.bookrelated.listview.CategorySelectedAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.Normalizer;
import com.nortazo.orange.utils.UIUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoryFilterDialog extends DialogFragment {

  /**
   * Static, so every instance shares it: the selection being edited. initSelectedDataList replaces
   * it with a fresh copy each time a view is built.
   */
  public static List<Category> selectedDataList = new ArrayList<>();
  /**
   * Applied selections keyed by filter type, kept as long as the class is loaded. Each entry is a
   * clone, so edits to selectedDataList leave it unchanged until the user applies again.
   */
  public static Map<CategoryFilterType, List<Category>> selectedDataListByType = new HashMap<>();
  /**
   * Number of the last page fetched. fetchDataList resets it to 1 and each scroll load
   * pre-increments it, so the first scroll asks for page 2.
   */
  private int page = 1;
  /**
   * Stops scroll loads from overlapping. It is volatile because the worker thread clears it.
   */
  private volatile boolean isLoadingMore = false;
  // data
  private List<Category> originalDataList = new ArrayList<>();
  /**
   * Items on screen. With no keyword this is the very same list object as originalDataList; with a
   * keyword it is a new list of the matches.
   */
  private List<Category> dataList = new ArrayList<>();
  // ui
  private LinearLayout layoutTop;
  private LinearLayout layoutLeft;
  private LinearLayout layoutRight;
  private LinearLayout layoutBottom;
  private LinearLayout layoutClose;
  private LinearLayout layoutSearchResult;
  private TextView txtNoData;
  private ProgressBar progressSearchResult;
  private SearchView searchView;
  private RecyclerView recyclerView;
  private AlertDialog progressDialog;
  private CategoryFilterAdapter recyclerViewAdapter;
  private String keyword;
  private View root;
  private LinearLayout layoutSelectedResult;
  private RecyclerView recyclerViewSelectedCategory;
  private CategorySelectedAdapter recyclerViewAdapterSelectedCategory;
  /**
   * Stays true unless the apply button is pressed, so onDismiss drops the unapplied selection on
   * close, back or CloseTocDialogEvent.
   */
  private boolean isCancelled = true;
  private Fragment fragment;
  private Activity activity;
  /**
   * Cursor passed with each page request. It is replaced only when a page has rows.
   */
  private DocumentSnapshot last;
  /**
   * Its name is the query sent to the service and part of the cache key, and it keys
   * selectedDataListByType.
   */
  private CategoryFilterType type;

  /**
   * An instance built this way has null activity, fragment and type.
   */
  public CategoryFilterDialog() {
  }

  public CategoryFilterDialog(Activity activity, Fragment fragment,
      CategoryFilterType type) {
    this.activity = activity;
    this.fragment = fragment;
    this.type = type;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.dialog_category_filter, container, false);
    init(root);

    return root;
  }

  /**
   * it is to set the fullscreen ABSOLUTELY
   */
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature must run before the dialog's content is added, which onCreateView does later.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow()
        .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    dialog.getWindow().setGravity(Gravity.CENTER);
    dialog.getWindow()
        .setBackgroundDrawableResource(R.drawable.transparent_background);

    return dialog;
  }

  private void init(View root) {
    layoutTop = root.findViewById(R.id.layoutTop);
    layoutLeft = root.findViewById(R.id.layoutLeft);
    layoutRight = root.findViewById(R.id.layoutRight);
    layoutBottom = root.findViewById(R.id.layoutBottom);
    layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
    txtNoData = root.findViewById(R.id.txtNoData);
    progressSearchResult = root.findViewById(R.id.progressSearchResult);
    layoutClose = root.findViewById(R.id.layoutClose);

    searchView = root.findViewById(R.id.searchView);
    searchView.setFocusable(true);
    searchView.clearFocus();

    layoutSelectedResult = root.findViewById(R.id.layoutSelectedResult);

    layoutClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlphaAnimationUtils.start(view);

        dismiss();
      }
    });

    // Each keystroke and each submit posts a SearchEvent, which comes back through the bus to
    // onMessageEvent(SearchEvent) on the main thread. Returning false keeps SearchView's default
    // handling.
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        try {
          keyword = s;
          EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }

        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        keyword = s;
        EventBusUtils.post(new SearchEvent(keyword, SearchMode.ALMOST));

        return false;
      }
    });

    // Order matters. initDataList and initSelectedDataList create the adapters that showResult and
    // showSelectedResult use. checkSearchLayout runs last so the count reflects the restored
    // selection.
    checkSearchLayoutAction();
    checkSearchClear();
    initDataList(root);
    showResult(false);
    initSelectedDataList(root);
    showSelectedResult();
    checkSearchLayout();
  }

  /**
   * When empty, hides the result area. The no-data label is toggled only when isAfterSearch is
   * true, so the initial call leaves it as laid out. Clearing the recycled view pool makes every
   * row rebind with fresh selection flags.
   */
  private void showResult(boolean isAfterSearch) {
    if (CollectionUtils.isEmpty(dataList)) {
      layoutSearchResult.setVisibility(View.GONE);

      if (isAfterSearch) {
        txtNoData.setVisibility(View.VISIBLE);
      }
    } else {
      recyclerViewAdapter.setDataList(dataList);
      recyclerView.getRecycledViewPool().clear();
      recyclerViewAdapter.notifyDataSetChanged();
      layoutSearchResult.setVisibility(View.VISIBLE);

      if (isAfterSearch) {
        txtNoData.setVisibility(View.GONE);
      }
    }
  }

  private void initDataList(View root) {
    recyclerView = root.findViewById(R.id.recyclerView);
    int num = UIUtils.calcSpanCountCategoryFilter(activity);
    NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(
        getActivity(), num);
    recyclerView.setLayoutManager(layoutManager);
    recyclerViewAdapter = new CategoryFilterAdapter(getActivity(),
        dataList);
    recyclerView.setAdapter(recyclerViewAdapter);

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
      }
    };

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
          int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // reached the bottom: load the next page
        if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
          isLoadingMore = true;
          // The network call runs off the main thread; views are touched only inside
          // runOnUiThread.
          new Thread() {
            @Override
            public void run() {
              try {
                Page<Category> nextPage = NewsSearchFactory
                    .pickService(NewsProvider.TAMARIND_FIREBASE)
                    .searchCategoryFilterByType(
                        type.name(), ++page,
                        Const.PAGE_SIZE_1000, last
                    );
                // An empty page keeps the old cursor, and page has already advanced, so the next
                // scroll asks for the following page number with the same cursor.
                if (nextPage.getRows().size() > 0) {
                  last = nextPage.getLast();
                }

                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // New rows are merged and then refiltered by the current keyword, and selected
                    // ids are re-flagged, so the new rows respect both the search and the
                    // selection.
                    addDataItem(nextPage.getRows(), false);
                    filterDataList(keyword);
                    markToSelectDataList();
                    recyclerViewAdapter.notifyDataSetChanged();

                    showResult(true);
                  }
                });
              } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
              } finally {
                handler.sendEmptyMessage(0);
                // Cleared in finally, so a failed request does not block later scrolls.
                isLoadingMore = false;
              }
            }
          }.start();
        }
      }
    });
  }

  private void fetchDataList() {
    progressDialog = new SpotsDialog(activity, R.style.Custom);
    progressSearchResult.setVisibility(View.VISIBLE);

    new Thread() {
      @Override
      public void run() {
        try {
          // A null result means no active network, so an error dialog is shown and nothing is
          // loaded.
          NetworkInfo networkInfo = getNetwork(activity);

          // no internet
          if (networkInfo == null) {
            progressDialog.dismiss();
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AppDialog.showDialog(activity, "title_error_no_internet");
              }
            });
          } else {
            page = 1;
            // For type FOREIGN_LANGUAGE the key ends in "_FOREIGN_LANGUAGE", so each type has its
            // own seven-day cache entry.
            String cacheKey = "LAST_DATA_CATEGORY_DETAILDRAWER_TYPE_" + type.name();
            Page<Category> firstPage =
                BookCacheService.getInstance()
                    .loadCacheData(activity, cacheKey, Const.SEVEN_DAY,
                        new TypeToken<List<Category>>() {
                        });

            // On a cache miss, page 1 is fetched and its rows are stored under the same key for
            // later opens.
            if (firstPage == null) {
              firstPage =
                  NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                      .searchCategoryFilterByType(
                          type.name(), page,
                          Const.PAGE_SIZE_1000, last
                      );

              BookCacheService.getInstance()
                  .saveCacheData(activity, cacheKey,
                      firstPage.getRows());
            }

            final List<Category> rows = firstPage.getRows();

            if (firstPage.getRows().size() > 0) {
              last = firstPage.getLast();
            }

            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                addDataItem(rows, false);
                filterDataList(keyword);
                markToSelectDataList();
                recyclerViewAdapter.notifyDataSetChanged();

                showResult(true);
                progressSearchResult.setVisibility(View.GONE);
              }
            });
          }
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        } finally {
          // Runs after success and failure alike, so the spinner never stays visible.
          progressDialog.dismiss();
          hideProgressBar(progressSearchResult);
        }
      }
    }.start();
  }

  /**
   * Called on the main thread from runOnUiThread blocks and main-thread bus events. With a
   * keyword, it keeps in originalDataList order only items whose normalized name contains the
   * normalized keyword.
   */
  private void filterDataList(String keyword) {
    try {
      layoutSearchResult.setVisibility(View.GONE);
      progressSearchResult.setVisibility(View.VISIBLE);

      if (StringUtils.isBlank(keyword)) {
        // Aliasing the master list means later merges show up without a refilter.
        dataList = originalDataList;

        // Posting defers the redraw until the current main-thread task ends.
        new Handler(Looper.getMainLooper()).post(() -> showResult(true));
      } else {
        dataList = new ArrayList<>();
        keyword = Normalizer.normalize2(keyword);

        for (Category data : originalDataList) {
          if (Normalizer.normalize2(data.getName())
              .contains(keyword)) {
            dataList.add(data);
          }
        }

        new Handler(Looper.getMainLooper()).post(() -> showResult(true));
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    } finally {
      hideProgressBar(progressSearchResult);
    }
  }

  /**
   * Only sets flags to true, matching on id. Deselection is handled by the select event and clear
   * handlers. Each item scans the whole selected list.
   */
  private void markToSelectDataList() {
    try {
      if (CollectionUtils.isNotEmpty(selectedDataList)) {
        for (Category category : dataList) {
          boolean isExists = selectedDataList.stream()
              .anyMatch(item -> item.getId().equals(category.getId()));

          if (isExists) {
            category.setSelected(true);
          }
        }
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  /**
   * With three items selected, the label reads as the localized select text followed by " (3)";
   * with none it shows the select-all text.
   */
  private void checkSearchLayout() {
    TextView txtSearch = root.findViewById(R.id.txtSearch);

    if (CollectionUtils.isEmpty(selectedDataList)) {
      txtSearch.setText(new LangUtils(MainActivity.mainActivityInstance)
          .getStringResourceByName(
              "title_category_drawer_select_all"));
    } else {
      txtSearch.setText(String.format("%s (%d)",
          new LangUtils(MainActivity.mainActivityInstance)
              .getStringResourceByName(
                  "title_category_drawer_select"),
          selectedDataList.size()));
    }
  }

  /**
   * Apply button: the current selection is stored, and the host is notified.
   */
  private void checkSearchLayoutAction() {
    LinearLayout layoutSearch = root.findViewById(R.id.layoutSearch);

    layoutSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // Cloned, so later edits to the working list cannot change the applied set.
          selectedDataListByType.put(type,
              JsonUtils.cloneList(selectedDataList,
                  new TypeToken<List<Category>>() {
                  }));
          // Must be set before dismiss, because onDismiss reads it to decide whether to clear the
          // selection.
          isCancelled = false;
          dismiss();
          // The host callback runs 500 ms later. If both fragment and activity implement the
          // listener, both are called, fragment first.
          new android.os.Handler(Looper.getMainLooper()).postDelayed(
              () -> {
                try {
                  if (fragment instanceof CategoryFilterDismissListener) {
                    ((CategoryFilterDismissListener) fragment).onFilterApply();
                  }
                  if (activity instanceof CategoryFilterDismissListener) {
                    ((CategoryFilterDismissListener) activity).onFilterApply();
                  }
                } catch (Exception e) {
                }
              }, 500L);

          EventBusUtils.post(new OnApplyCategoryFilterEvent());
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }
    });
  }

  private void checkSearchClear() {
    LinearLayout layoutClear = root.findViewById(R.id.layoutClear);

    layoutClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          // Cleared in place rather than replaced, so code holding this list object sees the empty
          // state.
          selectedDataList.clear();
          showSelectedResult();
          checkSearchLayout();

          for (Category category : dataList) {
            category.setSelected(false);
          }

          for (Category allCategory : originalDataList) {
            allCategory.setSelected(false);
          }

          // A null keyword makes filterDataList restore the full list. The 10 ms delay runs it
          // after this click handler returns.
          keyword = null;
          new Handler(Looper.getMainLooper()).postDelayed(
              () -> filterDataList(keyword), 10L);
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }
    });
  }

  /**
   * The selected strip is hidden entirely when nothing is chosen.
   */
  private void showSelectedResult() {
    if (CollectionUtils.isEmpty(selectedDataList)) {
      layoutSelectedResult.setVisibility(View.GONE);
    } else {
      recyclerViewAdapterSelectedCategory.setDataList(
          selectedDataList);
      recyclerViewSelectedCategory.getRecycledViewPool()
          .clear();
      recyclerViewAdapterSelectedCategory.notifyDataSetChanged();
      layoutSelectedResult.setVisibility(View.VISIBLE);
    }
  }

  private void initSelectedDataList(View root) {
    recyclerViewSelectedCategory = root.findViewById(
        R.id.recyclerViewSelectedCategory);

    NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(getActivity(),
        1, RecyclerView.HORIZONTAL, false);
    recyclerViewSelectedCategory.setLayoutManager(
        layoutManager);
    // Starts from a copy of the last applied set for this type, or an empty list. Edits here
    // therefore never touch the stored set unless the user applies.
    selectedDataList =
        selectedDataListByType.containsKey(type)
            ? JsonUtils.cloneList(
            selectedDataListByType.get(type),
            new TypeToken<List<Category>>() {
            })
            : new ArrayList<>();

    recyclerViewAdapterSelectedCategory =
        new CategorySelectedAdapter(activity,
            selectedDataList);
    recyclerViewSelectedCategory.setAdapter(
        recyclerViewAdapterSelectedCategory);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume. addDataItem skips rows already held, so reloading does not append
    // equal rows again.
    fetchDataList();
  }

  @Override
  public int getTheme() {
    return R.style.NoMarginsDialog;
  }

  /**
   * Adds one row unless the list is null or already contains an equal Category. isForce puts the
   * row first instead of last; every caller shown passes false.
   */
  private void addDataItem(Category data, boolean isForce) {
    if (originalDataList == null) {
      return;
    }

    if (originalDataList.contains(data)) {
      return;
    }

    if (isForce) {
      originalDataList.add(0, data);
    } else {
      originalDataList.add(data);
    }
  }

  private void addDataItem(List<Category> datas, boolean isForce) {
    for (Category item : datas) {
      addDataItem(item, isForce);
    }
  }

  /**
   * Safe to call from any thread, because the visibility change is routed through runOnUiThread.
   */
  private void hideProgressBar(ProgressBar progressBar) {
    try {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
        }
      });
    } catch (Exception e) {
    }
  }

  private NetworkInfo getNetwork(Activity activity) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) activity.getSystemService(
            Context.CONNECTIVITY_SERVICE);

    // Returns null when no network is active, which fetchDataList treats as offline.
    return connectivityManager.getActiveNetworkInfo();
  }

  /**
   * Receive events from eventbus and use it on MAIN THREAD
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(CloseTocDialogEvent event) {
    dismiss();
  }

  /**
   * Receive events from eventbus and use it on MAIN THREAD
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(SearchEvent event) {
    // Filters with the keyword carried by the event, which the search box here posts on each
    // change or submit.
    filterDataList(event.getKeyword());
  }

  /**
   * Receive events from eventbus and use it on MAIN THREAD
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnSelectCategoryEvent event) {
    try {
      if (event.isSelect()) {
        // With a limit of N, a selection already holding N-1 accepts one more; at N the add is
        // refused and a warning toast is posted instead. New picks go to the front.
        if (selectedDataList.size() + 1
            <= Const.MAX_CATEGORY_DRAWER_SIZE) {
          selectedDataList.add(0, event.getCategory());
        } else {
          EventBusUtils.post(new OnShowToastEvent(
              "title_category_drawer_exceed_size",
              CuteToast.WARN));

          return;
        }
      } else {
        // Removal relies on Category.equals, while the flag update below matches on id.
        selectedDataList.remove(event.getCategory());
      }

      for (Category category : dataList) {
        if (category.getId()
            .equals(event.getCategory().getId())) {
          category.setSelected(event.isSelect());
        }
      }

      // Redraws both lists and the label so the flags, strip and count stay in step.
      showResult(true);
      showSelectedResult();
      checkSearchLayout();
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered only while started, so bus events arriving after onStop are not delivered here.
    EventBusUtils.register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBusUtils.unregister(this);
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog) {
    super.onDismiss(dialog);

    try {
      // Only a dismissal that did not go through apply discards the edits. The applied copy in
      // selectedDataListByType is unaffected.
      if (isCancelled) {
        selectedDataList.clear();
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }
}
