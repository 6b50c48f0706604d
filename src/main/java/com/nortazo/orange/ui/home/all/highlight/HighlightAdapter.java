/*
 * Binds a list of Book objects to highlight rows in a RecyclerView. Each row shows the title,
 * author, genre, cover and favourite count, a "Full" badge and hot/status labels, and its cover is
 * sized from the screen width and device orientation. onCreateViewHolder inflates the row,
 * onBindViewHolder fills it from the book at that position, and onViewRecycled cancels the cover
 * load before the holder is reused. Tapping a row saves the book as JSON under the state key
 * LAST_BOOK_NAVIGATE and then, on a new thread, opens BookDetailActivity with the book id.
 */
package com.nortazo.orange.ui.home.all.highlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nortazo.orange.BookDetailActivity;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookType;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LabelHotUtils;
import com.nortazo.orange.utils.LabelStatusUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HighlightAdapter extends RecyclerView.Adapter<HighlightBookViewHolder> {

	private Context context;
	/**
	 * Kept by reference from the constructor or setDataList; getItemCount and onBindViewHolder
	 * both read it directly.
	 */
	private List<Book> dataList;
	private ViewPager2 viewPager;
	/**
	 * Replaced with a new dialog, built from context and the Custom style, on every row tap.
	 */
	private AlertDialog progressDialog;

	public HighlightAdapter(Context context, List<Book> dataList, ViewPager2 viewPager) {
		this.context = context;
		this.dataList = dataList;
		this.viewPager = viewPager;
	}

	@NonNull
	@Override
	public HighlightBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_item_highlight, parent, false);
		return new HighlightBookViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull HighlightBookViewHolder holder, int position) {
		// A single outer try wraps the whole bind, so an exception in any step logs a warning and
		// skips the remaining steps, and views after that point keep what a previous bind left in
		// the holder.
		try {
			Book book = dataList.get(position);

			// Set Texts
			if (book.getName() != null) {
				holder.txtTitle.setText(book.getName());
			} else {
				// Cleared explicitly so a recycled holder does not keep the previous book's title.
				holder.txtTitle.setText("");
			}

			if (book.getAuthor() != null) {
				// The prefix is a string resource looked up by name through the main activity,
				// giving a line such as "<prefix>: <author name>".
				String txtAuthorPrefix = new LangUtils(MainActivity.mainActivityInstance)
						.getStringResourceByName("title_tab_author");
				holder.txtAuthor.setText(txtAuthorPrefix + ": " + book.getAuthor().getName());
			} else {
				holder.txtAuthor.setText("");
			}

			// The genre line appears only when getAllCategoryIds is non-null. The primary category
			// wins; otherwise supplementary names are joined, so categories A and B give
			// "<prefix>: A, B". With neither, the text is just the prefix and ": ".
			if (book.getAllCategoryIds() != null) {
				String txtGenrePrefix = new LangUtils(MainActivity.mainActivityInstance)
						.getStringResourceByName("title_tab_genre");
				StringBuilder sbCat = new StringBuilder();
				if (book.getCategory() != null) {
					sbCat.append(book.getCategory().getName());
				} else if (!CollectionUtils.isEmpty(book.getSupplementCategories())) {
					List<String> catNames = new ArrayList<>();
					for (Category cat : book.getSupplementCategories()) {
						catNames.add(cat.getName());
					}
					sbCat.append(StringUtils.join(catNames, ", "));
				}

				holder.txtCategory.setText(txtGenrePrefix + ": " + sbCat.toString());
			} else {
				holder.txtCategory.setText("");
			}

			// Set cover image
			try {
				// default_image is shown while loading, on a load error and when the cover URL is
				// null. The separate try keeps a Glide failure from skipping the badge, count and
				// click setup below.
				RequestBuilder<Drawable> request = Glide.with(context)
						.load(BookCoverUtils.getCoverUrl(book))
						.diskCacheStrategy(GlideConst.defaultDiskCacheStrategy())
						.apply(GlideConst.defaultRequestOptions())
						.placeholder(R.drawable.default_image)
						.error(R.drawable.default_image)
						.fallback(R.drawable.default_image);
				request.into(holder.imgCover);
			} catch (Exception e) {
				Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			}

			// Add label Full for story
			if (BookType.story_epub == book.getBookType()) {
				// The badge is shown only for story_epub books whose status equals "Full" in any
				// case. Every other path sets it to GONE, which also clears it on a recycled row.
				if ("Full".equalsIgnoreCase(book.getStatus())) {
					holder.imgFullLabel.setVisibility(View.VISIBLE);
				} else {
					holder.imgFullLabel.setVisibility(View.GONE);
				}
			} else {
				holder.imgFullLabel.setVisibility(View.GONE);
			}

			// Set favorite count
			if (book.getStatistic() != null && book.getStatistic().getFavoriteCount() != null) {
				holder.txtFavourite.setText(NumberUtils.formatViewCount(book.getStatistic().getFavoriteCount()));
			} else {
				// With no statistic or no favourite count, "0" is shown instead of formatting a
				// null.
				holder.txtFavourite.setText("0");
			}

			// The listener captures the book from this bind, so a tap opens whichever book the row
			// was last bound to.
			View.OnClickListener handleOpenBook = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlphaAnimationUtils.start(holder.layoutBook);
					progressDialog = new SpotsDialog(context, R.style.Custom);
					// The state save comes before the activity start, so LAST_BOOK_NAVIGATE
					// already holds this book when BookDetailActivity is launched; the only extra
					// passed is bookId.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Bundle bundle = new Bundle();
								bundle.putString("bookId", book.getId());
								new StateRepository(MyApplication.getAppContext().getApplicationContext())
										.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(book)));
								Intent intent = new Intent(context, BookDetailActivity.class);
								intent.putExtras(bundle);
								context.startActivity(intent);
							} catch (Exception e) {
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}).start();
				}
			};

			holder.layoutBook.setOnClickListener(handleOpenBook);

			// RESIZE WIDTH/HEIGHT
			resize(holder);
			// RESIZE LAYOUT
			resizeLayout(holder);

			LabelHotUtils.customizeLabelBookHighlight(book, holder.layoutLabelHot);
			LabelStatusUtils.customizeLabelBookHighlight(book, holder.layoutLabelStatus);
			holder.layoutFavourite.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * The cover width is a share of the screen width minus 10 px: 32% on phone portrait, 16% on
	 * tablet portrait and 10% in landscape on either. The height keeps a 14.5:20.5 ratio, so a
	 * 1080 px phone in portrait gives 345 - 10 = 335 px wide and (int)(335 * 20.5 / 14.5) = 473 px
	 * tall.
	 */
	private void resize(HighlightBookViewHolder holder) {
		double width = UIUtils.getScreenWidth(MainActivity.mainActivityInstance);
		int imageWidth = (int) (width * 3.2 / 10) - 10;
		if (UIUtils.isTablet(MyApplication.getAppContext())) {
			if (!UIUtils.isLandscape(MyApplication.getAppContext())) {
				imageWidth = (int) (width * 1.6 / 10) - 10;
			} else {
				imageWidth = (int) (width * 1.0 / 10) - 10;
			}
		} else {
			if (UIUtils.isLandscape(MyApplication.getAppContext())) {
				imageWidth = (int) (width * 1.0 / 10) - 10;
			}
		}

		int imageHeight = (int) (imageWidth * 20.5 / 14.5);
		holder.cardViewImage.getLayoutParams().width = imageWidth;
		holder.cardViewImage.getLayoutParams().height = imageHeight;
		holder.cardViewImage.requestLayout();

		// RESIZE LABEL HOT
		float labelHotMaxWidthPercent = 0.78F;
		// The hot label may use at most 78% of the cover width on phone portrait and 60% on
		// tablets or in landscape; the 335 px cover above allows (int)(261.3) = 261 px.
		if (UIUtils.isTablet(MyApplication.getAppContext()) || UIUtils.isLandscape(MyApplication.getAppContext())) {
			labelHotMaxWidthPercent = 0.6F;
		}

		int labelHotWidth = (int) (imageWidth * labelHotMaxWidthPercent);
		holder.txtLabelHot.setMaxWidth(labelHotWidth);
		holder.txtLabelHot.requestLayout();

	}

	/**
	 * Splits the row between cover and info by layout weight. Tablets and any portrait device use
	 * the two integer resources; only phones in landscape get the fixed 25/75 split.
	 */
	private void resizeLayout(HighlightBookViewHolder holder) {
		LinearLayout layoutImage = holder.layoutImage;
		LinearLayout layoutInfo = holder.layoutInfo;

		if (UIUtils.isTablet(context) || !UIUtils.isLandscape(context)) {
			layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(
					context.getResources().getInteger(R.integer.book_item_highlight_layout_image_weight)));
			layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(
					context.getResources().getInteger(R.integer.book_item_highlight_layout_info_weight)));
		} else {
			layoutImage.setLayoutParams(UIUtils.createWeightHorizontalLayout(25.0f));
			layoutInfo.setLayoutParams(UIUtils.createWeightHorizontalLayout(75.0f));
		}

	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

	// Method to set the data list
	public void setDataList(List<Book> newDataList) {
		// Only swaps the list reference that getItemCount and onBindViewHolder read.
		this.dataList = newDataList;
	}

	@Override
	public void onViewRecycled(@NonNull HighlightBookViewHolder holder) {
		try {
			super.onViewRecycled(holder);

			// Cancels any pending Glide load into this holder's cover so the reused row does not
			// receive the old image.
			Glide.with(context).clear(holder.imgCover);
		} catch (Exception e) {
			Log.e("ORANGE", e.getLocalizedMessage());
		}
	}


}
