/*
 * Shows a one-column, paged list of ExtendBookConfig entries that grows as the user scrolls. On
 * each resume, fetchDataList loads the first page on a worker thread, either from a one-hour cache
 * or from the TAMARIND_FIREBASE search service, then merges it into dataList on the UI thread and
 * calls showResult. Reaching the bottom of the list starts a load-more request that uses the page
 * counter, minWeight and the lastDocument cursor. The isLoadingMore flag keeps these requests one
 * at a time. The scroll listener also posts OnScrollAtEndEvent, which this activity receives while
 * started to show or hide the move-to-top button.
 */
package com.nortazo.orange;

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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.model.ExtendBookConfig;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.event.OnScrollAtEndEvent;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.orange.ui.activity.extend.listview.ExtendBookAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.BannerAdsInstance;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtendBookActivity extends NoInternetBarActivity {

	private LinearLayout layoutSearchResult;
	private FloatingActionButton btnMoveToTop;
	private ProgressBar progressSearchResult;
	private TextView txtNoData;
	private RecyclerView recyclerView;
	private ExtendBookAdapter recyclerViewAdapter;
	private RecyclerView.LayoutManager recyclerViewLayoutManager;
	/**
	 * Layout position captured in onPause; restoring it needs a non-null value at the time
	 * initDataList runs.
	 */
	private Parcelable recyclerViewState;
	private ProgressBar progressLoadMore;
	private AlertDialog progressDialog;
	private BookRelatedViewModel viewModel;
	/**
	 * One-based page counter: fetchDataList resets it to 1, and each load-more pre-increments it,
	 * so the first load-more asks for page 2.
	 */
	private int page = 1;
	/**
	 * Set on the UI thread before a load-more worker starts, and cleared by loadMoreHandler after
	 * the worker ends, whether it succeeded or threw; while true, further scroll-state changes
	 * start no request.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Cursor passed to the next search; it only moves when a page returned rows, so an empty page
	 * leaves it for the next attempt.
	 */
	private DocumentSnapshot lastDocument = null;
	private Activity activity;
	private List<ExtendBookConfig> dataList = new ArrayList<>();
	/**
	 * Picked once per activity instance from 0 up to half of Const.MAX_EXTEND_CONFIG_SIZE,
	 * exclusive; with a maximum of 10 it is 0 to 4, and every request this screen makes reuses it.
	 */
	private int minWeight = new Random().nextInt(Const.MAX_EXTEND_CONFIG_SIZE / 2);
	private FloatingActionButton btnClose;
	public String lastCacheCoverUrl = null;
	private View root;
	private TextView txtTitle;
	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_book_extend);
		setCheckBookQuickView(true);
		activity = this;
        Bundle extras = getIntent().getExtras();
        
		init(activity, savedInstanceState);
	}

	private void init(Activity activity, Bundle savedInstanceState) {
		loadAds(activity);
		btnMoveToTop = activity.findViewById(R.id.btnMoveToTop);
		layoutSearchResult = activity.findViewById(R.id.layoutSearchResult);
		progressSearchResult = activity.findViewById(R.id.progressSearchResult);
		txtNoData = activity.findViewById(R.id.txtNoData);
        progressLoadMore = activity.findViewById(R.id.progressLoadMore);
		btnClose = activity.findViewById(R.id.btnClose);
        txtTitle = activity.findViewById(R.id.txtTitle);

		btnClose.setOnClickListener((view) -> {
			AlphaAnimationUtils.start(view);
			finish();
		});

        // initDataList must run before showResult, which dereferences recyclerView and
        // recyclerViewAdapter; with the list still empty, showResult(false) just hides the result
        // layout.
        initDataList(activity);
        showResult(false);
        checkMoveToTopBtn();
		doOnChangeHomeCover();
	}

	private void showResult(boolean isFirstShow) {
		// isFirstShow only decides whether txtNoData is touched, so load-more calls (false) never
		// change the no-data label.
		if (CollectionUtils.isEmpty(this.dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (isFirstShow) {
				txtNoData.setVisibility(View.VISIBLE);
			}
		} else {
			this.recyclerViewAdapter.setDataList(dataList);
			// Drops pooled view holders so every row is rebound on fresh views after the whole
			// list is replaced.
			recyclerView.getRecycledViewPool().clear();
			this.recyclerViewAdapter.notifyDataSetChanged();

			layoutSearchResult.setVisibility(View.VISIBLE);
			if (isFirstShow) {
				txtNoData.setVisibility(View.GONE);
			}
		}
	}

	private void initDataList(Activity context) {
		recyclerView = context.findViewById(R.id.recyclerView);
		// A span count of 1 gives a single column.
		NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(context, 1);
		recyclerView.setLayoutManager(layoutManager);
        this.recyclerViewAdapter = new ExtendBookAdapter(this.activity, context, this.dataList);
        // The no-argument Handler binds to the looper of the creating thread, which is the main
        // thread here because this runs from onCreate; the worker can therefore reset the spinner
        // and flag through sendEmptyMessage.
        final Handler loadMoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                progressLoadMore.setVisibility(View.GONE);
                isLoadingMore = false;
            }
        };

		recyclerView.setAdapter(this.recyclerViewAdapter);
		recyclerViewLayoutManager = recyclerView.getLayoutManager();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Runs on a scroll-state change while the list cannot scroll further down and no
				// page request is in flight; only then does it start a worker thread and request.
				if (!recyclerView.canScrollVertically(1) && !isLoadingMore) {
                    isLoadingMore = true;
                    progressLoadMore.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Runs off the UI thread; page is incremented before the call, so
                                // a failed request still advances the counter.
                                Page<ExtendBookConfig> nextPage = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                        .searchExtendBookConfig(++page, Const.PAGE_SIZE_5, minWeight, lastDocument);
                                if (nextPage.getRows().size() > 0) {
                                    lastDocument = nextPage.getLast();
                                }
                                if (!CollectionUtils.isEmpty(nextPage.getRows())) {
                                    // List and adapter changes are posted to the UI thread; an
                                    // empty page posts nothing.
                                    context.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            addDataItem(dataList, nextPage.getRows(), false);
                                            recyclerViewAdapter.notifyDataSetChanged();
                                            showResult(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // 隧穿不上报
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            } finally {
                                // Sent from finally so the spinner hides and isLoadingMore clears
                                // even when the search throws.
                                loadMoreHandler.sendEmptyMessage(0);
                            }
                        }
                    }.start();
				}
                // Posted on every scroll-state change, not only at the end, so the move-to-top
                // button tracks each scroll.
                EventBusUtils.post(new OnScrollAtEndEvent());
			}
		});

		// 恢复历史位置
		try {
			if (recyclerViewState != null) {
				recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
			}
		} catch (Exception e) {
			// 隧穿不上报
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	private void checkMoveToTopBtn() {
		btnMoveToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// scrollToPosition jumps without animation; the button is hidden 2000 ms later on
				// the main looper, and a later OnScrollAtEndEvent can show it again.
				try {
					// 先滚动到顶部
					recyclerView.scrollToPosition(0);
					// 延时后隐藏按钮
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								btnMoveToTop.setVisibility(View.GONE);
							} catch (Exception e) {
								// 隧穿不上报
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}, 2000);
				} catch (Exception e) {
					// 隧穿不上报
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Returns null when there is no active network; fetchDataList treats null as offline.
	 */
	private NetworkInfo getNetwork(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connectivityManager.getActiveNetworkInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// 保存历史位置
			if (recyclerViewLayoutManager != null) {
				recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
			}
		} catch (Exception e) {
			// 隧穿不上报
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, but fetchDataList returns at once while dataList has items, so a
		// load only happens while the list is still empty.
		fetchDataList();
	}

	private void fetchDataList() {
		if (!CollectionUtils.isEmpty(this.dataList)) {
			return;
		}
		this.progressDialog = new SpotsDialog(activity, R.style.Custom);
		this.progressSearchResult.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				try {
					NetworkInfo network = getNetwork(activity);
					if (network == null) {
						progressDialog.dismiss();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								AppDialog.showDialog(activity, "title_error_no_internet");
							}
						});
						return;
					}
					// Restarts paging before the first request so that later load-mores continue
					// from page 2.
					page = 1;
					// A cache entry under this key counts if it is younger than Const._1_HOUR; a
					// null result falls through to a live search. On a cache hit, lastDocument is
					// not updated.
					Page<ExtendBookConfig> result = (Page) BookCacheService.getInstance().loadCacheData(MainActivity.mainActivityInstance, "LAST_DATA_EXTEND_BOOK_CONFIG", Const._1_HOUR, new TypeToken<List<ExtendBookConfig>>() {
					});
					if (result == null) {
                        result = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE)
                                .searchExtendBookConfig(page, Const.PAGE_SIZE_5, minWeight, lastDocument);
                        if (result.getRows().size() > 0) {
                            lastDocument = result.getLast();
                        }
						// Only the rows are stored, under the same key that is read above.
						BookCacheService.getInstance().saveCacheData(MainActivity.mainActivityInstance, "LAST_DATA_EXTEND_BOOK_CONFIG", result.getRows());
					}
					// Copied to a final local because result is reassigned and the Runnable needs
					// an effectively final value.
					final List<ExtendBookConfig> loadedRows = result.getRows();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// showResult(true) here is what toggles txtNoData for an empty first
							// load.
							addDataItem(dataList, loadedRows, false);
							recyclerViewAdapter.notifyDataSetChanged();
							showResult(true);
							progressSearchResult.setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					// 隧穿不上报
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				} finally {
					// The finally block also runs on the early return for no network;
					// hideProgressBar posts to the UI thread, so it is callable from this worker.
					progressDialog.dismiss();
					hideProgressBar(progressSearchResult);
				}
			}
		}.start();
	}

	/**
	 * A null target list is ignored, and a book already present by equals is skipped. addHead
	 * chooses between inserting at index 0 and appending.
	 */
	private void addDataItem(List<ExtendBookConfig> targetList, ExtendBookConfig book, boolean addHead) {
		if (targetList == null) {
			return;
		}
		if (targetList.contains(book)) {
			return;
		}
		if (addHead) {
			targetList.add(0, book);
		} else {
			targetList.add(book);
		}
	}

	/**
	 * Adds one book at a time. With addHead false, order is kept. With addHead true, each book
	 * goes to index 0, so [a, b] added to [x] gives [b, a, x].
	 */
	private void addDataItem(List<ExtendBookConfig> targetList, List<ExtendBookConfig> books, boolean addHead) {
		for (ExtendBookConfig book: books) {
			addDataItem(targetList, book, addHead);
		}
	}

	private void hideProgressBar(ProgressBar progressBar) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
			// 隧穿不上报
		}
	}

	/**
	 * Returns before any ad work when isFilterCopyright is true for the app version. Unregistered
	 * users get a bottom banner, and registered users get the ad container hidden.
	 */
	private void loadAds(Activity activity) {
		if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
			return;
		}
		if (!SubscriptionPlanService.hasRegistered()) {
			FrameLayout container = activity.findViewById(R.id.adViewContainerBottom);
			BannerAdsInstance instance = new BannerAdsInstance(this, container, R.string.orange_book_related_bottom);
			instance.setup();
		} else {
			LinearLayout container = activity.findViewById(R.id.layoutAdViewContainerBottom);
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and unregistered in onStop, so scroll events reach onMessageEvent
		// only while the activity is started.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	/**
	 * MAIN thread mode lets the handler change view visibility directly; canScrollVertically(-1)
	 * is false only when the list is at its top.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(OnScrollAtEndEvent event) {
		try {
            if (!recyclerView.canScrollVertically(-1)) {
				// 顶部
				btnMoveToTop.setVisibility(View.GONE);
            }  else {
                btnMoveToTop.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
			// 隧穿不上报
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
	}
}
