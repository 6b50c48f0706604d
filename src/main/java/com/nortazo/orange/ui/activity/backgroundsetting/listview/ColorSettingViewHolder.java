/*
 * Holds the item's cardViewColor layout, looked up once per inflated row, so binding can restyle
 * it without repeated findViewById calls.
 */
package com.nortazo.orange.ui.activity.backgroundsetting.listview;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class ColorSettingViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout cardViewColor;


    public ColorSettingViewHolder(View itemView) {
        super(itemView);
        cardViewColor = itemView.findViewById(R.id.cardViewColor);
    }
}
