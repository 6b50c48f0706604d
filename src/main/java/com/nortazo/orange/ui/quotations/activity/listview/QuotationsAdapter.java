/*
 * Binds Quotations into quotations_item rows: the HTML description, the author name and a
 * formatted favourite count. A tap animates the row, then on a new thread saves the tapped
 * quotation as JSON under the state key LAST_BOOK_NAVIGATE and opens QuotationsDetailActivity with
 * its id. The public static helpers resizeTextView and adjustLayoutContent run on each bind.
 * resizeTextView picks text sizes from the plain-text length, and adjustLayoutContent sets side
 * padding from the screen width. checkCategoryIsCadao tests a category list against one fixed
 * parent id.
 */
package com.nortazo.orange.ui.quotations.activity.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Category;
import com.nortazo.orange.model.Quotations;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.ui.quotations.activity.home.QuotationsDetailActivity;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.HtmlUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;

import java.util.List;

public class QuotationsAdapter extends RecyclerView.Adapter<QuotationsViewHolder> {
    /**
     * Plain-text length thresholds for resizeTextView: above 100 characters the text shrinks once,
     * above 200 it shrinks again.
     */
    public static final int MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP1 = 100;
    public static final int MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP2 = 200;
    private List<Quotations> dataList;
    private LayoutInflater mInflater;
    private Context context;
    private AlertDialog progressDialog;

    public QuotationsAdapter(Context context, List<Quotations> data) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = data;
    }

    @NonNull
    @Override
    public QuotationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quotations_item, parent, false);

        return new QuotationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuotationsViewHolder holder, int pos) {
        try {
            final Quotations quotations = dataList.get(pos);
            if (quotations.getDescription() != null) {
                // This two-argument fromHtml exists from API level 24; the compact mode keeps
                // block spacing tight.
                holder.txtContent.setText(Html.fromHtml(quotations.getDescription(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.txtContent.setText("");
            }

            if (quotations.getAuthor() != null) {
                holder.txtAuthor.setText(quotations.getAuthor().getName());
            } else {
                holder.txtAuthor.setText("");
            }

            // Both the statistic and its count may be null and are checked in order; the count is
            // widened to long before formatting, and a missing value shows "0".
            if (quotations.getStatistic() != null && quotations.getStatistic().getFavoriteCount() != null) {
                holder.txtFavourite.setText(NumberUtils.formatViewCount(quotations.getStatistic().getFavoriteCount().longValue()));
            } else {
                holder.txtFavourite.setText("0");
            }

            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(holder.layoutQuotations);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("quotationsId", quotations.getId());

                                // Save state
                                StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                                // The save runs before startActivity on the same thread, so it has
                                // finished before the detail screen is launched.
                                stateRepository.save(new RealmState("LAST_BOOK_NAVIGATE", JsonUtils.objectToJson(quotations)));

                                Intent intent = new Intent(context, QuotationsDetailActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            } catch (Exception x) {
                                Log.w("ORANGE", "Unexpected error: " + x.getMessage(), x);
                            }
                        }

                    }).start();
                }
            };

            holder.layoutQuotations.setOnClickListener(onClickListener);

            // Padding and sizes are set on every bind because holders are reused for quotations of
            // different lengths.
            adjustLayoutContent(this.context, holder.layoutContent);
            resizeTextView(quotations.getDescription(), holder.txtContent, holder.txtAuthor);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Both checks are strict: 150 plain characters give 13sp content and 11.5sp author, exactly
     * 200 still gives 13sp, and exactly 100 gives 14.5sp.
     */
    public static void resizeTextView(String description, TextView txtContent, TextView txtAuthor) {
        int contentLength = calcContentLength(description);
        if (contentLength > MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP2) {
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
        } else if (contentLength > MAX_LENGTH_CONTENT_TO_ZOOM_IN_TEXT_SIZE_STEP1) {
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        } else {
            txtContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        }
    }

    /**
     * Counts the characters left once HtmlUtils strips the markup; if that throws, the raw length,
     * tags included, is used instead.
     */
    private static int calcContentLength(String description) {
        try {
            return HtmlUtils.htmlToTextSafe(description).length();
        } catch (Exception x) {
            return description.length();
        }
    }

    public static void adjustLayoutContent(Context context, LinearLayout layoutContent) {
        try {
            // getDimension already returns pixels for the current screen density; the int casts
            // below drop the fraction.
            float paddingTop = context.getResources().getDimension(R.dimen.quotations_content_padding_top);
            float paddingBottom = context.getResources().getDimension(R.dimen.quotations_content_padding_bottom);

            // Each side gets 18% of the screen width with integer division: 1080 px gives
            // 1080*18/100 = 194 px. The cast needs the context to be an Activity; otherwise the
            // exception is logged and the padding stays unchanged.
            int convertPxLeftRight = UIUtils.getScreenWidth((Activity) context) * 18 / 100;
            int convertPxTop = (int) paddingTop;
            int convertPxBottom = (int) paddingBottom;
            layoutContent.setPadding(convertPxLeftRight, convertPxTop, convertPxLeftRight, convertPxBottom);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * True as soon as one category's parentId equals the fixed id. An empty list gives false, and
     * so does a null list, through the catch. A null parentId does not match.
     */
    public static boolean checkCategoryIsCadao(List<Category> categories) {
        try {
            boolean isCadao = false;
            for (Category category : categories) {
                if ("e91eef059a29580addf8ca7c9727e778".equals(category.getParentId())) {
                    isCadao = true;
                    break;
                }
            }
            return isCadao;
        } catch (Exception x) {
            return false;
        }
    }

    public void setDataList(List<Quotations> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }

}
