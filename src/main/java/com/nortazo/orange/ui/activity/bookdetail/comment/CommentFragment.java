/*
 * Shows the public comments of one book in a scrolling list, with buttons to add a comment, add a
 * review or open a larger comments screen. The first page is loaded on resume, from a one-hour
 * cache when possible and otherwise from the search service. Scrolling to the bottom appends the
 * next page, and a swipe refresh puts newly found comments at the front. Background threads do all
 * fetching and hand rows back to the UI thread through runOnUiThread or a Handler. They share
 * dataList, the page counter, the lastDocument cursor and the reloadFromServer flag. EventBus
 * events, received only between onStart and onStop, trigger a refresh or open an editor, and a
 * dismissed comment dialog clears the list and reloads it from the server.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.BookCacheService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookdetail.comment.listview.CommentAdapter;
import com.nortazo.orange.ui.activity.review.ReviewEditorActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.community.CommentDialog;
import com.nortazo.orange.utils.AppDialog;
import com.nortazo.orange.utils.AppUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.ViewStateUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onRefresh is the swipe handler registered in init, and onCommentDialogDissmiss is the callback
 * that triggers a full reload after a comment dialog closes.
 */
public class CommentFragment extends Fragment
	implements SwipeRefreshLayout.OnRefreshListener, CommentDialogDismissListener {
  private Activity activity;
  private View root;
  private CommentViewModel viewModel;
  private LinearLayout layoutSearchResult;
  private TextView txtNoData;
  private ProgressBar progressSearchResult;
  private SwipeRefreshLayout swipeLayout;
  private ProgressBar progressLoadMore;
  private FloatingActionButton btnAddComment;
  private FloatingActionButton btnAddReview;
  private FloatingActionButton btnMaximize;
  private RecyclerView.LayoutManager recyclerViewLayoutManager;
  /**
   * Scroll position saved in onPause and reapplied in initDataList when the view is rebuilt for
   * the same fragment instance.
   */
  private Parcelable recyclerViewState;
  /**
   * Self-reference set in onCreateView and handed to each CommentDialog through setFragment.
   */
  private Fragment fragment;
  /**
   * Needed by every fetch and button; it comes from the constructor or from the saved-state
   * bundle.
   */
  private Book book;

  /**
   * Number of the last page requested; the first load sets it to 1 and each load-more
   * pre-increments it, so the first scroll asks for page 2.
   */
  private int page = 1;
  /**
   * Cursor after which the next page starts; it is only replaced when a page returns rows, so an
   * empty page keeps the previous cursor.
   */
  private DocumentSnapshot lastDocument = null;
  /**
   * Stops the scroll listener from starting a second load-more while one is still running;
   * loadMoreHandler clears it.
   */
  private boolean loadingMore = false;
  /**
   * Volatile because clearAndRefetch sets it on the UI thread and the fetch thread reads and
   * clears it; while true, the cache is skipped.
   */
  private volatile boolean reloadFromServer = false;
  /**
   * The same list is passed to the adapter, and rows are added to it only inside UI-thread
   * callbacks; fetchDataList does nothing while it holds rows.
   */
  private List<Comment> dataList = new ArrayList<Comment>();
  private RecyclerView recyclerView;
  private CommentAdapter recyclerViewAdapter;
  private Gson gson = new Gson();

  private AlertDialog progressDialog;

  public  CommentFragment() {
    // Required empty public constructor
  }

  /**
   * The framework re-creates fragments through the no-argument constructor, so the book is also
   * written to the saved-state bundle and read back in onViewStateRestored.
   */
  public  CommentFragment(Book book) {
    this.book = book;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    viewModel = ViewModelProviders.of(this).get(CommentViewModel.class);
    root = inflater.inflate(R.layout.fragment_book_comment, container, false);
    // SavedInstanceの状態を元にViewStateを復元する。
    this.onViewStateRestored(savedInstanceState);
    // activity must be set before init, because initDataList passes it to the layout manager and
    // the adapter.
    activity = this.getActivity();
    fragment = this;
    init(root);
    return root;
  }

  /**
   * initDataList has to run before showResult, because showResult uses recyclerView and
   * recyclerViewAdapter whenever dataList already holds rows.
   */
  private void init(View view) {
    layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
    txtNoData = view.findViewById(R.id.txtNoData);
    progressSearchResult = view.findViewById(R.id.progressSearchResult);
    progressLoadMore = view.findViewById(R.id.progressLoadMore);
    btnAddComment = view.findViewById(R.id.btnAddComment);
    btnAddReview = view.findViewById(R.id.btnAddReview);
    btnMaximize = view.findViewById(R.id.btnMaximize);

    swipeLayout = view.findViewById(R.id.swipeLayout);
    swipeLayout.setOnRefreshListener(this);

    initDataList(view);

    // If the fragment kept its rows while its view was rebuilt, this puts them into the new
    // adapter; otherwise it only hides the list, without the no-data text.
    showResult(false);

    checkAddComment(view);
    checkAddReview(view);
    checkOpenBookCommentPage(view);
  }

  /**
   * showNoData is true only after the first load, so "no data" appears only when a completed
   * initial fetch returned nothing. Clearing the recycled view pool makes the list create fresh
   * row views for the new data.
   */
  private void showResult(boolean showNoData) {
    if (CollectionUtils.isEmpty(dataList)) {
      layoutSearchResult.setVisibility(LinearLayout.GONE);
      if (showNoData) {
        txtNoData.setVisibility(TextView.VISIBLE);
      }
    } else {
      recyclerViewAdapter.setDataList(dataList);
      recyclerView.getRecycledViewPool().clear();
      recyclerViewAdapter.notifyDataSetChanged();
      layoutSearchResult.setVisibility(LinearLayout.VISIBLE);
      if (showNoData) {
        txtNoData.setVisibility(TextView.GONE);
      }
    }
  }

  private void initDataList(View view) {
    // Lookup the recyclerview in activity layout
    recyclerView = view.findViewById(R.id.recyclerView);

    // Grid with a span count of 1, which gives a single column.
    RecyclerView.LayoutManager layoutManager = new NoCrashGridLayoutManager(activity, 1);
    recyclerView.setLayoutManager(layoutManager);

    // Create adapter passing in the data list
    CommentAdapter adapter = new CommentAdapter(activity, dataList, this.book);

    recyclerView.setAdapter(adapter);

    recyclerViewLayoutManager = recyclerView.getLayoutManager();

    // Hides the load-more indicator once the next page has been fetched
    final Handler loadMoreHandler = new Handler() {
      @Override public void handleMessage(Message msg) {
        super.handleMessage(msg);
        progressLoadMore.setVisibility(View.GONE);
        loadingMore = false;
      }
    };

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // canScrollVertically(1) is false once the list cannot move further down, meaning the
        // bottom has been reached. This fires on every scroll state change, so loadingMore keeps
        // it to one fetch at a time.
        if (!recyclerView.canScrollVertically(1) && !loadingMore) {
          loadingMore = true;
          progressLoadMore.setVisibility(View.VISIBLE);

          Thread thread = new Thread() {
            public void run() {
              try {
                INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                Page<Comment> page = searchService.searchComment(book.getId(), null, PublicAccessEnum.public_mode, null,
                		++CommentFragment.this.page, Const.PAGE_SIZE_10, CommentFragment.this.lastDocument);

                if (page.getRows().size() > 0) {
                	lastDocument = page.getLast();
                }

                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // Rows already in the list are skipped by addDataItem, so an overlapping page
                    // adds only the comments that are not yet shown.
                    addDataItem(page.getRows(), false);
                    recyclerViewAdapter.notifyDataSetChanged();
                    showResult(false);
                  }
                });
              } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
              } finally {
                // Posted in finally so the indicator hides and loadingMore resets even when the
                // query throws.
                loadMoreHandler.sendEmptyMessage(0);
              }
            }
          };
          thread.start();
        }
      }
    });

    recyclerViewAdapter = adapter;

    // Reapplies the position saved in onPause; a failure is only logged, so the list still shows
    // from the top.
    try {
      if (recyclerViewState != null) {
        recyclerViewLayoutManager.onRestoreInstanceState(recyclerViewState);
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  private void checkAddComment(View view) {
    // 特定条件の場合は、機能を停止する。
    boolean filterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
    if (filterCopyright) {
      btnAddComment.setVisibility(FloatingActionButton.GONE);
    } else {
      btnAddComment.setVisibility(FloatingActionButton.VISIBLE);
    }
    btnAddComment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
          try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();

            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
          }
        } else {
          CommentDialog dialog = new CommentDialog(CommentFragment.this.activity, CommentFragment.this.book);
          dialog.setFragment(fragment);
          // ユーザが画面外をタップとかでダイアログがキャンセルされないようにしたいとき
          dialog.setCancelable(false);
          dialog.show(CommentFragment.this.getChildFragmentManager(), "commentDialog");
        }
      }
    });
  }

  private void checkAddReview(View view) {
    // 特定条件の場合は、機能を停止する。
    boolean filterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
    if (filterCopyright) {
      btnAddReview.setVisibility(FloatingActionButton.GONE);
    } else {
      btnAddReview.setVisibility(FloatingActionButton.VISIBLE);
    }
    btnAddReview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
          try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));

            Bundle bundle = new Bundle();

            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
          }
        } else {
          try {
            Bundle bundle = new Bundle();
            bundle.putString("bookId", book.getId());
            bundle.putString("bookName", book.getName());
            Intent intent = new Intent(activity, ReviewEditorActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
          }
        }
      }
    });
  }

  private void checkOpenBookCommentPage(View view) {
    // 特定条件の場合は、機能を停止する。
    boolean filterCopyright = ConfigCacheService.isFilterCopyright(AppUtils.getVersion());
    if (filterCopyright) {
      btnMaximize.setVisibility(FloatingActionButton.GONE);
    } else {
      btnMaximize.setVisibility(FloatingActionButton.VISIBLE);
    }
    btnMaximize.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {

          // BookCommentActivity reads the book from LAST_BOOK_NAVIGATE, as the comments sheet saves it.
          new StateRepository(MyApplication.getAppContext().getApplicationContext()).save(
                  new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
          Bundle bundle = new Bundle();
          bundle.putString("bookId", book.getId());
          bundle.putString("bookName", book.getName());

          Intent intent = new Intent(activity, BookCommentActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);

        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }
    });
  }
  /**
   * A null result means no active network, which fetchDataList treats as offline.
   */
  private NetworkInfo getNetwork(Activity activity) {
    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }

  @Override
  public void onPause() {
    super.onPause();

    try {
      // Save list state
      if (recyclerViewLayoutManager != null) {
        // Saved here so initDataList can restore the position if the view is rebuilt.
        recyclerViewState = recyclerViewLayoutManager.onSaveInstanceState();
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on every resume, but fetchDataList returns at once when rows are already loaded, so
    // only the first resume or a cleared list triggers a query.
    fetchDataList();
  }

  private void fetchDataList() {
    if (!CollectionUtils.isEmpty(this.dataList)) {
      return;
    }

    progressDialog = new SpotsDialog(activity, R.style.Custom);

    progressSearchResult.setVisibility(ProgressBar.VISIBLE);

    Thread thread = new Thread() {
      public void run() {
        try {
          NetworkInfo networkInfo = getNetwork(getActivity());
          if (networkInfo == null) {
            // On the offline path, the no-internet dialog is shown on the UI thread; the finally
            // block below still hides the spinner.
            progressDialog.dismiss();
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                AppDialog.showDialog(activity, "title_error_no_internet");
              }
            });
          } else {
            // Restarts paging, so a later scroll fetch asks for page 2.
            page = 1;

            INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            // One cache entry per book, keyed by its id.
            String cacheKey = "LAST_DATA_RELATED_BOOK_DETAIL_COMMENT_" + book.getId();

            // A null result, or reloadFromServer being set, sends the request to the search
            // service instead of using cached rows that are at most Const._1_HOUR old.
            Page<Comment> page = reloadFromServer ? null : BookCacheService.getInstance().loadCacheData(activity, cacheKey, Const._1_HOUR,
            		new TypeToken<List<Comment>>(){});
            if (page == null) {
            	// キャッシュからデータを取得できなかった場合のみ、APIコールする。
            	page = searchService.searchComment(book.getId(), null, PublicAccessEnum.public_mode, null,
    	                CommentFragment.this.page, Const.PAGE_SIZE_10, CommentFragment.this.lastDocument);

                if (page.getRows().size() > 0) {
                	CommentFragment.this.lastDocument = page.getLast();
                }
            	// キャッシュに保存
            	BookCacheService.getInstance().saveCacheData(activity, cacheKey, page.getRows());
            	// Cleared after a server fetch, so the next first load may use the cache again.
            	reloadFromServer = false;
            }

            // Rows are added and the adapter is notified on the UI thread.
            final List<Comment> rows = page.getRows();
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                addDataItem(rows, false);
                recyclerViewAdapter.notifyDataSetChanged();
                // Only this first-load path passes true, so the no-data text can appear only here.
                showResult(true);
                progressSearchResult.setVisibility(ProgressBar.GONE);
              }
            });
          }
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        } finally {
          // Runs on both the offline path and the error path; hideProgressBar posts the change to
          // the UI thread because this is a worker thread.
          progressDialog.dismiss();
          hideProgressBar(progressSearchResult);
        }
      }
    };
    thread.start();
  }

  @Override
  public void onRefresh() {
  	Handler fetchNewsDone = new Handler() {
      @Override public void handleMessage(Message msg) {
        // UIスレッドから実行されるので直接呼び出してOK
    	  try {
    		  // what is 0 when rows were found and 1 when the page was empty or the query failed;
    		  // either way, the finally block stops the refresh spinner.
    		  if (msg.what == 0) {
                  // 後ろ側から追加することで、後からもらった情報のみを前に追加する。
                  List<Comment> rows = (List<Comment>) msg.obj;
                  // With rows [A, B, C], inserting C, then B, then A at index 0 gives [A, B, C,
                  // ...old rows], which keeps the service's order at the top.
                  for (int i = rows.size() - 1; i >= 0; i--) {
                    addDataItem(rows.get(i), true);
                  }
                  recyclerViewAdapter.notifyDataSetChanged();
                  showResult(false);
                }
    	  } catch(Exception e) {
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
          INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
          Page<Comment> page = searchService.searchComment(book.getId(), null, PublicAccessEnum.public_mode, null,
                  1, Const.PAGE_SIZE_10, null);
          Message message = new Message();
          message.what = (page.getRows().size() > 0 ? 0 : 1);
          message.obj = page.getRows();
          fetchNewsDone.sendMessage(message);
        } catch(Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
          // Sent on failure so the handler still runs and stops the spinner.
          fetchNewsDone.sendEmptyMessage(1);
        }
      }
    });
    thread.start();
  }

  /**
   * Duplicate detection uses List.contains, so it depends on Comment's equals and scans the whole
   * list for each row. With first set to true, the comment goes to index 0.
   */
  private void addDataItem(Comment comment, boolean first) {
    if (dataList == null) {
      return;
    }
    if (dataList.contains(comment)) {
      return;
    }
    // 後から追加したものを先頭に追加する場合
    if (first) {
      dataList.add(0, comment);
    } else {
      dataList.add(comment);
    }
  }

  private void addDataItem(List<Comment> comments, boolean first) {
    for(Comment comment: comments) {
      addDataItem(comment, first);
    }
  }

  /**
   * Can be called from a worker thread. An exception, such as a null activity after detach, is
   * swallowed.
   */
  private void hideProgressBar(final ProgressBar progress) {
    try {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progress.setVisibility(ProgressBar.GONE);
        }
      });
    } catch (Exception e) {
      // Do nothing
    }
  }

  /**
   * Delivered on the main thread; a new comment is picked up by a page-1 refresh and put at the
   * front.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnNewCommentEvent event) {
    this.onRefresh();
  }

  /**
   * Chooses the editor by comment type. A review opens the review editor with its id, a quote
   * opens QuoteDialog, and any other type opens CommentDialog, which, like the add button, gets
   * this fragment through setFragment.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnOpenEditorCommentEvent event) {
    Comment comment = event.getComment();
    if (CommentType.review.equals(comment.getType())) {
      try {
        Bundle bundle = new Bundle();
        bundle.putString("reviewId", comment.getId());
        bundle.putString("bookId", book.getId());
        bundle.putString("bookName", book.getName());

        Intent intent = new Intent(activity, ReviewEditorActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
      } catch(Exception e) {
        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
      }
  	} else if (CommentType.quote.equals(comment.getType())){
      QuoteDialog dialog = new QuoteDialog(CommentFragment.this.activity, this.book, event.getComment());
      dialog.setCancelable(false);
      dialog.show(CommentFragment.this.getChildFragmentManager(), "quoteEditDialog");
    } else {
      CommentDialog dialog = new CommentDialog(CommentFragment.this.activity, this.book, event.getComment());
      dialog.setFragment(fragment);
      dialog.setCancelable(false);
      dialog.show(CommentFragment.this.getChildFragmentManager(), "commentEditDialog");
    }
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // Registered only while started, so events posted while the fragment is stopped do not reach
    // these handlers.
    EventBusUtils.register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBusUtils.unregister(this);
  }

  /**
   * 現在のViewの状態を保存します。<br/>
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // superクラスの処理をまず呼ぶ。
    super.onSaveInstanceState(outState);
    // Bookをバンドルに保存
    ViewStateUtils.saveBook(outState, book);
  }

  /**
   * パラメーターbundleからViewの状態を復元します。<br/>
   */
  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // onCreateView calls this before init, so the buttons and fetches see the restored book. When
    // the Optional is empty, the book from the constructor is kept.
    Optional<Book> optionalBook = ViewStateUtils.restoreBook(savedInstanceState);
    if (optionalBook.isPresent()) {
      this.book = optionalBook.get();
    }
  }

  /**
   * Empties dataList before calling fetchDataList, since a non-empty list makes fetchDataList
   * return at once. reloadFromServer makes that fetch skip the cache, and lastDocument is reset so
   * paging starts from the beginning.
   */
  private void clearAndRefetch() {
    try {
      this.page = 0;
      this.lastDocument = null;
      this.reloadFromServer = true;
      this.dataList.clear();
      // Tells the adapter its rows are gone before the new fetch starts.
      recyclerViewAdapter.notifyDataSetChanged();
      this.showResult(false);
      fetchDataList();
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  @Override
  public void onCommentDialogDissmiss() {
    this.clearAndRefetch();
  }
}
