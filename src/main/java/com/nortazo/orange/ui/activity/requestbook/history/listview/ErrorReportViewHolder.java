/*
 * Caches the views of one error-report row, looking each up by id once when the row layout is
 * created, so that binding can set them directly without searching again. The fields form three
 * groups used by the adapter: the user's own entry with its delete button, the admin reply block
 * with its no-comment placeholder, and the book card.
 */
package com.nortazo.orange.ui.activity.requestbook.history.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

public class ErrorReportViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public ReadMoreTextView txtContent;
    public TextView txtTime;
    public LinearLayout layoutDelete;
    public ImageView imgAdminAvatar;
    public LinearLayout layoutAdmin;
    public ReadMoreTextView txtAdminContent;
    public TextView txtAdminTime;
    public LinearLayout layoutAdminNoComment;
    public LinearLayout layoutBook;
    public LinearLayout layoutBookCardView;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imgCover;

    /**
     * findViewById returns null for an id absent from the inflated layout. Any such field would
     * then fail when bound, and the adapter's catch blocks would log the error.
     */
    public ErrorReportViewHolder(View itemView) {
        super(itemView);
        this.imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        this.txtUserName = itemView.findViewById(R.id.txtUserName);
        this.txtContent = itemView.findViewById(R.id.txtContent);
        this.txtTime = itemView.findViewById(R.id.txtTime);
        this.layoutDelete = itemView.findViewById(R.id.layoutDelete);

        this.imgAdminAvatar = itemView.findViewById(R.id.imgAdminAvatar);
        this.layoutAdmin = itemView.findViewById(R.id.layoutAdmin);
        this.txtAdminContent = itemView.findViewById(R.id.txtAdminContent);
        this.txtAdminTime = itemView.findViewById(R.id.txtAdminTime);
        this.layoutAdminNoComment = itemView.findViewById(R.id.layoutAdminNoComment);

        this.layoutBook = itemView.findViewById(R.id.layoutBook);
        this.layoutBookCardView = itemView.findViewById(R.id.layoutBookCardView);
        this.txtTitle = itemView.findViewById(R.id.txtTitle);
        this.txtAuthor = itemView.findViewById(R.id.txtAuthor);
        this.imgCover = itemView.findViewById(R.id.imgCover);
    }
}
