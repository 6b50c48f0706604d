/*
 * Binds a list of UserKeyword rows into flex-wrapped items, one name per item. Tapping an item
 * plays an alpha animation and posts an OnOpenSearchKeywordEvent carrying that keyword's name on
 * the event bus, so listeners elsewhere handle the search. setDataList only swaps the list
 * reference, so the owner must call notifyDataSetChanged afterwards, as SearchCategoryFragment
 * does.
 */
package com.nortazo.orange.ui.search.book.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.nortazo.orange.model.UserKeyword;
import com.nortazo.orange.model.event.OnOpenSearchKeywordEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;

import java.util.List;

public class TopKeywordAdapter extends RecyclerView.Adapter<TopKeywordViewHolder> {

	private LayoutInflater mInflater;
	private List<UserKeyword> dataList;
	private AlertDialog progressDialog;
	private Context context;

	// data is passed into the constructor
	public TopKeywordAdapter(Context context, List<UserKeyword> dataList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dataList = dataList;
	}

	@Override
	public TopKeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TopKeywordViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.top_keyword_item_flex, parent, false));
	}

	@Override
	public void onBindViewHolder(final TopKeywordViewHolder holder, final int position) {
		try {
			final UserKeyword data = dataList.get(position);
			if (data != null) {
				holder.txtName.setText(data.getName());
			} else {
				holder.txtName.setText("");
			}

			// The listener is replaced on every bind, so a recycled holder always posts the
			// keyword of the row now at this position.
			holder.layoutCatName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						AlphaAnimationUtils.start(holder.layoutCatName);
						EventBusUtils.post(new OnOpenSearchKeywordEvent(data.getName()));
					} catch (Exception e) {
						Log.e("ORANGE", e.getLocalizedMessage());
					}
				}
			});
		} catch (Exception e) {
			Log.e("ORANGE", e.getLocalizedMessage());
		}

	}

	public void setDataList(List<UserKeyword> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero items, so the adapter can exist before data arrives.
		return dataList == null ? 0 : dataList.size();
	}
}
