/*
 * Holds the views of one backup row, looked up once by id, so UserBackupAdapter can fill them on
 * every bind without searching the layout again.
 */
package com.nortazo.orange.ui.activity.backup.listview;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;

public class UserBackupViewHolder extends RecyclerView.ViewHolder {
    public TextView txtBackupName;
    public TextView txtBackupDevice;
    public TextView txtBackupTime;
    public TextView txtBackupSize;
    public TextView txtBackupGoogleId;
    /**
     * Click target for the row menu; the adapter stores the row position in its tag.
     */
    public LinearLayout layoutRestore;

    /**
     * Group shown only when the backup has a latest restore; the two text views below fill it.
     */
    public LinearLayout layoutLatestRestore;
    public TextView txtLatestRestoreDevice;
    public TextView txtLatestRestoreTime;
    

    public UserBackupViewHolder(View itemView) {
        super(itemView);

        txtBackupName = itemView.findViewById(R.id.txtBackupName);
        txtBackupDevice = itemView.findViewById(R.id.txtBackupDevice);
        txtBackupTime = itemView.findViewById(R.id.txtBackupTime);
        txtBackupSize = itemView.findViewById(R.id.txtBackupSize);
        txtBackupGoogleId = itemView.findViewById(R.id.txtBackupGoogleId);
        layoutRestore = itemView.findViewById(R.id.layoutRestore);

        layoutLatestRestore = itemView.findViewById(R.id.layoutLatestRestore);
        txtLatestRestoreDevice = itemView.findViewById(R.id.txtLatestRestoreDevice);
        txtLatestRestoreTime = itemView.findViewById(R.id.txtLatestRestoreTime);
    }
}
