/*
 * Looks up the views of one reply row in comment_item_child once, when the holder is created, and
 * keeps them in public fields. The adapter sets them directly on each bind instead of searching
 * the row again. Each field matches the view whose id has the same name.
 */
package com.nortazo.orange.ui.activity.commentdetail.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.like.LikeButton;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

public class ChildCommentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public ImageView imageUserVip;
    public TextView txtPrimaryAuthor;
    /**
     * The reply text view, a ReadMoreTextView, which the adapter fills with the comment content.
     */
    public ReadMoreTextView txtContent;
    public TextView txtTime;
    /**
     * This field holds the options button; the adapter stores the row position in its tag and
     * shows it only to the reply's author.
     */
    public LinearLayout layoutDelete;
    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    /**
     * The like toggle; layoutAddLike forwards its taps here through performClick.
     */
    public LikeButton btnLike;

    public ChildCommentViewHolder(@NonNull View itemView) {
        super(itemView);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        imageUserVip = itemView.findViewById(R.id.imageUserVip);
        txtPrimaryAuthor = itemView.findViewById(R.id.txtPrimaryAuthor);
        txtContent = itemView.findViewById(R.id.txtContent);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
        layoutAddLike = itemView.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = itemView.findViewById(R.id.txtNumOfLiked);
        btnLike = itemView.findViewById(R.id.btnLike);

    }
}
