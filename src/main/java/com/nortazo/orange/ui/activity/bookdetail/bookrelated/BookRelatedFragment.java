/*
 * Lists books that share the given book's categories in a grid, using a Firebase-backed search in
 * either newest or most-starred order. onResume picks the order when the list is empty, and
 * fetchDataList then loads the first page on a background thread, from a cache keyed by order and
 * category ids or else from the service. Reaching the bottom of the list loads later pages through
 * the page counter and the lastDocument cursor. Swipe-to-refresh fetches page 1 again and puts new
 * rows on top. All paths add rows through addDataItem, which skips duplicates, and change views
 * only on the UI thread.
 */
package com.nortazo.orange.ui.activity.bookdetail.bookrelated;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.ListItemSizeTypeEnum;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.listview.FavouriteAdapter;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.UIUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class BookRelatedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private SwipeRefreshLayout swipeLayout;
	private BookRelatedViewModel viewModel;
	private View root;
	private LinearLayout layoutSearchResult;
	private ProgressBar progressSearchResult;
	private ProgressBar progressLoadMore;
	private TextView txtNoData;
	/**
	 * This is a 1-based page counter. fetchDataList resets it to 1, and each scroll load
	 * increments it before its request. Refresh neither reads nor changes it.
	 */
	private int page = 1;

	private RecyclerView recyclerView;
	private FavouriteAdapter recyclerViewAdapter;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	/**
	 * Cursor taken from the last non-empty result and passed to the service so the next page
	 * continues after it.
	 */
	private DocumentSnapshot lastDocument = null;
	private AlertDialog progressDialog;
	private Activity activity;
	/**
	 * The adapter receives this same list, which is mutated only inside UI-thread runnables or
	 * handlers.
	 */
	private List<Book> dataList = new ArrayList<Book>();
	/**
	 * Saved in onPause and applied in initDataList when the view is recreated, so the scroll
	 * position survives.
	 */
	private Parcelable recyclerViewState;
	/**
	 * Static, so every instance shares it, and resuming any instance with no rows yet picks the
	 * order for all of them.
	 */
	private static AtomicBoolean isLoadNewest = new AtomicBoolean(true);
	/**
	 * compareAndSet on this lets only one scroll-load thread run at a time; the thread's finally
	 * block clears it.
	 */
	private final AtomicBoolean isLoadingMore = new AtomicBoolean(false);
	private Gson gson = new Gson();
	private Book book;
	
	public BookRelatedFragment() {
	}
	
	public BookRelatedFragment(Book book) {
		this.book = book;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		viewModel = ViewModelProviders.of(this).get(BookRelatedViewModel.class);

		root = inflater.inflate(R.layout.fragment_book_related, container, false);
		// Called here so the saved book is restored before init or any fetch reads
		// book.getAllCategoryIds(). The framework still makes its own call later.
		onViewStateRestored(savedInstanceState);
        // initDataList needs the activity for the span count and the adapter, so it must be set
        // before init.
        activity = getActivity();
		init(root);
		return root;
	}

	private void init(View root) {
		layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		progressSearchResult = root.findViewById(R.id.progressSearchResult);
		txtNoData = root.findViewById(R.id.txtNoData);
		progressLoadMore = root.findViewById(R.id.progressLoadMore);
		
		swipeLayout = root.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);

		initDataList(root);
		// While the list is empty, this hides the result layout and leaves the no-data text
		// untouched.
		showResult(false);
	}

	/**
	 * With an empty list it hides the results, and shows the no-data text only when isShowNoData
	 * is true. Otherwise it hands the list to the adapter and redraws.
	 */
	private void showResult(boolean isShowNoData) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if(isShowNoData)
				txtNoData.setVisibility(View.VISIBLE);
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// Clearing the pool drops cached item views, so every row is rebuilt rather than
			// reused.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();

			layoutSearchResult.setVisibility(View.VISIBLE);
			if(isShowNoData)
				txtNoData.setVisibility(View.GONE);
		}
	}

	private void initDataList(View root) {
		recyclerView = root.findViewById(R.id.recyclerView);
		int spanCount = UIUtils.calcNumOfItemsFavourite(activity);
		NoCrashGridLayoutManager recyclerViewLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
		recyclerView.setLayoutManager(recyclerViewLayoutManager);
		recyclerViewAdapter = new FavouriteAdapter(activity, dataList, ListItemSizeTypeEnum.SCREEN_2_7_10);
		recyclerView.setAdapter(recyclerViewAdapter);
		this.recyclerViewLayoutManager = recyclerView.getLayoutManager();
		
		// This Handler has no explicit looper, so it binds to the thread creating it, the UI
		// thread here. That lets the load thread hide the spinner safely.
		Handler loadMoreHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
			}
		};
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// canScrollVertically(1) false means the list is at its bottom. A scroll-state
				// change there starts a load thread unless one is already running.
				if (!recyclerView.canScrollVertically(1) && isLoadingMore.compareAndSet(false, true)) {
					progressLoadMore.setVisibility(View.VISIBLE);

					new Thread() {
						public void run() {
							try {
								INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
								Page<Book> result = new Page<Book>(0, getPageSize());
								
								if(isLoadNewest.get()) {
									// The pre-increment means the first scroll load after the
									// initial fetch asks for page 2. The counter advances even if
									// the request fails or comes back empty.
									result = service.searchBookNewest(null, null, book.getAllCategoryIds(), ++page, getPageSize(), lastDocument);
								} else
									result = service.searchBookMostStar(null, null, book.getAllCategoryIds(), ++page, getPageSize(), lastDocument);
								final List<Book> rows = result.getRows();
								
								// The cursor moves only on a non-empty page, so an empty page
								// leaves it at the last row received.
								if(result.getRows().size() > 0)
									lastDocument = result.getLast();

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
								// Runs on success and on failure, hiding the spinner and freeing
								// the guard so the next bottom scroll can try again.
								loadMoreHandler.sendEmptyMessage(0);
								isLoadingMore.set(false);
							}
						}
					}.start();

				}
			}
		});

		// recyclerViewState is null on first creation, so a position is restored only for a
		// recreated view.
		try {
			if (recyclerViewState != null)
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns null when there is no active network, which fetchDataList treats as offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connManager.getActiveNetworkInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (recyclerViewLayoutManager != null)
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new order is picked on a resume while dataList is empty. It shapes the first fetch
		// and the scroll loads that follow it.
		if (CollectionUtils.isEmpty(dataList))
			isLoadNewest.set((new Random().nextBoolean()));
		// fetchDataList returns at once if rows exist, so resuming with data does not reload.
		fetchDataList();
	}

	private void fetchDataList() {
		if (!CollectionUtils.isEmpty(dataList))
			return;
		
		progressDialog = new SpotsDialog(activity, R.style.Custom);
		progressSearchResult.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				try {
					NetworkInfo networkInfo = getNetwork(getActivity());
					// With no network, the no-internet dialog is shown on the UI thread, and the
					// finally block still hides the progress bar.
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
						Page<Book> result = new Page<Book>(0, getPageSize());
						
						// For example, newest order with category ids 3 and 7 gives the key
						// "LAST_DATA_RELATED_BOOK_DETAIL_NEWEST_3:7". Each order and category set
						// therefore gets its own cache entry.
						String cacheKey = isLoadNewest.get() ? 
								"LAST_DATA_RELATED_BOOK_DETAIL_NEWEST_" + StringUtils.join(book.getAllCategoryIds(), ":") : 
									"LAST_DATA_RELATED_BOOK_DETAIL_MOST_STAR_" + StringUtils.join(book.getAllCategoryIds(), ":");
						// A null return is treated as a miss and sends the request to the service.
						// On a hit, lastDocument stays as it was, so the next scroll load asks for
						// page 2 with that same cursor.
						result = BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const.ONE_DAY, new TypeToken<List<Book>>() {});
						
						if(result == null) {
							INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
							if(isLoadNewest.get()) {
								result = service.searchBookNewest(null, null, book.getAllCategoryIds(), page, getPageSize(), lastDocument);
								
								if(result.getRows().size() > 0)
									lastDocument = result.getLast();
								// The rows are cached even when the page is empty.
								BookCacheService.getInstance().saveCacheData(activity, cacheKey, result.getRows());
							} else {
								result = service.searchBookMostStar(null, null, book.getAllCategoryIds(), page, getPageSize(), lastDocument);
								
								if(result.getRows().size() > 0)
									lastDocument = result.getLast();
								BookCacheService.getInstance().saveCacheData(activity, cacheKey, result.getRows());
							}
						}
						final List<Book> rows = result.getRows();
						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addDataItem(rows, false);
								recyclerViewAdapter.notifyDataSetChanged();
								// true here makes an empty first result show the no-data text.
								showResult(true);
								progressSearchResult.setVisibility(View.GONE);
							}
						});
					}
				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				} finally {
					// The finally block runs on this background thread, so hideProgressBar posts
					// the visibility change to the UI thread.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// Created on the UI thread. what 0 carries a non-empty list; what 1 means an empty result
		// or a failure. Either way the refresh spinner stops in finally.
		Handler fetchNewsDone = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 0) {
						List<Book> result = (List<Book>) msg.obj;
						// Inserting at index 0 while walking backwards keeps the service order.
						// Rows [A,B,C] are inserted C, then B, then A, which leaves A,B,C at the
						// top.
						for(int i = (result.size()-1); i>=0; i--) //make content in order
							addDataItem(result.get(i), true);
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

		new Thread(new Runnable() {
			public void run() {
				try {
					INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
					Page<Book> result = new Page<Book>(0, getPageSize());
					if(isLoadNewest.get())
						result = service.searchBookNewest(null, null, book.getAllCategoryIds(), 1, getPageSize(), null);
					else
						result = service.searchBookMostStar(null, null, book.getAllCategoryIds(), 1, getPageSize(), null);
					
					Message msg = new Message();
					// An empty result is sent as what 1, so the handler skips the list update.
					msg.what = result.getRows().size() > 0 ? 0 : 1;
					msg.obj = result.getRows();
					fetchNewsDone.sendMessage(msg);
				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * contains() relies on Book.equals, so rows already shown from a refresh or an overlapping
	 * page are not added twice.
	 */
	private void addDataItem(Book item, boolean atFirst) {
		if(dataList == null)
			return;
		
		if(dataList.contains(item))
			return;
		
		if (atFirst)
			dataList.add(0, item);
		else
			dataList.add(item);
	}

	private void addDataItem(List<Book> result, boolean atFirst) {
		for (Book item : result)
			addDataItem(item, atFirst);
	}

	/**
	 * The change is posted to the UI thread. Any exception, such as a null activity, is swallowed.
	 */
	private void hideProgressBar(ProgressBar progressSearchResult) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressSearchResult.setVisibility(View.GONE);
				}
			});
		} catch (Exception ignore) {
		}
	}

	/**
	 * Tablets, as flagged by the R.bool.isTablet resource, get PAGE_SIZE_20 and others get
	 * PAGE_SIZE_15. The fallback also covers getResources() throwing once the fragment is
	 * detached.
	 */
	private int getPageSize() {
		try {
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);

			if(isTablet)
				return Const.PAGE_SIZE_20;
			else
				return Const.PAGE_SIZE_15;
		} catch (Exception e) {
			return Const.PAGE_SIZE_15;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the book so onViewStateRestored can bring it back after the fragment is
		// recreated.
		ViewStateUtils.saveBook(outState, book);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        
        // An empty Optional keeps whatever book the constructor gave.
        Optional<Book> optionalBook = ViewStateUtils.restoreBook(savedInstanceState);
        if(optionalBook.isPresent())
        	book = optionalBook.get();
    }
}
