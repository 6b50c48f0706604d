/*
 * Holds the child views of one comment row, looked up once in the constructor so that an adapter
 * can bind each row by reading and writing these public fields instead of calling findViewById on
 * every bind. The fields fall into groups by their ids: the user header, the main text, a quote
 * block with book and author labels, an admin block, and an action bar with comment, like and
 * bookmark controls. The holder sets no text, visibility or listeners itself; all of that is left
 * to whichever code binds it.
 */
package com.nortazo.orange.ui.activity.bookdetail.comment.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.like.LikeButton;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public ImageView imageUserVip;
    public TextView txtReviewNote;
    public TextView txtQuoteNote;

    /**
     * ReadMoreTextView from the readmore library; the same type is used for the quote text and the
     * admin text.
     */
    public ReadMoreTextView txtContent;

    public RelativeLayout layoutQuote;
    public LinearLayout layoutQuoteContent;
    public ReadMoreTextView txtQuoteContent;
    public TextView txtQuoteBookName;
    public TextView txtQuoteAuthorName;

    public TextView txtContentReview;
    public TextView txtTime;
    public LinearLayout layoutDelete;
    public LinearLayout layoutOpenQuote;

    public ImageView imgAdminAvatar;
    public LinearLayout layoutAdmin;
    public ReadMoreTextView txtAdminContent;
    public TextView txtAdminTime;

    public LinearLayout layoutAddComment;
    public TextView txtNumOfComments;

    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    /**
     * LikeButton comes from the com.like library, not the platform, so its state is set through
     * that library's API.
     */
    public LikeButton btnLike;

    public LinearLayout layoutAddBookmark;
    public ImageButton imageBookmark;

    /**
     * Receives the already inflated row view; the caller chooses and inflates the layout.
     */
    public CommentViewHolder(View v) {
        super(v);
        // findViewById returns null for any id missing from the inflated layout, and nothing here
        // checks for it, so the layout passed in must contain every id below or the binder will
        // hit a null field.
        imgUserAvatar = v.findViewById(R.id.imgUserAvatar);
        txtUserName = v.findViewById(R.id.txtUserName);
        imageUserVip = v.findViewById(R.id.imageUserVip);
        txtReviewNote = v.findViewById(R.id.txtReviewNote);
        txtQuoteNote = v.findViewById(R.id.txtQuoteNote);
        txtContent = v.findViewById(R.id.txtContent);
        layoutQuote = v.findViewById(R.id.layoutQuote);
        layoutQuoteContent = v.findViewById(R.id.layoutQuoteContent);
        txtQuoteContent = v.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = v.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = v.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview = v.findViewById(R.id.txtContentReview);
        txtTime = v.findViewById(R.id.txtTime);
        layoutDelete = v.findViewById(R.id.layoutDelete);
        layoutOpenQuote = v.findViewById(R.id.layoutOpenQuote);
        imgAdminAvatar = v.findViewById(R.id.imgAdminAvatar);
        layoutAdmin = v.findViewById(R.id.layoutAdmin);
        txtAdminContent = v.findViewById(R.id.txtAdminContent);
        txtAdminTime = v.findViewById(R.id.txtAdminTime);
        layoutAddComment = v.findViewById(R.id.layoutAddComment);
        txtNumOfComments = v.findViewById(R.id.txtNumOfComments);
        layoutAddLike = v.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = v.findViewById(R.id.txtNumOfLiked);
        btnLike = v.findViewById(R.id.btnLike);
        layoutAddBookmark = v.findViewById(R.id.layoutAddBookmark);
        imageBookmark = v.findViewById(R.id.imageBookmark);
    }

}
