/*
 * Shows the blocked users in a RecyclerView and lets the user unblock one after a confirmation.
 * onBindViewHolder fills each row from the item's extras map, opens the public profile when the
 * name or photo is tapped, and tags the delete button with its position. A delete tap opens a
 * dialog from newAskOption whose buttons send CONFIRM or CANCEL to a ConfirmDeletedItem handler.
 * On CONFIRM the deletion runs on a new thread, then the toast, the deletion event and the cache
 * clearing are posted back to the main thread. The adapter never edits dataList itself, and
 * setDataList does not notify, so callers must refresh it.
 */
package com.nortazo.orange.ui.community.blockedlist.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.UserBlockedItem;
import com.nortazo.orange.model.event.OnDeleteBlockedUserEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserCacheService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BlockedItemAdapter extends RecyclerView.Adapter<BlockedItemViewHolder> {

    /**
     * Used for Glide requests, for the confirmation dialog and for starting LoginActivity.
     */
    private Context context;

    private List<UserBlockedItem> dataList;

    private LayoutInflater mInflater;

    private AlertDialog progressDialog;


    public BlockedItemAdapter(Context context, List<UserBlockedItem> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public BlockedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; inflating against
        // the parent keeps the row's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_item, parent, false);
        return new BlockedItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(BlockedItemViewHolder holder, int position) {
        try {
            UserBlockedItem item = dataList.get(position);
            Map<String,Object> extras = item.getExtras();
            // A missing key becomes an empty string, but a value that is not a String throws here,
            // and the outer catch then leaves the row only partly bound.
            String userName = (extras.containsKey("USER_NAME")) ? (String)extras.get("USER_NAME") : "";
            String userPhoto = (extras.containsKey("USER_PHOTO")) ? (String)extras.get("USER_PHOTO") : "";

            // A blank name still sets empty text, so a recycled row never keeps the previous
            // user's name.
            if (StringUtils.isNotBlank(userName)) {
                holder.txtTitle.setText(userName);
            } else {
                holder.txtTitle.setText("");
            }

            try {
                // Failures are caught here so the click wiring below still runs; default_image
                // covers loading, failed and null sources.
                RequestBuilder<Drawable> builder = Glide.with(context).load(userPhoto).transform(new CircleCrop()).apply(GlideConst.defaultRequestOptions());
                builder.placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image)
                        .fallback(R.drawable.default_image)
                        .into(holder.imgCover);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }

            // The row position is read from the view tag when the delete button is clicked
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tag is set after the listener is attached, which is fine because it
                        // is read only at click time and holds the position from the last bind.
                        Integer itemPosition = (Integer) v.getTag();
                        Object blockedItem = dataList.get(itemPosition);
                        // The no-argument Handler binds to this click thread's looper, so the
                        // dialog's messages arrive on the main thread; userName is the value
                        // captured at bind time.
                        AlertDialog alertDialog = newAskOption(new ConfirmDeletedItem(blockedItem, itemPosition), userName);
                        alertDialog.show();
                    } catch (Exception e) {
                        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            };

            holder.layoutDelete.setOnClickListener(listener);
            holder.layoutDelete.setTag(position);

            // A minimal User holding only the id, name and photo, enough for the profile screen
            // opened by either tap.
            User user = new User();
            user.setId(item.getId());
            user.setName(userName);
            user.setPhotoUrl(userPhoto);
            holder.txtTitle.setOnClickListener((txtTitle) -> {
                PublicUserDetailHelper.openUserDetail(context, user, false);
            });

            holder.imgCover.setOnClickListener((imgCover) -> {
                PublicUserDetailHelper.openUserDetail(context, user, false);
            });

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Called from the worker thread when sign-in has been lost; it shows an info toast, starts
     * LoginActivity with an empty bundle, and shows an error toast if starting the activity
     * throws.
     */
    private void askLogin(Context context) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle dataBundle = new Bundle();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(dataBundle);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }



    public void setDataList(List<UserBlockedItem> dataList) {
        this.dataList = dataList;
    }

    /**
     * The handler receives CONFIRM or CANCEL, and both buttons also dismiss the dialog. userName
     * fills the format placeholder in title_comment_unblock_ask.
     */
    private AlertDialog newAskOption(Handler handler, String userName) {
        // userName fills the format placeholder, so an empty name yields the sentence with nothing
        // in that slot.
        String title = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_unblock_ask"), userName);
        String yesTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String noTitle = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The message is queued and handled after dismiss, on the handler's looper, not
                // inside this call.
                handler.sendEmptyMessage(BlockedItemAdapter.CONFIRM);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(BlockedItemAdapter.CANCEL);
                dialog.dismiss();
            }
        };

        return new AlertDialog.Builder(this.context)
                .setMessage(title)
                .setPositiveButton(yesTitle, listener)
                .setNegativeButton(noTitle, cancelListener)
                .create();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, giving zero rows instead of an exception.
        return (dataList == null) ? 0 : dataList.size();
    }

    /**
     * Message codes for the confirmation dialog; only CONFIRM starts an unblock, and CANCEL is
     * ignored by ConfirmDeletedItem.
     */
    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    @Override
    public void onViewRecycled(BlockedItemViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Clearing the request stops a slow photo load from landing on a row that now shows
            // another user.
            Glide.with(this.context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    /**
     * Receives the dialog result for one item; the item is stored as Object and cast back to
     * UserBlockedItem on CONFIRM.
     */
    private class ConfirmDeletedItem extends Handler {

        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BlockedItemAdapter.CONFIRM) {
                try {
                    UserBlockedItem item = (UserBlockedItem) this.object;
                    // Checked on the main thread first; a signed-out user gets no feedback here,
                    // so askLogin below runs only if sign-in is lost before the worker thread
                    // checks again.
                    if (!UserService.getInstance().isSignedIn()) {
                        return;
                    }
                    // The block-list deletion runs on its own thread to keep it off the main
                    // thread; each confirmed unblock starts a new thread.
                    Thread loginThread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!UserService.getInstance().isSignedIn()) {
                                            askLogin(context);
                                            return;
                                        }

                                        User currentUser = UserService.getInstance().getCurrentUser();
                                        // The deletion uses the signed-in user's id and the
                                        // blocked user's id; if it throws, nothing is posted back
                                        // and only the error toast below appears.
                                        UserBlockListService.getInstance().deleteBlockedUserId(currentUser.getId(), item.getId());

                                        // Toasts, events and cache clearing are sent to the main
                                        // looper because this code runs on the worker thread.
                                        Handler mainHandler = new Handler(Looper.getMainLooper());
                                        final Runnable runnable = () -> {
                                            try {
                                                Map<String,Object> extras = item.getExtras();
                                                String userName = (extras.containsKey("USER_NAME")) ? (String)extras.get("USER_NAME") : "";

                                                // The success text is looked up by resource name and
                                                // formatted with the blocked user's name, as in the
                                                // dialog.
                                                final String msg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_unblock_success");
                                                EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(msg, userName), CuteToast.DELETE));
                                                // Announces the unblocked id to event subscribers;
                                                // this adapter's list and rows are not changed here.
                                                EventBusUtils.post(new OnDeleteBlockedUserEvent(item.getId()));

                                                // Invalidate cached screens after the unblock
                                                UserCacheService.getInstance().cleanAllActivityScreen();
                                                UserCacheService.getInstance().cleanMyselfActivityScreen();
                                                UserCacheService.getInstance().cleanAfterChangeComment();

                                            } catch (Exception e) {
                                                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                                            }
                                        };
                                        mainHandler.post(runnable);
                                    } catch (Exception ex) {
                                        // A failed deletion is logged and shown as an error toast,
                                        // since the dialog is already gone.
                                        Log.w("ORANGE", "Unexpected error: " + ex.getMessage(), ex);
                                        // Posted straight from the worker thread through the event
                                        // bus, unlike the success path, which goes through the
                                        // main handler.
                                        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                    }
                                }
                            }
                    );

                    loginThread.start();

                } catch (Exception ex) {
                    // Catches a failed cast or thread start; an unblock that fails here is only
                    // logged.
                    Log.e("ORANGE", ex.getLocalizedMessage());
                }
            }
        }
    }
}
