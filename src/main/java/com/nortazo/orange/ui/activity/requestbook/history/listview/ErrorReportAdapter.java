/*
 * Binds a list of error reports into RecyclerView rows. Each row shows the signed-in user's name
 * and avatar (not the report's author), the report text and relative time, the first admin reply
 * if there is one, and a book taken from the report's extras. Deleting goes popup menu →
 * confirmation dialog → ConfirmDeletedItem handler. On CONFIRM, a background thread deletes the
 * report through the search service. Then, on the UI thread, the report is removed from dataList,
 * the adapter is notified, and a toast event and an OnDeleteErrorReportEvent are posted. The
 * context must be an Activity for that UI-thread step to run.
 */
package com.nortazo.orange.ui.activity.requestbook.history.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.ErrorReport;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnDeleteErrorReportEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ErrorReportAdapter extends RecyclerView.Adapter<ErrorReportViewHolder> {
    private LayoutInflater mInflater;
    private Context context;
    /**
     * The caller's list is stored by reference, so removals after a confirmed delete change the
     * caller's list as well.
     */
    private List<ErrorReport> dataList;
    /**
     * These are the Message.what codes the confirmation dialog sends; ConfirmDeletedItem acts only
     * on CONFIRM.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;
    private AlertDialog progressDialog;

    public ErrorReportAdapter(Context context, List<ErrorReport> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public ErrorReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row proper layout params while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.error_report_item, parent, false);
        return new ErrorReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ErrorReportViewHolder holder, final int position) {
        // Any exception in binding is logged and leaves the row partly bound, possibly still
        // holding a recycled row's values.
        try {
            ErrorReport errorReport = dataList.get(position);
            // The name label is always the current user's, suffixed with the localized "title_you"
            // string, e.g. a user named Ann shows as "Ann (<title_you text>)".
            User user = UserService.getInstance().getCurrentUser();
            if (user != null) {
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                holder.txtUserName.setText(String.format("%s (%s)", user.getName(),
                        langUtils.getStringResourceByName("title_you")));
            } else {
                holder.txtUserName.setText("N/A");
            }
            // Show content
            if (errorReport.getContent() != null) {
                holder.txtContent.setText(errorReport.getContent());
            } else {
                // Text is cleared rather than left untouched because holders are recycled and
                // would otherwise keep the previous row's content.
                holder.txtContent.setText("");
            }
            // Show time
            if (errorReport.getTime() != null) {
                // The time is treated as epoch milliseconds and shown relative to now, e.g. a time
                // one hour back gives text like "1 hour ago".
                CharSequence showTime = DateUtils.getRelativeTimeSpanString(errorReport.getTime());
                holder.txtTime.setText(showTime);
            } else {
                holder.txtTime.setText("");
            }

            // Show image
            try {
                if (user != null) {
                    if (!StringUtils.isBlank(user.getPhotoUrl())) {
                        try {
                            // Glide loads the photo asynchronously into the avatar, cropped to a
                            // circle, with the default image for the placeholder, error and
                            // null-URL cases.
                            Glide.with(context).load(user.getPhotoUrl())
                                    .transform(new CircleCrop())
                                    .apply(GlideConst.defaultRequestOptions())
                                    .placeholder(R.drawable.default_image)
                                    .error(R.drawable.default_image)
                                    .fallback(R.drawable.default_image)
                                    .into(holder.imgUserAvatar);
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        }
                    } else {
                        // With no photo URL, a round letter badge is drawn instead. An empty name
                        // makes charAt(0) throw, which the outer catch logs. The color is keyed on
                        // the user id, so the same user gets the same color every time.
                        String userNameFirstChar = String.valueOf(user.getName().charAt(0));
                        int color = ColorGenerator.MATERIAL.getColor(user.getId());
                        TextDrawable textDrawable = TextDrawable.builder().buildRound(userNameFirstChar, color);
                        holder.imgUserAvatar.setImageDrawable(textDrawable);
                    }
                }
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            View.OnClickListener deleteOC = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // The position comes from the tag set during binding, so it reflects the
                    // adapter position as of the last bind of this holder.
                    final int pos = (int) v.getTag(); //Get position from TAG
                    // The item and position captured here are handed to the confirmation handler,
                    // so the delete acts on what was shown when the menu opened.
                    final Object obj = dataList.get(pos);

                    PopupMenu popup = new PopupMenu(context, holder.layoutDelete);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.error_report_item_options_menu, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the btnDelete entry opens the confirmation; returning true
                            // marks every menu click as handled.
                            if (item.getItemId() == R.id.btnDelete) {
                                newAskOption(new ConfirmDeletedItem(obj, pos)).show();
                            }
                            return true;
                        }
                    });
                    popup.setGravity(Gravity.END);
                    popup.show();//showing popup menu
                }
            };
            holder.layoutDelete.setOnClickListener(deleteOC);
            // The tag is refreshed on every bind so the click listener reads this row's current
            // position.
            holder.layoutDelete.setTag(position);

            // The admin and book sections each catch their own errors, so a failure there does not
            // undo the fields already set.
            checkAdminComment(holder, errorReport);
            showBookInfo(holder, errorReport);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Handler that receives the dialog's CONFIRM/CANCEL message for one item. It is created with
     * the no-argument constructor, so it runs on the looper of the thread that built it.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object obj, Integer pos) {
            this.object = obj;
            this.position = pos;
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is picked on every message, including CANCEL, even though only CONFIRM
            // uses it.
            INewsSearchService searchService =
                    NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

            if (msg.what == CONFIRM) {
                try {
                    final ErrorReport errorReport = (ErrorReport) object;
                    // The delete runs off the main thread, while list and adapter changes must run
                    // on the UI thread, hence runOnUiThread. If deleteError throws, the error is
                    // logged and the row stays.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                searchService.deleteError(errorReport.getId());
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removal is by object, while notification uses the
                                        // captured position. E.g. deleting position 1 from 5 items
                                        // leaves 4, so rows 1 to 3 are rebound, and their delete
                                        // tags shift down to match.
                                        dataList.remove(errorReport);
                                        notifyItemRemoved(position);
                                        notifyItemRangeChanged(position, dataList.size() - position);
                                        showResult(new LangUtils(MainActivity.mainActivityInstance)
                                                .getStringResourceByName("title_delete_error_report_success"));
                                        EventBusUtils.post(new OnDeleteErrorReportEvent(errorReport.getId()));
                                    }
                                });
                            } catch (Exception e) {
                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Builds the delete confirmation with texts looked up by resource name. Yes sends CONFIRM and
     * No sends CANCEL, each then dismissing the dialog; no cancel listener is set, so closing the
     * dialog another way sends nothing.
     */
    private AlertDialog newAskOption(final Handler handler) {

        LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
        String title_ask_delete = langUtils.getStringResourceByName("title_ask_for_delete");
        String title_ask_delete_yes = langUtils.getStringResourceByName("title_ask_for_delete_yes");
        String title_ask_delete_no = langUtils.getStringResourceByName("title_ask_for_delete_no");
        return new AlertDialog.Builder(this.context)
                .setMessage(title_ask_delete)
                //set positive button
                .setPositiveButton(title_ask_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what would happen when positive button is clicked
                        handler.sendEmptyMessage(CONFIRM);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(title_ask_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //set what should happen when negative button is clicked
                        handler.sendEmptyMessage(CANCEL);
                        dialogInterface.dismiss();
                    }
                })
                .create();
    }

    private void showResult(String msg) {
        // The toast is not shown here; an event with INFO style is posted for a subscriber to
        // display.
        EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
    }

    private void checkAdminComment(ErrorReportViewHolder holder, ErrorReport errorReport) {
        try {
            // With no admin comments the "no comment" placeholder is shown; otherwise only the
            // first comment is displayed.
            if (CollectionUtils.isEmpty(errorReport.getAdminComments())) {
                holder.layoutAdmin.setVisibility(View.GONE);
                holder.layoutAdminNoComment.setVisibility(View.VISIBLE);
            } else {
                holder.layoutAdmin.setVisibility(View.VISIBLE);
                holder.layoutAdminNoComment.setVisibility(View.GONE);
                ErrorReport comment = errorReport.getAdminComments().get(0);

                // Show content
                if (comment.getContent() != null) {
                    holder.txtAdminContent.setText(comment.getContent());
                } else {
                    holder.txtAdminContent.setText("");
                }

                // Show image
                try {
                    // The admin avatar is the app's configured share icon URL, the same for every
                    // reply.
                    Glide.with(context).load(ConfigCacheService.getSettingShareIconUrl())
                            .transform(new CircleCrop())
                            .apply(GlideConst.defaultRequestOptions())
                            .placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image)
                            .fallback(R.drawable.default_image)
                            .into(holder.imgAdminAvatar);
                } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }

                // Show time
                if (comment.getTime() != null) {
                    CharSequence showTime = DateUtils.getRelativeTimeSpanString(comment.getTime());
                    holder.txtAdminTime.setText(showTime);
                } else {
                    holder.txtAdminTime.setText("");
                }
            }
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    private void showBookInfo(ErrorReportViewHolder holder, ErrorReport errorReport) {
        try {
            // Show book
            Map extras = errorReport.getExtras();
            // MapUtils.getMap yields null when extras is null, the key is missing or the value is
            // not a Map, and each case hides the book section.
            Map book = MapUtils.getMap(extras, "BOOK");
            if (book == null) {
                holder.layoutBook.setVisibility(View.GONE);
            } else {
                holder.layoutBook.setVisibility(View.VISIBLE);
                Map bookInfo = (Map) extras.get("BOOK");

                // Show title
                if (MapUtils.getString(bookInfo, "BOOK_NAME") != null) {
                    holder.txtTitle.setText(MapUtils.getString(bookInfo, "BOOK_NAME"));
                } else {
                    holder.txtTitle.setText("");
                }

                // Show author
                if (MapUtils.getString(bookInfo, "BOOK_AUTHOR") != null) {
                    holder.txtAuthor.setText(MapUtils.getString(bookInfo, "BOOK_AUTHOR"));
                } else {
                    holder.txtAuthor.setText("");
                }

                // Show image
                if (MapUtils.getString(bookInfo, "BOOK_COVER") != null) {
                    try {
                        Glide.with(context).load(MapUtils.getString(bookInfo, "BOOK_COVER"))
                                .apply(GlideConst.defaultRequestOptions())
                                .placeholder(R.drawable.default_image)
                                .error(R.drawable.default_image)
                                .fallback(R.drawable.default_image)
                                .into(holder.imgCover);
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                } else {
                    // Clearing cancels any Glide load still pending from a previous row, so it
                    // cannot overwrite the default cover set next.
                    Glide.with(context).clear(holder.imgCover);
                    holder.imgCover.setImageResource(R.drawable.default_image);
                }

                // Make clickable
                final String bookId = MapUtils.getString(bookInfo, "BOOK_ID");
                View.OnClickListener bookOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(holder.layoutBookCardView);
                        OpenBookService.getInstance().openBook(context, bookId);
                    }
                };
                if (MapUtils.getString(bookInfo, "BOOK_ID") != null) {
                    holder.layoutBookCardView.setClickable(true);
                    holder.layoutBookCardView.setOnClickListener(bookOnClick);
                } else {
                    holder.layoutBookCardView.setClickable(false);
                }
            }
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * No adapter notification is issued here, so the list shown won't refresh until the caller
     * notifies.
     */
    public void setDataList(List<ErrorReport> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }
}
