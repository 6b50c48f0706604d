/*
 * Shows each category as a name chip in a flex-style list and turns a tap into navigation plus a
 * favourite-category event. onBindViewHolder fills the name and attaches a click listener that
 * captures that row's Category. The category's type picks the screen: a normal category opens
 * BookRelatedActivity, and a subject or topic opens QuotationsSubjectDetailActivity. The activity
 * is started from a worker thread, and OnSaveFavouriteCategoryEvent is posted on the click thread
 * without waiting for it. The adapter reads whatever list it was last given, so after setDataList
 * the caller must notify it of the change.
 */
package com.nortazo.orange.ui.activity.bookdetail.category.flex;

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
import com.nortazo.orange.model.CategoryType;
import com.nortazo.orange.model.RelatedTypeEnum;
import com.nortazo.orange.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.quotations.activity.subject.QuotationsSubjectDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;

public class MiniFlexCategoryAdapter extends RecyclerView.Adapter<MiniFlexCategoryViewHolder>  {
	private LayoutInflater mInflater;
	private Context context;
	private AlertDialog progressDialog;

	/**
	 * Held by reference, not copied; setDataList swaps the reference without any notify call.
	 */
	private List<Category> dataList;

	public MiniFlexCategoryAdapter(Context context, List<Category> dataList) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public MiniFlexCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_mini_flex, parent, false);
		return new MiniFlexCategoryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final MiniFlexCategoryViewHolder holder, int position) {
		try {
			final Category category = dataList.get(position);
			// A missing name is written as empty text, so a recycled holder never keeps the
			// previous row's name.
			if (category.getName() != null) {
				holder.txtName.setText(category.getName());
			} else {
				holder.txtName.setText("");
			}

			// The listener is replaced on every bind, so a recycled view always acts on the
			// category now at this position.
			holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlphaAnimationUtils.start(holder.layoutCatName);
					// normal categories open related books, subjects and topics open the subject detail
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A type that is neither normal, subject nor topic starts nothing,
								// but the favourite event below is still posted.
								if (CategoryType.normal == category.getType()) {
									Bundle bundle = new Bundle();
									bundle.putString("relatedType", RelatedTypeEnum.CATEGORY.name());
									bundle.putString("relatedParentId", category.getParentId());
									// relatedId carries the single id serialised by JsonUtils as a
									// one-element list, which matches the list form relatedId
									// expects.
									bundle.putString("relatedId", JsonUtils.objectToJson(Arrays.asList(category.getId())));
									bundle.putString("relatedNote", category.getName());
									Intent intent = new Intent(context, BookRelatedActivity.class);
									intent.putExtras(bundle);
									context.startActivity(intent);
								} else if (CategoryType.subject == category.getType() || CategoryType.topic == category.getType()) {
									Bundle bundle = new Bundle();
									bundle.putString("categoryId", category.getId());
									bundle.putString("title", category.getName());
									bundle.putString("prefix", category.getParentName());
									Intent intent = new Intent(context, QuotationsSubjectDetailActivity.class);
									intent.putExtras(bundle);
									context.startActivity(intent);
								}
							} catch (Exception e) {
								// Failures while building or starting the intent are only logged;
								// the tap then has no visible effect apart from the animation.
								Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
							}
						}
					}).start();
					// Posted on every tap, whatever the type, before the worker thread has
					// necessarily started the activity.
					EventBusUtils.post(new OnSaveFavouriteCategoryEvent(category.getId()));
				}
			});

		} catch (Exception e) {
			// If binding fails, the error is logged and the row keeps whatever text and listener
			// it had before.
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
