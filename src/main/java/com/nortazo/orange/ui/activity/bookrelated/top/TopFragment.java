/*
 * Shows a grid of books related to a book type, category, language or other id, ordered by a
 * most-star search, and pages through the results. On resume it loads the first page from a
 * one-day cache or the search service, scrolling to the bottom appends the next page, swipe
 * refresh puts fresh first-page books on top, and applying the category filter clears everything
 * and reloads. Searches run on background threads and post results to the main thread through
 * runOnUiThread or Handlers. Those threads and the UI share dataList, listSize, page, lastDocument
 * and isLoadingMore. Event-bus events, received only between onStart and onStop, drive the
 * move-to-top button and open the filter dialog.
 */
package com.nortazo.orange.ui.activity.bookrelated.top;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Lang;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.SearchMode;
import com.nortazo.orange.model.categoryfilter.CategoryFilterType;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.model.event.OnShowCategoryTypeFilterEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookrelated.BookRelatedExt;
import com.nortazo.orange.ui.activity.bookrelated.CategoryFilterDialog;
import com.nortazo.orange.ui.activity.bookrelated.CategoryFilterDismissListener;
import com.nortazo.orange.ui.common.BaseBookFragment;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each instance serves one tab: tabPosition decides which filter events it answers, and
 * categoryFilterType decides which saved filter selections its searches use.
 */
public class TopFragment extends BaseBookFragment implements SwipeRefreshLayout.OnRefreshListener, CategoryFilterDismissListener {

	private Activity activity;
	private Fragment fragment;
	private View root;

	private FloatingActionButton btnMoveToTop;
	private LinearLayout layoutSearchResult;
	private ProgressBar progressSearchResult;
	private TextView txtNoData;
	private ProgressBar progressLoadMore;
	private AlertDialog progressDialog;

	/**
	 * Load-more increments this before each request, so the first scroll at the end asks for page
	 * 2; fetchDataList puts it back to 1.
	 */
	private int page = 1;
	/**
	 * Set on the main thread when a load-more starts and cleared by loadMoreHandler once the
	 * worker ends, whether or not the search succeeded.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Search cursor, moved on only when a page returns rows; onRefresh ignores it and passes null.
	 */
	private DocumentSnapshot lastDocument = null;

	/**
	 * The adapter gets this same list, which holds Book(0) filler entries mixed in with real
	 * books.
	 */
	private List<Book> dataList = new ArrayList<>();
	/**
	 * Grows by 4 when a filler and a book are appended together while dataList grows by 2, so it
	 * can exceed dataList.size(); it is reset together with dataList.
	 */
	private int listSize = 0;
	private SwipeRefreshLayout swipeLayout;
	private RecyclerView recyclerView;
	private TopViewModel viewModel;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	private FavouriteAdapter recyclerViewAdapter;

	/**
	 * Saved in onPause and applied in initDataList when the view is built again, so the scroll
	 * position survives.
	 */
	private Parcelable recyclerViewState;
	private Gson gson = new Gson();

	// these attributes to init the page, set by constructor
	private RelatedTypeEnum relatedType;
	/**
	 * BOOK_TYPE and the default branch use only the first id, CATEGORY sends the whole list, the
	 * language types ignore it, and the cache key joins all of them.
	 */
	private List<String> relatedIds;
	private int tabPosition;
	/**
	 * Key into CategoryFilterDialog.selectedDataListByType, worked out once in the constructor
	 * from relatedType and relatedIds.
	 */
	private CategoryFilterType categoryFilterType;

	/**
	 * Leaves relatedType, relatedIds and categoryFilterType null; only the three-argument
	 * constructor sets them.
	 */
	public TopFragment() {
	}

	public TopFragment(RelatedTypeEnum relatedType, List<String> relatedIds, int tabPosition) {
		this.relatedType = relatedType;
		this.relatedIds = relatedIds;
		this.tabPosition = tabPosition;
		this.categoryFilterType = BookRelatedExt.calcType(relatedType, relatedIds);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(TopViewModel.class);
		root = inflater.inflate(R.layout.fragment_book_related_top, container, false);
		activity = getActivity();
		// Kept so the filter event handler can pass this fragment to CategoryFilterDialog from
		// inside its own code.
		this.fragment = this;
		init(root);
		return root;
	}

	/**
	 * initDataList must come before showResult, which uses the adapter and recycler; dataList
	 * outlives the view, so showResult(false) re-binds books already loaded when the view is
	 * rebuilt.
	 */
	private void init(View root) {
		btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		txtNoData = root.findViewById(R.id.txtNoData);
		progressLoadMore = root.findViewById(R.id.progressLoadMore);

		swipeLayout = root.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);

