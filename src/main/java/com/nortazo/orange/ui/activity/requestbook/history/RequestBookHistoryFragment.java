/*
 * Lists the current user's error reports in a one-column RecyclerView, loaded in pages from the
 * service picked for NewsProvider.TAMARIND_FIREBASE. onResume does the first load only while the
 * shared list is empty, trying a cache entry before the service. Scrolling to the bottom appends
 * the next page using the page counter and the lastDocument cursor. Swipe-to-refresh refetches
 * page 0 and puts unseen items at the top. Network work runs on plain threads, and results reach
 * the views through runOnUiThread or main-thread Handlers. The static list, scroll state and
 * cursor are shared by every instance; a logout event clears the list and the cursor.
 */
package com.nortazo.orange.ui.activity.requestbook.history;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortazo.orange.Const;
import com.nortazo.orange.R;
import com.nortazo.orange.model.ErrorReport;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnLogoutSuccessEvent;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.requestbook.history.listview.ErrorReportAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AppDialog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestBookHistoryFragment extends Fragment
	implements SwipeRefreshLayout.OnRefreshListener {

	private View root;
	private LinearLayout layoutSearchResult;
	private ProgressBar progressSearchResult;
	private RequestBookHistoryViewModel viewModel;
	/**
	 * These statics outlive the fragment's view and instance. A rebuilt view reuses the same list,
	 * scroll state and paging cursor.
	 */
	private static List<ErrorReport> dataList = new ArrayList<>();
	private ErrorReportAdapter recyclerViewAdapter;
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	/**
	 * Written in onPause and read back in initDataList, so a rebuilt view reopens at the same
	 * scroll position.
	 */
	private static Parcelable recyclerViewState;
	private ProgressBar progressLoadMore;
	private SwipeRefreshLayout swipeLayout;
	private AlertDialog progressDialog;
	private Activity activity;
	private FloatingActionButton btnMoveToTop;
	private TextView txtNoData;
	/**
	 * Paging cursor handed to searchErrorReport; null asks for results from the start. It is reset
	 * in fetchDataList and on logout.
	 */
	private static DocumentSnapshot lastDocument = null;
	/**
	 * Incremented before each load-more request, so after the first load at page 0 the next scroll
	 * asks for page 1. Unlike the cursor it is per instance.
	 */
	private int page = 0;
	/**
	 * Set on the main thread when a load-more thread starts and cleared by loadMoreHandler, so at
	 * most one such load runs at a time.
	 */
	private boolean isLoadingMore = false;
	private Gson gson = new Gson();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		this.viewModel = ViewModelProviders.of(this).get(RequestBookHistoryViewModel.class);
		this.root = inflater.inflate(R.layout.fragment_request_new_book_history, container, false);
		this.activity = getActivity();

		this.init(this.root);

		return this.root;
	}

	private void init(View root) {

		this.btnMoveToTop = root.findViewById(R.id.btnMoveToTop);
		this.layoutSearchResult = root.findViewById(R.id.layoutSearchResult);
		this.progressSearchResult = root.findViewById(R.id.progressSearchResult);
		this.txtNoData = root.findViewById(R.id.txtNoData);
		this.progressLoadMore = root.findViewById(R.id.progressLoadMore);
		this.swipeLayout = root.findViewById(R.id.swipeLayout);
		this.swipeLayout.setOnRefreshListener(this);

		this.initDataList(root);

		// Shows any rows the static list already holds, so a rebuilt view shows them at once;
		// false leaves txtNoData untouched.
		this.showResult(false);

		this.checkMoveToTopBtn();
	}

	/**
	 * With an empty list this hides the results, and shows txtNoData only when asked to. Otherwise
	 * it hands the list to the adapter, clears the recycled view pool so no old holders are
	 * reused, and redraws.
	 */
	private void showResult(boolean showNoDataText) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (showNoDataText) {
				txtNoData.setVisibility(View.VISIBLE);
			}
			return;
		}

		this.recyclerViewAdapter.setDataList(dataList);
		this.recyclerView.getRecycledViewPool().clear();
		this.recyclerViewAdapter.notifyDataSetChanged();

		layoutSearchResult.setVisibility(View.VISIBLE);

		if (showNoDataText) {
			txtNoData.setVisibility(View.GONE);
		}
	}

	private void initDataList(View root) {

		this.recyclerView = root.findViewById(R.id.recyclerView);

		int spanCount = 1;
		NoCrashGridLayoutManager mLayoutManager = new NoCrashGridLayoutManager(activity, spanCount);
		this.recyclerView.setLayoutManager(mLayoutManager);
		recyclerViewAdapter = new ErrorReportAdapter(activity, dataList);
		this.recyclerView.setAdapter(recyclerViewAdapter);
		this.recyclerViewLayoutManager = this.recyclerView.getLayoutManager();

		// Created in onCreateView on the main thread, so handleMessage runs there. The load
		// thread's finally block sends it a message, so the spinner and flag reset on success or
		// failure.
		final Handler loadMoreHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				progressLoadMore.setVisibility(View.GONE);
				isLoadingMore = false;
			}
		};

		RecyclerView.OnScrollListener recyclerOnScrollListener = new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Runs on every scroll-state change while the list cannot scroll further down.
				// A new load thread starts only when no load is already running.
				if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {

					isLoadingMore = true;
					progressLoadMore.setVisibility(View.VISIBLE);

					new Thread() {
						@Override
						public void run() {
							try {

								Page<ErrorReport> pageData = null;

								if (UserService.getInstance().getCurrentUser() == null) {
									pageData = new Page<>(0, Const.PAGE_SIZE_10);
									pageData.setRows(new ArrayList<>());
								} else {
									// The pre-increment means page goes 0 to 1 on the first
									// scroll; lastDocument marks where the previous page ended.
									pageData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
											.searchErrorReport(UserService.getInstance().getCurrentUser().getId(),
											++page, getPageSize(), lastDocument);
									// The cursor only advances when rows came back, so an empty
									// page leaves it where it was for the next scroll.
									if (pageData.getRows().size() > 0) {
										lastDocument = pageData.getLast();
									}
								}

								final List<ErrorReport> rows = pageData.getRows();

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Appends the rows at the end, skipping any already in the
										// list.
										addDataItem(rows, false);
										recyclerViewAdapter.notifyDataSetChanged();
										showResult(false);
									}
								});

							} catch (Exception ex) {
								Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
							} finally {
								loadMoreHandler.sendEmptyMessage(0);
							}
						}
					}.start();
				}

				// Posted on every scroll-state change, whether or not a load started; the
				// OnScrollAtEndEvent handler below uses it to toggle the move-to-top button.
				EventBusUtils.post(new OnScrollAtEndEvent());
			}

		};

		this.recyclerView.addOnScrollListener(recyclerOnScrollListener);

		try {
			if (this.recyclerViewState != null) {
				this.recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception ex) {
			Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
		}
	}

	private void checkMoveToTopBtn() {
		this.btnMoveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					recyclerView.scrollToPosition(0);
					// The list jumps to the top at once, and the button is hidden 2000 ms later.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								btnMoveToTop.setVisibility(View.GONE);
							} catch (Exception ex) {
								Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
							}
						}
					}, 2000);
				} catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
				}
			}
		});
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
			if (this.recyclerViewLayoutManager != null) {
				// Stored in the static field, so whichever instance builds the next view restores
				// this position.
				this.recyclerViewState = this.recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception ex) {
			Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but fetchDataList returns early while the list has rows, so only
		// an empty list triggers a load.
		this.fetchDataList();
	}

	private void fetchDataList() {

		if (!CollectionUtils.isEmpty(dataList)) {
			return;
		}

		progressDialog = new SpotsDialog(activity, R.style.Custom);

		this.progressSearchResult.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				try {

					NetworkInfo netInfo = getNetwork(getActivity());

					// Offline: the error dialog is shown on the UI thread and nothing is loaded;
					// the finally block still hides the spinner.
					if (netInfo == null) {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
					} else {
						// A fresh first load starts from page 0 with no cursor.
						page = 0;
						lastDocument = null;
						Page<ErrorReport> pageData = null;

						if (UserService.getInstance().getCurrentUser() == null) {
							pageData = new Page<>(0, Const.PAGE_SIZE_10);
							pageData.setRows(new ArrayList<>());
						} else {
							// Looks for a cached list under "LAST_ERROR_REPORT_HISTORY" with the
							// Const._1_HOUR limit. The TypeToken tells it to read
							// List<ErrorReport>. On a cache hit lastDocument stays null, so the
							// next load-more asks for page 1 without a cursor.
							pageData = BookCacheService.getInstance().loadCacheData(activity, "LAST_ERROR_REPORT_HISTORY", Const._1_HOUR, new TypeToken<List<ErrorReport>>() {
							});

							// No cache result: fetch page 0, record the cursor if rows came back,
							// and cache those rows under the same key.
							if (pageData == null) {
								pageData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
										.searchErrorReport(UserService.getInstance().getCurrentUser().getId(), page, getPageSize(), lastDocument);
								if (pageData.getRows().size() > 0) {
									lastDocument = pageData.getLast();
								}

								BookCacheService.getInstance().saveCacheData(activity, "LAST_ERROR_REPORT_HISTORY", pageData.getRows());
							}
						}

						final List<ErrorReport> rows = pageData.getRows();

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								addDataItem(rows, false);
								recyclerViewAdapter.notifyDataSetChanged();
								// true makes an empty result show txtNoData.
								showResult(true);
								progressSearchResult.setVisibility(View.GONE);
							}
						});

					}
				} catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
				} finally {
					// Runs on every path, including offline and exceptions, so the spinner is
					// always hidden.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}

			}

		}.start();
	}

	@Override
	public void onRefresh() {
		// what 0 carries a non-empty row list. what 1 means no rows or a failed fetch and only
		// stops the refresh indicator.
		final Handler fetchNewsDone = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 0) {
						List<ErrorReport> list = (List<ErrorReport>) msg.obj;
						// Walks the page backwards and inserts each item at index 0, keeping the
						// page's order at the top: rows [A,B,C] go in as C, then B, then A, giving
						// [A,B,C,old...]. Rows already listed are skipped.
						for (int i = list.size() - 1; i >= 0; i--) {
							addDataItem(list.get(i), true);
						}
						recyclerViewAdapter.notifyDataSetChanged();

						showResult(true);
					}
				} catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
				} finally {
					swipeLayout.setRefreshing(false);
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Page<ErrorReport> pageData = null;
					if (UserService.getInstance().getCurrentUser() == null) {
						pageData = new Page<>(0, Const.PAGE_SIZE_10);
						pageData.setRows(new ArrayList<>());
					} else {
						// Always page 0 with a null cursor, and page and lastDocument are left
						// alone, so load-more paging carries on where it was.
						pageData = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
								.searchErrorReport(UserService.getInstance().getCurrentUser().getId(), 0, getPageSize(), null);
					}
					Message message = new Message();
					message.what = pageData.getRows().size() > 0 ? 0 : 1;
					message.obj = pageData.getRows();
					fetchNewsDone.sendMessage(message);
				} catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
					// A failed fetch still sends message 1, so the refresh indicator stops.
					fetchNewsDone.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	private void addDataItem(ErrorReport item, boolean isOnRefresh) {
		// contains uses ErrorReport.equals, so an item equal to one already listed is dropped; a
		// refresh that returns only known rows adds nothing.
		if (dataList == null || dataList.contains(item)) {
			return;
		}

		if (isOnRefresh) {
			dataList.add(0, item);
		} else {
			dataList.add(item);
		}
	}

	private void addDataItem(List<ErrorReport> items, boolean isOnRefresh) {
		for (ErrorReport item : items) {
			this.addDataItem(item, isOnRefresh);
		}
	}

	/**
	 * Posts to the UI thread, so background threads can call it; any exception from posting is
	 * ignored.
	 */
	private void hideProgressBar(ProgressBar progress) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		} catch (Exception ex) {
		}
	}

	private int getPageSize() {
		try {
			// Both branches and the catch return Const.PAGE_SIZE_10. The catch covers
			// getResources() throwing when the fragment is not attached.
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			return isTablet ? Const.PAGE_SIZE_10 : Const.PAGE_SIZE_10;
		} catch (Exception ex) {
			return Const.PAGE_SIZE_10;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnLogoutSuccessEvent event) {
		// Clears the list and resets the paging cursor.
		dataList.clear();
		lastDocument = null;
		recyclerViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with the unregister in onStop, so the event handlers run only while the fragment
		// is started.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnScrollAtEndEvent event) {
		try {
			// canScrollVertically(-1) is false at the top of the list, where the move-to-top
			// button is hidden; anywhere lower it is shown.
			if (!this.recyclerView.canScrollVertically(-1)) {
				btnMoveToTop.setVisibility(View.GONE);
			} else {
				btnMoveToTop.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
		}

	}

}
