/*
 * Binds a portfolio's books to reorderable RecyclerView rows, each showing a rank of weight + 1,
 * the title, and a cover or empty card sized from the screen. onItemMove swaps two entries'
 * weights and list positions. It then queues both books for upload on one background thread that
 * all instances share, rebinds the moved rows, posts OnUpdatePortfolioOrderEvent and resets static
 * state held by PrivateUserDetailFragment. The Context must be an Activity for the size
 * calculation.
 */
package com.nortazo.orange.ui.userdetail.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.model.event.OnUpdatePortfolioOrderEvent;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.orange.utils.UIUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class PortfolioBookReorderableAdapter extends RecyclerView.Adapter<PortfolioBookReorderableViewHolder> {

	private LayoutInflater mInflater;
	private Context context;
	private UserPortfolio portfolio;
	private List<UserPortfolioBook> dataList;
	private AlertDialog progressDialog;
	/**
	 * Static, so uploads from every adapter instance share one queue and run one at a time in
	 * submission order.
	 */
	private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();

	public PortfolioBookReorderableAdapter(Context context, UserPortfolio portfolio, List<UserPortfolioBook> dataList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;

		this.portfolio = portfolio;
		this.dataList = dataList;
	}

	@Override
	public PortfolioBookReorderableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portfolio_book_reorderable_item, parent, false);
		return new PortfolioBookReorderableViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final PortfolioBookReorderableViewHolder holder, final int position) {
		try {
			final UserPortfolioBook portfolioBook = dataList.get(position);

			// portfolio book rank
			holder.txtRank.setText(String.valueOf(portfolioBook.getWeight() + 1));

			if (portfolioBook.getTitle() != null) {
				holder.txtTitle.setText(portfolioBook.getTitle());
			}
			else {
				holder.txtTitle.setText("");
			}

			if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
				String bookCover = "";
				if (portfolioBook.getExtras() != null && portfolioBook.getExtras().containsKey("BOOK_COVER")) {
					bookCover = (String) portfolioBook.getExtras().get("BOOK_COVER");
				}
				try {
					Glide.with(context).load(bookCover).diskCacheStrategy(GlideConst.defaultDiskCacheStrategy()).apply(GlideConst.defaultRequestOptions()).placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
				}
				catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
				}
				holder.cardViewImage.setVisibility(View.VISIBLE);
				holder.cardViewImageEmpty.setVisibility(View.GONE);
			}
			else {
				try {
					Glide.with(context).load("").diskCacheStrategy(GlideConst.defaultDiskCacheStrategy()).apply(GlideConst.defaultRequestOptions()).placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
				}
				catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
				}
				holder.cardViewImage.setVisibility(View.GONE);
				holder.cardViewImageEmpty.setVisibility(View.VISIBLE);
				// Always the add icon, since this adapter has no public mode.
				holder.imageViewEmptyIcon.setImageResource(R.drawable.baseline_add_empty_portfolio_book_24);
			}

			// resize sizes only the card that the branch above made visible for this row.
			resize(holder, portfolioBook);

			resizeLayout(holder);
		}
		catch (Exception ex) {
			Log.e("ORANGE", ex.getLocalizedMessage());
		}
	}

	private void resize(PortfolioBookReorderableViewHolder holder, UserPortfolioBook portfolioBook) {
		int screenWidth = UIUtils.getScreenWidth((Activity) context);

		double screenMargin = (double) screenWidth - 20;
		double screenPercentage = 0;

		int size = 0;
		// Tablets use the width minus 20, times 1 in landscape or 1.45 in portrait. Phones use the
		// width minus 20 times 1.45 in landscape, or the width minus 70 times 2.9 in portrait. The
		// result divided by 10 is the cover width. Example: a phone in portrait at 1080 px gives
		// 1010 * 2.9 = 2929, so the cover is 292 wide and 292 * 20.5 / 14.5 = 412 high.
		if (UIUtils.isTablet(context)) {
			if (UIUtils.isLandscape(context)) {
				screenPercentage = screenMargin * 1;
			}
			else {
				screenPercentage = screenMargin * 1.45;
			}
			size = (int) (screenPercentage / 10);
		}
		else {
			if (UIUtils.isLandscape(context)) {
				screenPercentage = screenMargin * 1.45;
				size = (int) (screenPercentage / 10);
			}
			else {
				screenPercentage = (double) (screenWidth - 70) * 2.9;
				size = (int) (screenPercentage / 10);
			}
		}

		// Image 크기 변경
		int coverWidth = size;
		// cover height from width, 14.5 : 20.5 ratio
		int coverHeight = (int) ((((double) coverWidth * 20.5) / 14.5));

		// Only the card matching the bind branch is sized; the hidden one keeps whatever size an
		// earlier bind gave it.
		if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
			holder.cardViewImage.getLayoutParams().width = coverWidth;
			holder.cardViewImage.getLayoutParams().height = coverHeight;
			holder.cardViewImage.requestLayout();
		}
		else {
			holder.cardViewImageEmpty.getLayoutParams().width = coverWidth;
			holder.cardViewImageEmpty.getLayoutParams().height = coverHeight;
			holder.cardViewImageEmpty.requestLayout();
		}
	}

	/**
	 * Re-applies the horizontal weights of the rank, image and info columns from integer
	 * resources, using the landscape set in landscape, so a recycled row follows the current
	 * orientation.
	 */
	private void resizeLayout(PortfolioBookReorderableViewHolder holder) {
		LinearLayout layoutRank = holder.layoutRank;
		LinearLayout layoutImage = holder.layoutImage;
		LinearLayout layoutInfo = holder.layoutInfo;

		if (UIUtils.isLandscape(context)) {
			layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight_landscape)));
			layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight_landscape)));
			layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight_landscape)));
		}
		else {
			layoutRank.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_rank_weight)));
			layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_image_weight)));
			layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(context.getResources().getInteger(R.integer.book_chart_layout_info_weight)));
		}
	}

	/**
	 * Replaces the list without notifying; the caller must refresh the adapter.
	 */
	public void setDataList(List<UserPortfolioBook> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getItemCount() {
		if (dataList == null) {
			return 0;
		}
		return dataList.size();
	}

	/**
	 * The two books trade weights and both are uploaded, then the list entries are swapped so list
	 * order matches the weights. Example: moving row 2 (weight 2) onto row 1 (weight 1) gives the
	 * moved book weight 1 at row 1 and the other weight 2 at row 2, shown as ranks 2 and 3.
	 * Afterwards the fragment's static Optional is emptied, its static list is cleared and its
	 * shared adapter is notified.
	 */
	public void onItemMove(int fromPosition, int toPosition) {
		try {
			UserPortfolioBook fromBook = this.dataList.get(fromPosition);
			UserPortfolioBook toBook = this.dataList.get(toPosition);

			int fromWeight = fromBook.getWeight();
			int toWeight = toBook.getWeight();

			fromBook.setWeight(toWeight);
			toBook.setWeight(fromWeight);

			// 서버 반영
			updatePortfolioItemWeight(this.portfolio.getId(), fromBook);
			// The uploads are not awaited; the local swap and refresh below go ahead whether or
			// not they later succeed.
			updatePortfolioItemWeight(this.portfolio.getId(), toBook);

			Collections.swap(this.dataList, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			// Both rows are rebound so their rank text reflects the swapped weights;
			// notifyItemMoved alone only animates the move.
			notifyItemChanged(fromPosition);
			notifyItemChanged(toPosition);

			// 포트폴리오 리스트 갱신 이벤트
			EventBusUtils.post(new OnUpdatePortfolioOrderEvent());

			// 포트폴리오 다시 로딩하도록 날림
			PrivateUserDetailFragment.userPortfolioOptional = Optional.empty();

			// 데이터 리스트 날림
			PrivateUserDetailFragment.dataList.clear();

			// shared adapter refresh
			PrivateUserDetailFragment.recyclerViewAdapter.notifyDataSetChanged();
		}
		catch (Exception ex) {
			// An out-of-range position throws at the first get calls, before any weight changes,
			// so nothing is swapped or uploaded.
			Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Fire-and-forget: each call is queued on one background thread, in call order, and sends the
	 * book with its current weight. Failures are only logged.
	 */
	private void updatePortfolioItemWeight(final String id, final UserPortfolioBook bookitem) {
		uploadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addPortfolioBook(id, bookitem);
				}
				catch (Exception ex) {
					Log.e("ORANGE", ex.getLocalizedMessage());
				}
			}
		});
	}
}