		initDataList(root);
		showResult(false);
		checkMoveToTopBtn();
	}

	/**
	 * With an empty list the result layout is hidden, and only a true argument shows the no-data
	 * text; with false that text keeps whatever state it had.
	 */
	private void showResult(boolean isDisplayNoData) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (isDisplayNoData) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// Empties the pool of spare item views, so every row is built fresh for the new data.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();

			layoutSearchResult.setVisibility(View.VISIBLE);

			if (isDisplayNoData) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		/*
		 * A RecyclerView.LayoutManager implementation which provides similar
		 * functionality to GridView.
		 */
		int numOfItems = UIUtils.calcNumOfItemsFavourite(activity);
		GridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, numOfItems);
		recyclerView.setLayoutManager(mLayoutManager);
		// Span width comes from each item's view type; any exception, such as a position past the
		// end of dataList, falls back to a width of 1.
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				try {

					return FavouriteAdapter.getItemSpanSize(dataList.get(position).getViewType());
				} catch (Exception e) {

				}
				return 1;
			}
		});

		recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_1_3);
		recyclerView.setAdapter(recyclerViewAdapter);

		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		// Created on the main thread during onCreateView, so handleMessage runs there and may
		// touch views.
		final Handler loadMoreHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				isLoadingMore = false;
			}

		};

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Fires on every scroll state change while the list cannot move further down;
				// isLoadingMore lets only one request run at a time.
				if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
					isLoadingMore = true;
					// To show loading progressbar
					progressLoadMore.setVisibility(View.VISIBLE);

					new Thread() {
						@Override
						public void run() {
							try {

								// Ids picked in the filter dialog for this tab's filter type, or
								// an empty list if none were picked.
								List<String> selectedCategoryIds = CategoryFilterDialog.selectedDataListByType.getOrDefault(categoryFilterType, new ArrayList<>()).stream().map(cat -> cat.getId()).collect(Collectors.toList());

								INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

								Page<Book> nextPage = null;
								// CATEGORY sends relatedIds as the categories and ignores the
								// dialog picks; the language branches pass a language code with
								// SearchMode.ALMOST; BOOK_TYPE and the default branch pass the
								// first related id in different argument positions.
								if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
									// The pre-increment changes the shared page before the call,
									// so a failed request still moves page forward.
									nextPage = service.searchBookMostStar(null, null,selectedCategoryIds ,relatedIds.get(0), ++page, getPageSize(), lastDocument);

								} else if (relatedType == RelatedTypeEnum.CATEGORY) {
									nextPage = service.searchBookMostStar(null, null,relatedIds, ++page, getPageSize(), lastDocument);

								} else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
									nextPage = service.searchBookMostStar(null, null, selectedCategoryIds, null, Lang.en.name(), ++page, getPageSize(), lastDocument, SearchMode.ALMOST);

								} else if (relatedType == RelatedTypeEnum.BILINGUAL_LANGUAGE) {
									nextPage = service.searchBookMostStar(null, null, selectedCategoryIds, null, Lang.en_vi.name(), ++page, getPageSize(), lastDocument, SearchMode.ALMOST);

								} else {
									nextPage = service.searchBookMostStar(null,  relatedIds.get(0),selectedCategoryIds, ++page, getPageSize(), lastDocument);
								}
								final List<Book> rows = nextPage.getRows();
								// After an empty page the cursor stays put, so the next scroll at
								// the end asks from the same point again.
								if (nextPage.getRows().size() > 0) {
									lastDocument = nextPage.getLast();
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										addDataItem(rows, false);
										recyclerViewAdapter.notifyDataSetChanged();
										showResult(false);
									}
								});
							} catch (Exception e) {
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							} finally {
								// Runs after runOnUiThread has queued the list update on the main
								// looper, so the update is handled before isLoadingMore clears,
								// and the flag clears even when the search threw.
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					}.start();
				}

				// Posted on every scroll state change, not only at the end; the subscriber below
				// shows or hides the move-to-top button from it.
				EventBusUtils.post(new OnScrollAtEndEvent());
			}
		});

		try {
			if (recyclerViewState != null) {

				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}

	}

	/**
	 * Only sets the click handler: it scrolls to the first item and hides the button after 2000
	 * ms; otherwise the scroll event decides whether the button shows.
	 */
	private void checkMoveToTopBtn() {
		btnMoveToTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					recyclerView.scrollToPosition(0);

					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {

								btnMoveToTop.setVisibility(View.GONE);
							} catch (Exception e) {
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}, 2000);

				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);

				}
			}
		});
	}

	/**
	 * Returns null when no network is active, which fetchDataList treats as offline.
	 */
	private NetworkInfo getNetwork(Activity act) {
		ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (recyclerViewLayoutManager != null) {
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, but fetchDataList returns at once if books are already loaded,
		// so coming back does not reload.
		fetchDataList();
	}

	private void fetchDataList() {
		if (!CollectionUtils.isEmpty(dataList)) {
			return;
		}

		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				try {
					if (getNetwork(getActivity()) == null) {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");

							}
						});

						return;
					}

					// Start again from page 1, so the next load-more asks for page 2.
					page = 1;
					// Category ids selected in the filter dialog
					List<String> selectedCategoryIds = CategoryFilterDialog.selectedDataListByType.getOrDefault(categoryFilterType, new ArrayList<>()).stream().map(cat -> cat.getId()).collect(Collectors.toList());

					INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

					// For example, CATEGORY with ids ["a", "b"] and no filter picks gives
					// "LAST_DATA_RELATED_TOP_CATEGORY_a:b_CATS_", so each filter choice is cached
					// separately.
					String cacheKey = "LAST_DATA_RELATED_TOP_" + relatedType.name() + "_" + StringUtils.join(relatedIds, ":") + "_CATS_" + StringUtils.join(selectedCategoryIds, ":");
					Page<Book> listOfItems = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<Book>>() {
					});
					// A null result is treated as a cache miss, and the search is run live and its
					// rows saved under the same key.
					if (listOfItems == null) {
						if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
							listOfItems = service.searchBookMostStar(null, null,selectedCategoryIds ,relatedIds.get(0), page, getPageSize(), lastDocument);

						} else if (relatedType == RelatedTypeEnum.CATEGORY) {
							listOfItems = service.searchBookMostStar(null, null, relatedIds, page, getPageSize(), lastDocument);

						} else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
							listOfItems = service.searchBookMostStar(null, null, selectedCategoryIds, null, Lang.en.name(), page, getPageSize(), lastDocument, SearchMode.ALMOST);

						} else if (relatedType == RelatedTypeEnum.BILINGUAL_LANGUAGE) {
							listOfItems = service.searchBookMostStar(null, null, selectedCategoryIds, null, Lang.en_vi.name(), page, getPageSize(), lastDocument, SearchMode.ALMOST);

						} else {
							listOfItems = service.searchBookMostStar(null,  relatedIds.get(0),selectedCategoryIds, page, getPageSize(), lastDocument);
						}

						if (listOfItems.getRows().size() > 0) {
							lastDocument = listOfItems.getLast();
						}
						BookCacheService.getInstance().saveCacheData(activity, cacheKey, listOfItems.getRows());
					}
					final List<Book> rows = listOfItems.getRows();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addDataItem(rows, false);
							recyclerViewAdapter.notifyDataSetChanged();
							// The only caller that passes true, so the no-data text appears only
							// after a first load that found nothing.
							showResult(true);
							progressSearchResult.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				} finally {
					// Also runs after the offline early return, so the progress views close on
					// every path.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		}.start();
	}

	/**
	 * Always asks for page 1 with a null cursor, separate from page and lastDocument, and places
	 * any books not already shown at the top.
	 */
	@Override
	public void onRefresh() {
		// Built on the main thread, where SwipeRefreshLayout calls onRefresh, so the list and
		// views can be changed in handleMessage.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					// what is 0 only when rows came back; 1 means empty or failed, and the finally
					// block stops the refresh spinner either way.
					if (msg.what == 0) {
						List<Book> listOfItems = (List<Book>) msg.obj;

						// Walks backwards because each book goes to index 0: rows [A, B, C] insert
						// C, then B, then A, leaving A, B, C at the top in search order.
						for (int i = listOfItems.size() - 1; i >= 0; i--) {
							addDataItem(listOfItems.get(i), true);
						}
						recyclerViewAdapter.notifyDataSetChanged();
						showResult(false);
					}
				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				} finally {
					swipeLayout.setRefreshing(false);
				}
			}

		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<String> selectedCategoryIds = CategoryFilterDialog.selectedDataListByType.getOrDefault(categoryFilterType, new ArrayList<>()).stream().map(cat -> cat.getId()).collect(Collectors.toList());

					INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

					Page<Book> listOfItems = null;
					if (relatedType == RelatedTypeEnum.BOOK_TYPE) {
						listOfItems = service.searchBookMostStar(null, null, selectedCategoryIds, relatedIds.get(0), 1, 
								getPageSize(), null);

					} else if (relatedType == RelatedTypeEnum.CATEGORY) {
						listOfItems = service.searchBookMostStar(null,null, relatedIds, 1, getPageSize(), null);

					} else if (relatedType == RelatedTypeEnum.FOREIGN_LANGUAGE) {
						listOfItems = service.searchBookMostStar(null, null, selectedCategoryIds, null, Lang.en.name(), 1, getPageSize(), null, SearchMode.ALMOST);

					} else if (relatedType == RelatedTypeEnum.BILINGUAL_LANGUAGE) {
						listOfItems = service.searchBookMostStar(null, null, selectedCategoryIds, null, Lang.en_vi.name(), 1, getPageSize(), null, SearchMode.ALMOST);

					} else {
						listOfItems = service.searchBookMostStar(null,  relatedIds.get(0),selectedCategoryIds, 1, getPageSize(), null);
					}

					Message message = new Message();
					// Only 0 makes the handler add rows; 1 just ends the refresh.
					message.what = (listOfItems.getRows().size() > 0) ? 0 : 1;
					message.obj = listOfItems.getRows();
					handler.sendMessage(message);

				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
					handler.sendEmptyMessage(1);
				}
			}
		});

		thread.start();
	}

	/**
	 * Skips a book already in dataList by equals, so refresh and load-more never show the same
	 * book twice.
	 */
	private void addDataItem(Book newItem, boolean isAddTop) {
		// make sure dataList is init before
		if (dataList == null) {
			return;
		}
		if (dataList.contains(newItem)) {
			return;
		}
		// check conditions for adding
		if (isAddTop) {
			dataList.add(0, newItem);
			listSize++;
		} else {
			// listSize counts grid slots, not list entries; the slot type decides whether a
			// placeholder goes before the book.
			int curItemType = FavouriteAdapter.calcItemType(listSize);
			Book item = new Book(0);
			// Only slot type 1 takes the book alone.
			if (1 == curItemType) {

				dataList.add(newItem);
				listSize++;
			} else {
				// A Book(0) entry fills this slot and counts as three slots; the book follows it.
				dataList.add(item);
				dataList.add(newItem);
				listSize += 4;
			}

		}
	}

	/**
	 * With isAddTop each book goes to index 0, so the batch ends up in reverse order; onRefresh
	 * calls the single-book version backwards for that reason.
	 */
	private void addDataItem(List<Book> books, boolean isAddTop) {
		for (Book book : books) {
			addDataItem(book, isAddTop);
		}
	}

	/**
	 * Called from worker threads, so the visibility change is posted to the main thread.
	 */
	private void hideProgressBar(ProgressBar progressSearchResult) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressSearchResult.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * 25 on tablets and 15 otherwise; the fallback covers getResources throwing when the fragment
	 * is not attached to an activity.
	 */
	private int getPageSize() {
		try {
			if (getResources().getBoolean(R.bool.isTablet)) {
				return Const.PAGE_SIZE_25;
			} else {
				return Const.PAGE_SIZE_15;
			}
		} catch (Exception e) {

			return Const.PAGE_SIZE_15;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop, so both subscribers receive events only while the
		// fragment is started.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	// ******************************************* Event Listener
	// *******************************************
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnScrollAtEndEvent event) {
		try {
			// Cannot scroll up means the list is at its top, so the button has nowhere to go.
			if (!recyclerView.canScrollVertically(-1)) {
				btnMoveToTop.setVisibility(View.GONE);

			} else {
				btnMoveToTop.setVisibility(View.VISIBLE);

			}
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnShowCategoryTypeFilterEvent event) {
		try {
			// Every started tab receives this event; only the tab whose position matches opens the
			// dialog, and a copy that the pager doesn't show (restored after a rotation) opens none.
			if (event.getTabPosition() == tabPosition && isVisible()) {
				// The dialog gets the filter type carried by the event, not this fragment's
				// categoryFilterType.
				CategoryFilterDialog dialog = new CategoryFilterDialog(activity, fragment, event.getCategoryFilterType());
				// Back and outside taps can't close the dialog; only its own controls can.
				dialog.setCancelable(false);
				dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "categoryFilterDialog");

			}
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}

	}

	@Override
	public void onFilterApply() {
		clearAndRefetch();

	}

	/**
	 * Empties the list so the empty-list guard in fetchDataList lets the reload run; fetchDataList
	 * then sets page back to 1, and the new filter picks give a different cache key.
	 */
	private void clearAndRefetch() {
		try {
			page = 0;
			lastDocument = null;
			dataList.clear();
			listSize = 0;

			// Notifies the adapter before showResult so the grid drops the old rows; with the list
			// empty, showResult hides the result layout until the reload fills it.
			recyclerViewAdapter.notifyDataSetChanged();
			showResult(false);
			fetchDataList();
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
