package com.nortazo.orange.ui.activity.bookdetail.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.AffiliateProvider;
import com.nortazo.orange.model.AffilicateLink;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.ui.activity.bookdetail.purchase.listview.PurchaseItemAdapter;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.UIUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.common.net.PercentEscaper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class PurchaseFragment extends Fragment {

  private PurchaseViewModel viewModel;
  private AlertDialog progressDialog;

  private View root;
  private LinearLayout layoutSearchResult;
  private RecyclerView recyclerView;
  private TextView txtNoData;
  private Book book;

  /**
   * Filled only by the Book constructor. The no-argument constructor leaves it empty, and
   * restoring the book later does not rebuild it.
   */
  private List<AffilicateLink> dataList = new ArrayList<>();
  private Gson gson = new Gson();
  private PurchaseItemAdapter recyclerViewAdapter;
  private RecyclerView.LayoutManager recyclerViewLayoutManager;
  /**
   * Layout manager state captured in onPause and applied again when the grid is next built. It is
   * held in memory, not in the saved Bundle.
   */
  private Parcelable recyclerViewState;
  private Activity activity;

  public PurchaseFragment() {}

  public PurchaseFragment(Book book) {
    this.book = book;
    this.dataList = buildAffilicateLinks(book.getName(), book.getAffiliateLinks());
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    viewModel = ViewModelProviders.of(this).get(PurchaseViewModel.class);
    root = inflater.inflate(R.layout.fragment_purchase, container, false);
    // Called here so a book saved in the Bundle replaces the field before the views are built.
    // activity is read next, before init, because the span count and the adapter both need it.
    onViewStateRestored(savedInstanceState);
    activity = getActivity();
    init(root);
    return root;
  }

  private void init(View root) {
    layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
    txtNoData = root.findViewById(R.id.txtNoData);
    initDataList(root);
    showResult(true);
  }

  /**
   * isNoData decides whether txtNoData is touched. The only call passes true, so an empty or null
   * list hides the results and shows the message.
   */
  private void showResult(boolean isNoData) {
    if(CollectionUtils.isEmpty(dataList)) {
      layoutSearchResult.setVisibility(View.GONE);
      if(isNoData) {
        txtNoData.setVisibility(View.VISIBLE);
      }
    } else {
      // update list
      recyclerViewAdapter.setDataList(dataList);
      // Clearing the recycled view pool keeps old item views from being reused for the new list
      // before notifyDataSetChanged redraws every item.
      recyclerView.getRecycledViewPool().clear();
      recyclerViewAdapter.notifyDataSetChanged();
      layoutSearchResult.setVisibility(View.VISIBLE);
      if(isNoData) {
        txtNoData.setVisibility(View.GONE);
      }
    }
  }

  private void initDataList(View root) {
    recyclerView = root.findViewById(R.id.recyclerView);
    int spanCount = UIUtils.calcSpanCountPurchase(activity);
    RecyclerView.LayoutManager gridLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerViewAdapter = new PurchaseItemAdapter(activity, dataList);
    recyclerView.setAdapter(recyclerViewAdapter);

    // restore scroll position
    this.recyclerViewLayoutManager = recyclerView.getLayoutManager();
    // Any exception while restoring is logged, and the grid keeps its default position.
    try {
      Parcelable state = this.recyclerViewState;
      if (state != null) {
        this.recyclerViewLayoutManager.onRestoreInstanceState(state);
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      // save scroll position
      if (recyclerViewLayoutManager != null) {
        this.recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private List<AffilicateLink> buildAffilicateLinks(String bookName, List<AffilicateLink> affiliateLinks) {
    try {
      // The given list comes back unchanged when it has links. It also comes back unchanged, even
      // if null or empty, when ConfigCacheService.isFilterCopyright is true for this app version.
      if(!CollectionUtils.isEmpty(affiliateLinks) || ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        return affiliateLinks;
      } else {
        // no links from the book: fall back to a shop search by book name
        PercentEscaper escaper = new PercentEscaper("-._~!$\'()*,;@:+/?", false);
        // Percent-encodes the name as UTF-8, keeping the listed characters as they are and writing
        // a space as %20, not +. Example: "Harry Potter" becomes "Harry%20Potter".
        String keyword = escaper.escape(bookName);
        // The configured shop id goes into utm_source without escaping.
        String affiliateValue = (String)ConfigCacheService.getSettingValue("SETTING_AFFILIATE_SHOP_ID");
        AffilicateLink shopeConfigInSystem = new AffilicateLink();
        shopeConfigInSystem.setProvider(AffiliateProvider.shopee.name());
        shopeConfigInSystem.setUrl("https://shopee.vn/search?keyword=" + keyword + "&utm_campaign=-&utm_content=-&utm_medium=affiliates&utm_source=" + affiliateValue + "&utm_term=-");
        affiliateLinks = new LinkedList<>();
        affiliateLinks.add(shopeConfigInSystem);
      }
    } catch (Exception e) {
      // On any exception, such as a null book name reaching escape, the input list is returned as
      // it was.
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
    return affiliateLinks;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the book is saved; the scroll position and the link list are not.
    ViewStateUtils.saveBook(outState, this.book);
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    Optional<Book> b = ViewStateUtils.restoreBook(savedInstanceState);
    if(b.isPresent()) {
      book = b.get();
    }
  }
}
