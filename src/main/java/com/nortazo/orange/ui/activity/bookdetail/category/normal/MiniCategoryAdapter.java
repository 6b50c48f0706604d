/*
 * Lists categories as compact rows; tapping any row opens BookRelatedActivity for that category,
 * whatever its type. Binding writes the name and attaches a listener that captures the row's
 * Category. The click animates the outer row, starts the activity from a worker thread and posts
 * OnSaveFavouriteCategoryEvent at once. setDataList only swaps the list reference, so the caller
 * must notify the adapter afterwards.
 */
package com.nortazo.orange.ui.activity.bookdetail.category.normal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.BookRelatedActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

public class MiniCategoryAdapter extends RecyclerView.Adapter<MiniCategoryViewHolder>  {
	private LayoutInflater mInflater;
	private Context context;
	private AlertDialog progressDialog;

	/**
	 * Shared by reference with the caller; getItemCount and binding always read the current
	 * reference.
	 */
	private List<Category> dataList;

	public MiniCategoryAdapter(Context context, List<Category> dataList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public MiniCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_mini, parent, false);
		return new MiniCategoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MiniCategoryViewHolder holder, int position) {
		try {
			final Category category = dataList.get(position);
			// Empty text for a null name clears any text left on a recycled row.
			if (category.getName() != null) {
				holder.txtName.setText(category.getName());
			} else {
				holder.txtName.setText("");
			}

			// Taps are taken on the inner name layout, but the animation below runs on the outer
			// parent layout so the whole row fades.
			holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlphaAnimationUtils.start(holder.layoutCatParent);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Every category is sent as a CATEGORY relation; relatedId is the
								// one id serialised by JsonUtils as a single-element list.
								Bundle bundle = new Bundle();
								bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
								bundle.putString("relatedParentId", category.getParentId());
								bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
								bundle.putString("relatedNote", category.getName());
								Intent intent = new Intent(context, BookRelatedActivity.class);
								intent.putExtras(bundle);
								context.startActivity(intent);
							} catch (Exception e) {
								// A failure to build or start the intent is logged and swallowed,
								// leaving only the animation and favourite event.
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}).start();
					// Sent on each tap without waiting for the worker thread.
					EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
				}
			});

		} catch (Exception e) {
			// Bind errors are logged; the holder then keeps its previous content.
			Log.e("ORANGE", e.getLocalizedMessage(), e);
		}
	}

	public void setDataList(List<Category> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

}
