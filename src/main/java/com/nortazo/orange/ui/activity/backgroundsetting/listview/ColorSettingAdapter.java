/*
 * Shows each ColorSetting as a rounded tile whose background is built in code: a four-stop
 * gradient or a single colour, with a border when the entry is selected. A tap posts
 * OnColorSettingSelectEvent, marks that entry as the only selected one in the list and redraws all
 * rows. A long press opens a popup whose copy item puts the entry's exported JSON on the clipboard
 * and posts a toast event. The list passed in is used directly, so selection flags change on the
 * caller's own objects.
 */
package com.nortazo.orange.ui.activity.backgroundsetting.listview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.BackgroundSettingToExport;
import com.nortazo.orange.model.ColorSetting;
import com.nortazo.orange.model.event.OnColorSettingSelectEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;

public class ColorSettingAdapter extends RecyclerView.Adapter<ColorSettingViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Entries are drawn in list order; the tap handler changes the selection flags on these
     * objects in place.
     */
    private List<ColorSetting> dataList;

    public ColorSettingAdapter(Context context, List<ColorSetting> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ColorSettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the item XML's layout
        // params while leaving the attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.color_setting_item, parent, false);
        return new ColorSettingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorSettingViewHolder holder, int position) {
        try {
            final ColorSetting colorSetting = dataList.get(position);
            // A selected entry gets a 6-pixel border. A width of 0 draws no visible outline, so
            // the same setStroke call serves both states.
            int width = colorSetting.isSelected() ? 6 : 0;

            if (colorSetting.isColorGradient()) {
                // All four colours run from top-left to bottom-right, so a gradient entry shows
                // four evenly spaced stops.
                int[] colors = new int[]{colorSetting.getColor1(), colorSetting.getColor2(), colorSetting.getColor3(), colorSetting.getColor4()};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                // setCornerRadii takes an x and a y radius for each of the four corners, hence
                // eight values; 30 on all of them gives uniform rounded corners.
                float[] corners = new float[8];
                for (int i=0; i<8; i++) {
                    corners[i] = 30f;
                }
                gradientDrawable.setCornerRadii(corners);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke(width, context.getColor(R.color.colorBackgroundSettingSelectedItemBorder)); // set stroke width and stroke color
                holder.cardViewColor.setBackground(gradientDrawable);
            } else {
                // A solid entry still uses a GradientDrawable, repeating color1 at both ends, so
                // it gets the same corners and border as a gradient entry.
                int[] colors = new int[]{colorSetting.getColor1(), colorSetting.getColor1()};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                float[] corners = new float[8];
                for (int i=0; i<8; i++) {
                    corners[i] = 30f;
                }
                gradientDrawable.setCornerRadii(corners);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setStroke(width, context.getColor(R.color.colorBackgroundSettingSelectedItemBorder)); // set stroke width and stroke color
                holder.cardViewColor.setBackground(gradientDrawable);
            }

            holder.cardViewColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tapping the tile that is already selected posts nothing and changes no
                        // flags; only the redraw below still runs.
                        if (!colorSetting.isSelected()) {
                            OnColorSettingSelectEvent event = new OnColorSettingSelectEvent(colorSetting.getColor1(),
                                    colorSetting.getColor2(), colorSetting.getColor3(), colorSetting.getColor4());
                            // The event carries the four colours plus the bound position, so a
                            // subscriber knows which entry was chosen.
                            event.setIdx(position);
                            EventBusUtils.post(event);
                            colorSetting.setSelected(true);
                            // Every other entry is cleared, so only the tapped entry keeps its
                            // flag.
                            for (ColorSetting setting : dataList) {
                                if (setting != colorSetting) {
                                    setting.setSelected(false); // reset all, except selected
                                }
                            }
                        }
                        // Every row has to be rebound to redraw the borders, because the stroke
                        // width is only computed in onBindViewHolder.
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage(), ex);
                    }
                }
            });

            holder.cardViewColor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        // long click - to open options menu
                        PopupMenu popup = new PopupMenu(context, holder.cardViewColor);
                        popup.getMenuInflater().inflate(R.menu.color_setting_options_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.btnCopy) {
                                    try {
                                        // copy to clipboard
                                        ClipData colorcode = ClipData.newPlainText("colorHex", JsonUtils.objectToJson(BackgroundSettingToExport.toExport(colorSetting)));
                                        ClipboardManager clipboardColorCode = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardColorCode.setPrimaryClip(colorcode);
                                        // The toast text joins two string resources looked up by
                                        // name through the main activity instance; the toast
                                        // itself is shown by whatever subscribes to
                                        // OnShowToastEvent.
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_background_setting_color_hex") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
                                    } catch (Exception e) {
                                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                                // Returning true marks every menu item click as handled, including
                                // items other than copy.
                                return true;
                            }
                        });
                        popup.show();
                    } catch (Exception ex) {
                        Log.e("ORANGE", ex.getLocalizedMessage(), ex);
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            // An exception anywhere in binding is logged, and the row keeps whatever was set
            // before the failure.
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only the reference is replaced and no change notification is sent here, so the view updates
     * only when the caller notifies the adapter.
     */
    public void setDataList(List<ColorSetting> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // dataList must not be null here, so both the constructor and setDataList are expected to
        // receive a non-null list.
        return dataList.size();
    }
}
