/*
 * Binds a user's portfolio books to RecyclerView rows: each row shows a Glide-loaded cover, or an
 * empty card when the entry has no book id. The isPublic flag set at construction picks both the
 * empty-slot icon and the tap action, which is either opening the book through OpenBookService or
 * opening EditPortfolioBookDialog on the portfolio. Every bind also sizes the tile from screen
 * width, device type and orientation. onViewRecycled cancels the cover load. The Context passed in
 * is cast to Activity, and to FragmentActivity for editing.
 */
package com.nortazo.orange.ui.userdetail.listview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.R;
import com.nortazo.orange.model.UserPortfolio;
import com.nortazo.orange.model.UserPortfolioBook;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.ui.userdetail.EditPortfolioBookDialog;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.UIUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PortfolioBookAdapter extends RecyclerView.Adapter<PortfolioBookViewHolder> {

	private LayoutInflater mInflater;
	private Context context;
	private UserPortfolio portfolio;
	private List<UserPortfolioBook> dataList;
	/**
	 * When true, empty slots show the question icon and a tap opens the book; when false, empty
	 * slots show the add icon and a tap opens the edit dialog.
	 */
	private boolean isPublic;

	public PortfolioBookAdapter(Context context, UserPortfolio portfolio, List<UserPortfolioBook> dataList, boolean isPublic) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.portfolio = portfolio;
		this.dataList = dataList;
		this.isPublic = isPublic;
	}

	@Override
	public PortfolioBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portfolio_book_item, parent, false);
		return new PortfolioBookViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final PortfolioBookViewHolder holder, final int position) {
		// Any failure while binding is logged and the rest of the bind is skipped, so the holder
		// can keep views set up for its previous item.
		try {
			final UserPortfolioBook portfolioBook = dataList.get(position);

			if (portfolioBook.getTitle() != null) {
				holder.txtTitle.setText(portfolioBook.getTitle());
			}
			else {
				// Cleared explicitly because a recycled holder still carries the previous book's
				// title.
				holder.txtTitle.setText("");
			}

			if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
				String bookCover = "";
				if (portfolioBook.getExtras() != null && portfolioBook.getExtras().containsKey("BOOK_COVER")) {
					// bookCover stays empty when extras lack the key; a value that is not a String
					// throws ClassCastException here, outside the inner try, so the outer catch
					// logs it and ends the bind.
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
				// Starting a new load on the ImageView replaces any request left from the view's
				// previous item; placeholder, error and fallback all point to default_image.
				try {
					Glide.with(context).load("").diskCacheStrategy(GlideConst.defaultDiskCacheStrategy()).apply(GlideConst.defaultRequestOptions()).placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
				}
				catch (Exception ex) {
					Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
				}
				holder.cardViewImage.setVisibility(View.GONE);
				holder.cardViewImageEmpty.setVisibility(View.VISIBLE);
				if (isPublic) {
					holder.imageViewEmptyIcon.setImageResource(R.drawable.baseline_question_empty_portfolio_book_24);
				}
				else {
					holder.imageViewEmptyIcon.setImageResource(R.drawable.baseline_add_empty_portfolio_book_24);
				}
			}

			if (isPublic) {
				holder.layoutBookParent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AlphaAnimationUtils.start(v);
							// Checked again at tap time, so tapping an empty slot in public mode
							// only plays the animation.
							if (StringUtils.isNotBlank(portfolioBook.getBookId())) {
								OpenBookService.getInstance().openBook(context, portfolioBook.getBookId());
							}
						}
						catch (Exception ex) {
							Log.e("ORANGE", ex.getLocalizedMessage());
						}
					}
				});
			}
			else {
				holder.layoutBookParent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							AlphaAnimationUtils.start(v);
							// Both casts need the adapter's Context to be a FragmentActivity;
							// otherwise the ClassCastException is logged and no dialog appears.
							EditPortfolioBookDialog dlg = new EditPortfolioBookDialog((Activity) context, portfolio, portfolioBook);
							dlg.setCancelable(false);
							dlg.show(((FragmentActivity) context).getSupportFragmentManager(), "editPortfolioBookDialog");
						}
						catch (Exception ex) {
							Log.e("ORANGE", ex.getLocalizedMessage());
						}
					}
				});
			}

			resize(holder);
		}
		catch (Exception ex) {
			Log.e("ORANGE", ex.getLocalizedMessage());
		}
	}

	private void resize(final PortfolioBookViewHolder holder) {
		int screenWidth = UIUtils.getScreenWidth((Activity) context);
		int deviceMarginPx = 30;

		int size = (screenWidth - deviceMarginPx) / 3;

		// The multiplier depends on device type and orientation: 1.25 (landscape) or 1.9 on
		// tablets, 1.6 or 3.3 on phones; the result divided by 10, minus 10, becomes the tile
		// width.
		double screenPercentage = 0;
		if (UIUtils.isTablet(context)) {
			if (UIUtils.isLandscape(context)) {
				screenPercentage = (double) screenWidth * 1.25;
			}
			else {
				screenPercentage = (double) screenWidth * 1.9;
			}
		}
		else {
			if (UIUtils.isLandscape(context)) {
				screenPercentage = (double) screenWidth * 1.6;
			}
			else {
				screenPercentage = (double) screenWidth * 3.3;
			}
		}

		// Phone in portrait at 1080 px: 1080 * 3.3 = 3564, / 10 = 356, minus 10 = 346 wide, then
		// 346 * 20.5 / 14.5 = 489 high, and the parent tile gets 489 + 72 = 561.
		int coverWidth = (int) (screenPercentage / 10) - 10; // 10픽셀 빼보자
		// cover height from width, 14.5 : 20.5 ratio
		int coverHeight = (int) ((((double) coverWidth * 20.5) / 14.5));

		holder.cardViewImage.getLayoutParams().height = coverHeight;
		holder.cardViewImage.requestLayout();

		holder.layoutImage.getLayoutParams().height = coverHeight;
		holder.layoutImage.requestLayout();

		holder.layoutBookParent.getLayoutParams().width = coverWidth;
		// The parent is 72 px taller than the cover area, leaving room in the tile outside the
		// image.
		holder.layoutBookParent.getLayoutParams().height = (coverHeight + 72);
		holder.layoutBookParent.requestLayout();
	}

	/**
	 * Replaces the list without notifying the adapter; the caller has to trigger a refresh or the
	 * view keeps showing the old rows.
	 */
	public void setDataList(List<UserPortfolioBook> dataList) {
		this.dataList = dataList;
	}

	public void setPortfolio(UserPortfolio portfolio) {
		this.portfolio = portfolio;
	}

	@Override
	public int getItemCount() {
		if (dataList == null) {
			return 0;
		}
		return dataList.size();
	}

	@Override
	public void onViewRecycled(PortfolioBookViewHolder holder) {
		try {
			// Clearing the target cancels any cover load still pending, so it cannot finish into a
			// holder that has been rebound to another book.
			super.onViewRecycled(holder);

			// 이미지 리소스 해제
			Glide.with(context).clear(holder.imgCover);
		}
		catch (Exception ex) {
			Log.e("ORANGE", ex.getLocalizedMessage());
		}
	}
}
