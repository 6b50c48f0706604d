/*
 * A full-screen dialog that lists the signed-in user's collections so the current book can be
 * added to one, and offers to create a new collection. Each time it resumes, a worker thread loads
 * the first page of collections from the Firebase-backed search service. It keeps only collections
 * below the size limit and marks those that already hold the book, then posts back to the main
 * thread to show them. The add button sends signed-out users to LoginActivity; otherwise it posts
 * CloseTocDialogEvent, which this dialog receives to dismiss itself, and opens
 * CollectionNameDialog. Event-bus registration spans onStart to onStop, and every dismissal posts
 * an interstitial-ads event.
 */
package com.nortazo.orange.ui.activity.bookdetail.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.Page;
import com.nortazo.orange.model.UserCollection;
import com.nortazo.orange.model.event.CloseTocDialogEvent;
import com.nortazo.orange.model.event.OnShowInterstitialAdsEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.activity.bookdetail.collection.listview.AddCollectionItemAdapter;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.common.NoCrashGridLayoutManager;
import com.nortazo.orange.ui.favourite.CollectionNameDialog;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddCollectionDialog extends DialogFragment {

	private View root;

	private AlertDialog progressDialog;

	private LinearLayout layoutTop;
	private LinearLayout layoutLeft;
	private LinearLayout layoutRight;
	private LinearLayout layoutBottom;

	private LinearLayout layoutClose;
	private LinearLayout layoutAddCollection;
	private RecyclerView recyclerView;
	private LinearLayout layoutSearchResult;
	private TextView txtNoData;
	private ProgressBar progressSearchResult;
	private AddCollectionItemAdapter recyclerViewAdapter;
	private List<UserCollection> dataList = new ArrayList<>();

	private Activity activity;
	private Book book;

	/**
	 * Leaves activity and book unset; book is read during filtering and on dismiss.
	 */
	public AddCollectionDialog() {
	}

	public AddCollectionDialog(Activity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dialog_book_add_collection, container, false);
		init(root);
		return root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The window is set to fill the screen with a transparent background, and the title
		// feature is requested before the fragment supplies its content view.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
		return dialog;
	}

	private void init(View view) {
		layoutTop = view.findViewById(R.id.layoutTop);
		layoutLeft = view.findViewById(R.id.layoutLeft);
		layoutRight = view.findViewById(R.id.layoutRight);
		layoutBottom = view.findViewById(R.id.layoutBottom);
		layoutSearchResult = view.findViewById(R.id.layoutSearchResult);
		txtNoData = view.findViewById(R.id.txtNoData);
		progressSearchResult = view.findViewById(R.id.progressSearchResult);
		layoutClose = view.findViewById(R.id.layoutClose);
		layoutAddCollection = view.findViewById(R.id.layoutAddCollection);

		layoutClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlphaAnimationUtils.start(v);
				dismiss();
			}
		});

		// Must run before showResult, because showResult uses recyclerView and recyclerViewAdapter
		// whenever the list is not empty.
		initDataList(view);

		checkAddCollection();

		// Passing false leaves txtNoData as initDataList set it.
		showResult(false);
	}

	/**
	 * The flag decides whether txtNoData is also toggled: with an empty list and true, results
	 * hide and the text shows; with false, only the results hide.
	 */
	private void showResult(boolean nodata) {
		if (CollectionUtils.isEmpty(dataList)) {
			layoutSearchResult.setVisibility(View.GONE);
			if (nodata) txtNoData.setVisibility(View.VISIBLE);
		} else {
			recyclerViewAdapter.setDataList(dataList);
			// Clearing the pool makes the list build fresh holders instead of reusing ones bound
			// to the old rows.
			recyclerView.getRecycledViewPool().clear();
			recyclerViewAdapter.notifyDataSetChanged();

			layoutSearchResult.setVisibility(View.VISIBLE);
			if (nodata) txtNoData.setVisibility(View.GONE);
		}
	}

	private void initDataList(View view) {
		recyclerView = view.findViewById(R.id.recyclerView);
		NoCrashGridLayoutManager layoutManager = new NoCrashGridLayoutManager(getActivity(), 1);
		recyclerView.setLayoutManager(layoutManager);
		// Starts with the field's empty list; each loaded list is passed in later through
		// setDataList in showResult.
		recyclerViewAdapter = new AddCollectionItemAdapter(getActivity(), dataList, book, true);
		recyclerViewAdapter.setFromDialog(true);
		recyclerView.setAdapter(recyclerViewAdapter);
		showResult(true);
	 }

	private void fetchDataList() {
		// Hidden while loading, so stale rows are not shown during a refresh.
		layoutSearchResult.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					INewsSearchService newsSearchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
					Page<UserCollection> collections;
					// A signed-out user gets an empty page, which ends in the no-data state.
					if (FirebaseAuth.getInstance().getCurrentUser() != null) {
						collections = newsSearchService.searchUserCollectionNewest(null,
								FirebaseAuth.getInstance().getUid(), null, 1,
								getPageSize(), null);
					} else {
						collections = new Page<>(0, Const.PAGE_SIZE_10);
						collections.setRows(new ArrayList<>());
					}
					// dataList is replaced on the worker thread, but the views are touched only in
					// the Runnable posted to root, which runs on the main thread.
					addUserCollection(collections.getRows());
					root.post(new Runnable() {
						@Override
						public void run() {
							showResult(true);
						}
					});
				} catch (Exception e) {
					Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
				}
			}

		}).start();
	}

	/**
	 * Keeps a collection if it has no books or fewer than MAX_COLLECTION_SIZE; with a limit of N,
	 * one holding N-1 books stays and one holding N is dropped. A kept collection is marked
	 * selected when any of its books has this book's id.
	 */
	private void addUserCollection(List<UserCollection> rows) {
		List<UserCollection> list = new ArrayList<>();
		for (UserCollection userCollection : rows) {
			if (CollectionUtils.isEmpty(userCollection.getCollectionBooks()) || Const.MAX_COLLECTION_SIZE > userCollection.getCollectionBooks().size()) {
				if (!CollectionUtils.isEmpty(userCollection.getCollectionBooks())
						&& userCollection.getCollectionBooks().stream().anyMatch(b -> b.getId().equals(book.getId()))) {
					userCollection.setSelected(true);
				}
				list.add(userCollection);
			}
		}
		// A new list is assigned rather than the old one changed, so the adapter keeps its
		// previous rows until showResult hands this one over.
		dataList = list;
	}

	private void checkAddCollection() {
		layoutAddCollection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlphaAnimationUtils.start(v);
				if (FirebaseAuth.getInstance().getCurrentUser() == null) {
					// The spinner is dismissed in finally right after the login activity is
					// started, and the return stops the name dialog from opening.
					progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
					progressDialog.show();
					try {
						EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
						Bundle b = new Bundle();
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtras(b);
						getActivity().startActivity(intent);
					} catch (Exception e) {
						Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
						EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
					} finally {
						progressDialog.dismiss();
					}
					return;
				}

				// add new user collection
				EventBusUtils.post(new CloseTocDialogEvent(book.getId()));

				CollectionNameDialog collectionNameDialog = new CollectionNameDialog(getActivity());
				collectionNameDialog.setCancelable(false);
				collectionNameDialog.show(getActivity().getSupportFragmentManager(), "collectionNameDialog");
			}
		});
	}

	/**
	 * Any CloseTocDialogEvent closes this dialog, whatever book id it carries.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(CloseTocDialogEvent event) {
		dismiss();
	}

	/**
	 * Gives PAGE_SIZE_50 on every path, including when the tablet flag cannot be read.
	 */
	private int getPageSize() {
		int defaultPageSize = Const.PAGE_SIZE_50;
		try {
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			if (isTablet) {
				return Const.PAGE_SIZE_50;
			}
		} catch (Exception e) {
		}
		return defaultPageSize;
	}

	@Override
	public int getTheme() {
		return R.style.NoMarginsDialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so collections created or sign-ins done on another screen
		// appear when the user returns.
		fetchDataList();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration is limited to the visible period, so events posted while stopped never
		// reach onMessageEvent.
		EventBusUtils.register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBusUtils.unregister(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
			OnShowInterstitialAdsEvent event = new OnShowInterstitialAdsEvent();
			// The event carries the book id and NONE_OPEN_BOOK set to "true"; any failure here is
			// logged so dismissal itself still completes.
			event.getExtras().put("BOOK_ID", book.getId());
			event.getExtras().put("NONE_OPEN_BOOK", Boolean.TRUE.toString());
			EventBusUtils.post(event);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
