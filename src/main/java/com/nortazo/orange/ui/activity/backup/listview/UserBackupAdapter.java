/*
 * Shows user backups in a RecyclerView, with each row giving name, device, time, size and account
 * id, plus the latest restore when there is one. Tapping a row's restore area opens a popup menu
 * offering restore, rename and delete; the first row is treated as the latest backup, gets its own
 * menu variant and cannot be deleted. Restore and delete each go through a confirmation
 * AlertDialog, which reports the choice as a CONFIRM or CANCEL message to a Handler. A delete runs
 * remotely on a worker thread and removes the row on the UI thread only after the remote call
 * returns. dataList is held by reference, so removals here change the caller's list.
 */
package com.nortazo.orange.ui.activity.backup.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.Const;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.UserBackup;
import com.nortazo.orange.model.event.OnDoRestoreEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.ui.activity.backup.UpdateBackupnameDialog;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.DataUtils;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class UserBackupAdapter extends RecyclerView.Adapter<UserBackupViewHolder> {

    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    private List<UserBackup> dataList;
    private Context          context;

    private LayoutInflater mInflater;

    /**
     * Message codes that the confirmation dialogs' buttons send to their Handler.
     */
    public static final int  CONFIRM = 0;
    public static final int  CANCEL  = 1;

    private AlertDialog progressDialog;

    /**
     * context must be an Activity and a FragmentActivity for the rename and delete paths, which
     * cast it to both.
     */
    public UserBackupAdapter(final Context context, final List<UserBackup> dataList) {
        this.mInflater = LayoutInflater.from(context);

        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public UserBackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View backupItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.backup_item, parent, false);
        return new UserBackupViewHolder(backupItemView);
    }

    @Override
    public void onBindViewHolder(final UserBackupViewHolder holder, int position) {
        try {
            UserBackup userBackup = dataList.get(position);

            // Backup metadata is read from the extras map; MapUtils returns null for a missing key
            // or a null map, and the branches below turn null into placeholders.
            final Map<String, Object> backup = userBackup.getExtras();
            
            final String backupDeviceName = MapUtils.getString(backup, "BACKUP_DEVICE_NAME");
            final Long backupTime = MapUtils.getLong(backup, "BACKUP_TIME");
            final Long backupSize = MapUtils.getLong(backup, "BACKUP_SIZE");

            // Each text view is set in both branches, so a recycled row never keeps a previous
            // backup's values.
            if (userBackup.getName() != null) {
                holder.txtBackupName.setText(userBackup.getName());
            } else {
                holder.txtBackupName.setText("");
            }

            if (StringUtils.isNotBlank(backupDeviceName)) {
                holder.txtBackupDevice.setText(backupDeviceName);
            } else {
                holder.txtBackupDevice.setText("-");
            }

            if (backupTime != null) {
                holder.txtBackupTime.setText(DateTimeUtils.formatTime(backupTime, Const.YYYY__MM__DD__HH__MM));
            } else {
                holder.txtBackupTime.setText("");
            }

            if (backupSize != null) {
                holder.txtBackupSize.setText(DataUtils.getFileSize(backupSize));
            } else {
                holder.txtBackupSize.setText("- MB");
            }

            if (StringUtils.isNotBlank(userBackup.getGoogleId())) {
                holder.txtBackupGoogleId.setText(userBackup.getGoogleId());
            } else {
                holder.txtBackupGoogleId.setText("");
            }


            // latest restore
            if (userBackup.getLatestRestore() != null) {
                // The restore block is shown or hidden on every bind, because recycled rows carry
                // the previous state.
                holder.layoutLatestRestore.setVisibility(View.VISIBLE);

                final Map<String, Object> restore = userBackup.getLatestRestore().getExtras();

                final String restoreDeviceName = MapUtils.getString(restore, "RESTORE_DEVICE_NAME");
                final Long restoreTime = MapUtils.getLong(restore, "RESTORE_TIME");

                if (StringUtils.isNotBlank(restoreDeviceName)) {
                    holder.txtLatestRestoreDevice.setText(restoreDeviceName);
                } else {
                    holder.txtLatestRestoreDevice.setText("-");
                }

                if (restoreTime != null) {
                    holder.txtLatestRestoreTime.setText(DateTimeUtils.formatTime(restoreTime, Const.YYYY__MM__DD__HH__MM));
                } else {
                    holder.txtLatestRestoreTime.setText("");
                }
            } else {
                holder.layoutLatestRestore.setVisibility(View.GONE);
            }

            // A new listener is made on every bind; it takes the row index from the view's tag
            // rather than from the captured position.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);

                    // Reads the tag set just after this listener is attached; for example, the row
                    // bound at position 0 yields isLatest true.
                    final Integer deletedPosition = (Integer) v.getTag();
                    final Object deletedObject = dataList.get(deletedPosition);

                    // Position 0 is the latest backup: it gets the first-item menu, is passed as
                    // latest to restore and rename, and is refused for deletion.
                    final boolean isLatest = deletedPosition == 0;

                    final int menuId;
                    if (isLatest) {
                        menuId = R.menu.backup_google_restore_in_backup_item_first_item;
                    } else {
                        menuId = R.menu.backup_google_restore_in_backup_item;
                    }

                    try {
                        // The popup is anchored to the row's name view and aligned to the right;
                        // any failure building or showing it is only logged.
                        final PopupMenu contextMenu = new PopupMenu(context, holder.txtBackupName);
                        contextMenu.getMenuInflater().inflate(menuId, contextMenu.getMenu());

                        contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    case R.id.btnRestore:

                                        // restore this backup
                                        newAskOption(new Handler(new Handler.Callback() {
                                            // The handler is created in the menu callback on the
                                            // UI thread, so this runs there; it posts the restore
                                            // event only on CONFIRM, and CANCEL does nothing.
                                            @Override
                                            public boolean handleMessage(@NonNull Message msg) {
                                                if (msg.what == CONFIRM) {

                                                    // do restore
                                                    EventBusUtils.post(
                                                            new OnDoRestoreEvent(
                                                                    userBackup,
                                                                    isLatest
                                                            )
                                                    );

                                                }

                                                return false;
                                            }
                                        })).show();

                                        break;
                                    case R.id.btnRename:
                                        // rename this backup
                                        UpdateBackupnameDialog dialog = new UpdateBackupnameDialog((Activity) context, userBackup);
                                        // Non-cancelable, so only the dialog's own close or send
                                        // path ends it; context is cast to Activity and
                                        // FragmentActivity here.
                                        dialog.setCancelable(false);
                                        dialog.setLatest(isLatest);
                                        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "updateBackupnameDialog");

                                        break;
                                    // For any row except the first, a confirmation dialog is
                                    // shown, and its answer goes to a ConfirmDeletedItem that
                                    // carries the row's object and position.
                                    case R.id.btnDelete:
                                        // if it is latest, show hint message; we do not delete latest backup.
                                        if (deletedPosition == 0) {
                                            // should not delete "Latest" backup.
                                            EventBusUtils.post(
                                                    OnShowToastEvent.fromMsgId("title_backup_restore_can_not_delete_latest",
                                                            CuteToast.WARN));

                                            return false;
                                        }

                                        // confirm delete
                                        newAskOptionDelete(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();

                                        break;
                                }

                                return true;
                            }
                        });

                        contextMenu.setGravity(Gravity.RIGHT);
                        contextMenu.show();
                    } catch (Exception e) {
                        Log.e("ORANGE", e.getLocalizedMessage(), e);
                    }
                }
            };

            // The tag stores the bind position for the listener to read back.
            holder.layoutRestore.setOnClickListener(onClick);
            holder.layoutRestore.setTag(position);

        } catch (Exception e) {
            // A failure while binding is only logged, so the row may be left partly filled.
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }

    // confirm restore dialog
    private AlertDialog newAskOption(final Handler handler) {
        // Texts are looked up by resource name through LangUtils on the main activity instance,
        // and the message is rendered as compact HTML. Each button sends CONFIRM or CANCEL to the
        // handler, then closes the dialog.
        String notice_text = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete");
        String ok_text     = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_yes");
        String cancel_text = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_backup_restore_ask_for_delete_no");

        return new AlertDialog.Builder(context)
                // set dialog message
                .setMessage(Html.fromHtml(notice_text, Html.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(ok_text,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(CONFIRM);

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(cancel_text,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(CANCEL);

                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Handler created on the UI thread that carries the row's object and position; on CONFIRM it
     * deletes the backup remotely and then removes the row, and other messages are ignored.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(final Object object, final Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Both services are picked for every message, including CANCEL.
            final INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            final IFirebaseRealtimeService realtimeService = RealtimeServiceFactory.pickService();

            if (msg.what == CONFIRM) {
                try {
                    final UserBackup userBackup = (UserBackup) object;

                    // The remote deletes block, so they run on a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Deletes the backup document by id; if this throws, the realtime
                                // delete and the list update are skipped and the error is only
                                // logged.
                                searchService.deleteUserBackup(userBackup.getId());

                                // if deleted element is first item, need to delete firebase realtime's reference
                                if (position == 0) {
                                    realtimeService.deleteUserBackup(userBackup.getUserId());
                                }

                                // notify data changed
                                ((Activity) context).runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // The row leaves the list only after
                                                // deleteUserBackup returns without an exception,
                                                // and on the UI thread that the list is drawn on.
                                                dataList.remove(userBackup);
                                                // notifyItemRemoved animates the removal, and
                                                // notifyItemRangeChanged rebinds the rows after it
                                                // so their tags hold the shifted positions. For
                                                // example, removing position 2 from 5 rows leaves 4
                                                // and rebinds 4 - 2 = 2 rows, positions 2 and 3.
                                                notifyItemRemoved(position);
                                                notifyItemRangeChanged(position, dataList.size() - position);

                                                // The success toast is posted through the event bus
                                                // on the main looper.
                                                Handler mHandler = new Handler(Looper.getMainLooper());
                                                mHandler.post(() -> EventBusUtils.post(
                                                        OnShowToastEvent.fromMsgId("title_delete_comment_success",
                                                                CuteToast.SUCCESS)));
                                            }
                                        }
                                );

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

    // confirm delete dialog
    private AlertDialog newAskOptionDelete(final Handler handler) {
        // Builds the delete confirmation the same way as newAskOption, but with a plain-text
        // message.
        String notice_text = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete");
        String ok_text     = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String cancel_text = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");

        return new AlertDialog.Builder(context)
                // set dialog message
                .setMessage(notice_text)
                .setPositiveButton(ok_text,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(CONFIRM);

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(cancel_text,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                handler.sendEmptyMessage(CANCEL);

                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Only swaps the reference and sends no change notification, so the caller must notify the
     * adapter.
     */
    public void setDataList(List<UserBackup> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        } else {
            return dataList.size();
        }
    }

    @Override
    public void onViewRecycled(@NonNull UserBackupViewHolder holder) {
        try {
            // Exceptions from the base recycle hook are logged instead of thrown.
            super.onViewRecycled(holder);

        } catch (Exception e) {
            Log.e("ORANGE", e.getLocalizedMessage());
        }
    }
}
