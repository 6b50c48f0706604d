/*
 * Shows category search results in a paged grid and, when no search is active, a wrapped list of
 * top keywords. A SearchEvent for this tab drives fetchDataList, which resets paging and loads the
 * first page on a background thread; scrolling to the bottom loads further pages, each continuing
 * from the cursor of the previous one. The result and keyword lists, the page counter, the keyword
 * and the mode are static, so they outlive the view and are shared by every instance, which lets
 * onResume rebuild the views and redraw without fetching again. init and initTopKeyword must bind
 * the views before any fetch or showResult touches them.
 */
package com.nortazo.orange.ui.search.category;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.KeywordTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.model.event.OnClearSearchKeywordEvent;
import com.nortazo.orange.model.event.OnSaveSearchKeywordEvent;
import com.nortazo.orange.model.event.SearchEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.RealtimeKeywordServiceFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.search.book.listview.TopKeywordAdapter;
import com.nortazo.orange.ui.search.category.listview.CategoryDynamicAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.TooltipUtils;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchCategoryFragment extends Fragment {

	private static SearchMode searchMode;

	private static TopKeywordAdapter topKeywordAdapter;
	private SearchCategoryViewModel viewModel;
	private static String keyword;
	/**
	 * Static, so the last call to the int constructor sets the tab number that every instance
	 * compares event tabs against.
	 */
	private static int assignTab;
	private LinearLayout layoutSearchResult;

	private LinearLayout layoutTopKeyword;
	private LinearLayout layoutTopKeywordParent;
	private RecyclerView recyclerView;
	private RecyclerView recyclerViewTopKeyword;
	private static CategoryDynamicAdapter categoryDynamicAdapter;
	/**
	 * 1-based page number, reset to 1 by each new search and pre-incremented before each
	 * load-more, so the first scroll load asks for page 2, the next for page 3.
	 */
	private static int page = 1;
	/**
	 * Cursor taken from the last non-empty page and passed to the next query; null makes the query
	 * start from the beginning.
	 */
	private DocumentSnapshot lastDocument = null;
	/**
	 * Guards against a second load-more starting while one is still running; it is cleared only
	 * through the handler below.
	 */
	private boolean isLoadingMore = false;

	private static int pageTopKeyword = 1;
	private DocumentSnapshot lastDocumentTopKeyword = null;

	/**
	 * Scroll position of the result grid, saved in onPause and restored when the grid is rebuilt.
	 */
	private static Parcelable dataListState;
	private TextView txtNoData;
	private ProgressBar progressSearchResult;
	private ProgressBar progressLoadMore;
	private Activity activity;
	private Gson gson = new Gson();
	private View root;

	/**
	 * Static, so loaded rows survive the fragment's view being rebuilt; while this list is
	 * non-empty the private fetchDataList does not query again.
	 */
	private static List<Category> dataList = new ArrayList<>();
	private static List<UserKeyword> dataListTopKeyword = new ArrayList<>();
	private static RecyclerView.LayoutManager dataRecyclerViewLayoutManager;

	public SearchCategoryFragment() {
	}

	public SearchCategoryFragment(int assignTab) {
		SearchCategoryFragment.assignTab = assignTab;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(SearchCategoryViewModel.class);
		root = inflater.inflate(R.layout.fragment_search_category, container, false);
		activity = getActivity();
		return root;
	}

	private void init(View root) {
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		txtNoData = root.findViewById(R.id.txtNoData);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		progressLoadMore = root.findViewById(R.id.progressLoadMore);
		initDataList(root);
		initHistoryHint(root);
	}

	public boolean hasData() {
		return !dataList.isEmpty();
	}

	/**
	 * showNoData is true after a fresh search, where an empty list shows the no-data text. With false,
	 * an empty list shows top keywords, but only when no keyword is set.
	 */
	private void showResult(boolean showNoData) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (showNoData) {
				txtNoData.setVisibility(View.VISIBLE);
				layoutTopKeywordParent.setVisibility(View.GONE);
			} else {
				// The top-keyword section shows only when no keyword is set; a blank or null
				// keyword counts as no search.
				layoutTopKeywordParent.setVisibility(inSearchMode() ? View.GONE : View.VISIBLE);
			}
		} else {
			// The recycled view pool is cleared before notifying, so no cached item view from the
			// previous data is reused.
			categoryDynamicAdapter.setDataList(dataList);
			recyclerView.getRecycledViewPool().clear();
			categoryDynamicAdapter.notifyDataSetChanged();
			layoutSearchResult.setVisibility(View.VISIBLE);
			if (showNoData)
				txtNoData.setVisibility(View.GONE);
			layoutTopKeywordParent.setVisibility(View.GONE);
		}
	}

	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		// One column on phones and two where the isTablet resource is true.
		int spanCount = 1;
		if (getResources().getBoolean(R.bool.isTablet))
			spanCount = 2;
		NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(activity, spanCount);
		recyclerView.setLayoutManager(layoutManager);
		categoryDynamicAdapter = new CategoryDynamicAdapter(activity, dataList);
		recyclerView.setAdapter(categoryDynamicAdapter);
		dataRecyclerViewLayoutManager = recyclerView.getLayoutManager();

		// Created on the main thread, so handleMessage runs there; its message is sent in the
		// finally step of every load-more, success or failure, and is queued after the result
		// runnable, so the flag clears only after the new rows are added.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				isLoadingMore = false;
			}
		};

		// init runs on every resume and every new search, so old listeners are removed first;
		// without this each rebuild would add one more listener and start one more load per
		// scroll.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// canScrollVertically(1) is false once the list cannot move further down. A
				// scroll-state change at the bottom starts another page load unless one is running.
				if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
					isLoadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);
					// Keyword and mode are copied before the thread starts so the result can be
					// checked against the search that is current when it returns.
					final String keywordAtStart = keyword;
					final SearchMode searchModeAtStart = searchMode;
					new Thread() {
						public void run() {
							try {
								final Page<Category> pageData = NewsSearchFactory
										.pickService(NewsProvider.TAMARIND_FIREBASE)
										.searchAllCategory(keywordAtStart, ++page, Const.PAGE_SIZE_40, lastDocument, searchModeAtStart);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A page of an earlier search is dropped.
										if (!StringUtils.equalsIgnoreCase(keywordAtStart, keyword) || searchModeAtStart != searchMode)
											return;
										if (pageData.getRows().size() > 0) {
											// An empty page leaves the cursor unchanged, so the
											// next scroll asks again from the same point.
											lastDocument = pageData.getLast();
										}
										addDataItem(pageData.getRows(), false);
										categoryDynamicAdapter.notifyDataSetChanged();
										showResult(false);
									}
								});
							} catch (Exception e) {
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							} finally {
								handler.sendEmptyMessage(0);
							}
						}
					}.start();

				}
			}
		});
		try {
			// Restores the scroll position saved in onPause, so returning to the tab keeps the
			// user's place in the grid.
			if (dataListState != null)
				dataRecyclerViewLayoutManager.onRestoreInstanceState(dataListState);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Precondition: keywordNew and searchModeNew are non-null, since keywordNew is dereferenced
	 * and searchModeNew.equals is called. Views are rebound first so the fetch below always draws
	 * into this fragment's current view.
	 */
	public void fetchDataList(String keywordNew, SearchMode searchModeNew) {
		initTopKeyword(root);
		init(root);
		page = 1;
		lastDocument = null;
		// Rows are kept only when the keyword (ignoring case) and the mode both match the previous
		// search; for example repeating "Art" after "art" in the same mode keeps the rows, and the
		// private fetch then returns without a query.
		if (!keywordNew.equalsIgnoreCase(keyword)
				|| !searchModeNew.equals(searchMode))
			dataList.clear();
		keyword = keywordNew;
		searchMode = searchModeNew;
		fetchDataList(searchModeNew);
	}

	/**
	 * The parameter shadows the static searchMode but holds the same value, because the public
	 * overload assigns the field just before calling this one.
	 */
	private void fetchDataList(final SearchMode searchMode) {
		if (!CollectionUtils.isEmpty(dataList)) {
			return;
		}
		layoutTopKeywordParent.setVisibility(View.GONE);
		layoutSearchResult.setVisibility(View.GONE);
		progressSearchResult.setVisibility(View.VISIBLE);
		txtNoData.setVisibility(View.GONE);

		// The first page is fetched off the main thread; every view change is posted back through
		// runOnUiThread.
		new Thread() {
			public void run() {
				try {
					// A null active network is treated as offline: an error dialog is shown and
					// the fetch returns, while the finally step still hides the spinner.
					if (getNetwork(getActivity()) == null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
						return;
					}

					// page is reset here as well, because a load-more still running could have
					// pre-incremented it after fetchDataList set it to 1.
					page = 1;
					final Page<Category> pageData = NewsSearchFactory
							.pickService(NewsProvider.TAMARIND_FIREBASE)
							.searchAllCategory(keyword, page, Const.PAGE_SIZE_40, lastDocument, searchMode);
					if (pageData.getRows().size() > 0) {
						lastDocument = pageData.getLast();
						// The keyword is posted for saving only when the search returned at least
						// one row, so searches with no results are not recorded.
						EventBusUtils.post(new OnSaveSearchKeywordEvent(keyword, KeywordTypeEnum.category));
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addDataItem(pageData.getRows(), false);
							categoryDynamicAdapter.notifyDataSetChanged();
							// showResult(true) makes an empty first page show the no-data text
							// instead of the top keywords.
							showResult(true);
							if (pageData.getRows().size() > 0) {
							}
						}
					});

				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				} finally {
					// The finally step hides the spinner whether the query succeeded, failed or
					// found no network; any exception from posting it is ignored.
					try {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutSearchResult.setVisibility(View.VISIBLE);
								progressSearchResult.setVisibility(View.GONE);
							}
						});
					} catch (Exception e) {
						// ignore exception
					}
				}
			}
		}.start();
	}

	private void initHistoryHint(View root) {
		try {
			final ImageView btnGuideTop = root.findViewById(R.id.btnGuideTop);
			btnGuideTop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tooltip text is looked up by resource name through LangUtils, using the
					// activity held in MainActivity.mainActivityInstance.
					TooltipUtils.show(activity, btnGuideTop, new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_search_history_hint"));
				}
			});
		} catch (Exception e) {
			// ignore exception
		}
	}

	/**
	 * Returns null when there is no active network, which the first-page fetch treats as offline.
	 */
	private NetworkInfo getNetwork(Activity context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	private void initTopKeyword(View root) {
		layoutTopKeyword = root.findViewById(R.id.layoutTopKeyword);
		layoutTopKeywordParent = root.findViewById(R.id.layoutTopKeywordParent);

		initDataListTopKeyword(root);
	}

	private void showResultTopKeyword() {
		if (CollectionUtils.isEmpty(dataListTopKeyword)) {
			layoutTopKeyword.setVisibility(View.GONE);
		} else {
			topKeywordAdapter.setDataList(dataListTopKeyword);
			recyclerViewTopKeyword.getRecycledViewPool().clear();
			topKeywordAdapter.notifyDataSetChanged();
			layoutTopKeyword.setVisibility(View.VISIBLE);
		}
	}

	private void initDataListTopKeyword(View root) {
		recyclerViewTopKeyword = root.findViewById(R.id.recyclerViewTopKeyword);
		FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
		layoutManager.setFlexWrap(FlexWrap.WRAP);
		recyclerViewTopKeyword.setLayoutManager(layoutManager);
		topKeywordAdapter = new TopKeywordAdapter(activity, dataListTopKeyword);
		recyclerViewTopKeyword.setAdapter(topKeywordAdapter);

		fetchDataListTopKeyword();
	}

	private void fetchDataListTopKeyword() {
		// The static keyword list is fetched only once while it stays non-empty, so resumes and
		// new searches reuse it.
		if (!CollectionUtils.isEmpty(dataListTopKeyword)) {
			return;
		}
		layoutTopKeyword.setVisibility(View.GONE);

		new Thread() {
			public void run() {
				try {
					pageTopKeyword = 1;
					// One cache entry for category keywords, named
					// LAST_DATA_TOP_KEYWORDS_category.
					final String cacheKey = "LAST_DATA_TOP_KEYWORDS_" + KeywordTypeEnum.category.name();
					// loadCacheData is given Const._1_HOUR, and a null result is treated as a
					// cache miss below.
					Page<UserKeyword> pageData = BookCacheService.getInstance()
							.loadCacheData(activity, cacheKey, Const._1_HOUR, new TypeToken<List<UserKeyword>>() {
							});

					// Cache miss: load from the realtime service and store the result
					if (pageData == null) {
						pageData = RealtimeKeywordServiceFactory
								.pickService()
								.searchMostStar(KeywordTypeEnum.category, Const.PAGE_SIZE_40);
						if (pageData.getRows().size() > 0) {
							lastDocumentTopKeyword = pageData.getLast();
						}
						// Only the rows are cached, so a later cache hit comes back as a page
						// built from that list.
						BookCacheService.getInstance().saveCacheData(activity, cacheKey, pageData.getRows());
					}
					final List<UserKeyword> keywordRows = pageData.getRows();

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addDataItemKeyword(keywordRows, false);
							topKeywordAdapter.notifyDataSetChanged();
							showResultTopKeyword();
						}
					});

				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				} finally {
					// This step is queued after the result runnable, so layoutTopKeyword ends
					// visible whether or not rows arrived; layoutTopKeywordParent, set by
					// showResult, still decides whether the section shows.
					try {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								layoutTopKeyword.setVisibility(View.VISIBLE);
							}
						});
					} catch (Exception e) {
						// ignore exception
					}
				}
			}
		}.start();
	}

	@Override
	public void onPause() {
		// The grid's scroll state goes into the static dataListState so it survives the view being
		// destroyed.
		super.onPause();
		try {
			if (dataRecyclerViewLayoutManager != null)
				dataListState = dataRecyclerViewLayoutManager.onSaveInstanceState();
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		// Views are rebound to the current root and redrawn from the static lists; only the top
		// keywords are fetched, and only if their list is empty.
		super.onResume();
		try {
			initTopKeyword(root);
			showResultTopKeyword();
			init(root);
			showResult(false);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Duplicates are skipped through Category.equals, so a row that comes back on two pages is
	 * listed once; each call in this fragment passes false, appending to the end.
	 */
	private void addDataItem(Category category, boolean isInsertFirst) {
		if (dataList == null)
			return;
		if (dataList.contains(category)) {
			return;
		}
		if (isInsertFirst)
			dataList.add(0, category);
		else
			dataList.add(category);
	}

	/**
	 * The parameter shadows the static list; each row goes through the single-item overload, which
	 * writes to the static list.
	 */
	private void addDataItem(List<Category> dataList, boolean isInsertFirst) {
		for (Category data : dataList) {
			addDataItem(data, isInsertFirst);
		}
	}

	/**
	 * Same rule as addDataItem: equal keywords are skipped through UserKeyword.equals and each
	 * call here appends.
	 */
	private void addDataItemKeyword(UserKeyword data, boolean isInsertFirst) {
		if (dataListTopKeyword == null)
			return;
		if (dataListTopKeyword.contains(data)) {
			return;
		}
		if (isInsertFirst)
			dataListTopKeyword.add(0, data);
		else
			dataListTopKeyword.add(data);
	}

	private void addDataItemKeyword(List<UserKeyword> topKeywordList, boolean isInsertFirst) {
		for (UserKeyword data : topKeywordList) {
			addDataItemKeyword(data, isInsertFirst);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(SearchEvent event) {
		try {
			// A search event for another tab is ignored, so only the fragment whose assigned tab
			// matches runs the search.
			if (event.getFromTab() == assignTab)
				fetchDataList(event.getKeyword(), event.getSearchMode());
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnClearSearchKeywordEvent event) {
		try {
			page = 1;
			lastDocument = null;
			keyword = null;
			dataList.clear();
			notifyDataSetChanged();
			if (event.getFromTab() == assignTab)
				showResult(false);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private boolean inSearchMode() {
		return StringUtils.isNotBlank(keyword);
	}

	/**
	 * Wrapped in a try block because the static adapter may not exist yet if a clear event arrives
	 * before any view was built.
	 */
	private void notifyDataSetChanged() {
		try {
			categoryDynamicAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

}
