/*
 * Holds direct references to every child view of one comment row so that a RecyclerView adapter
 * can fill and toggle them without searching the view tree again. The constructor is the only code
 * here: it resolves each field once from the inflated row, and after that the adapter reads and
 * writes the public fields directly.
 */
package com.nortazo.orange.ui.community.listview;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.orange.R;
import com.like.LikeButton;
import com.webtoonscorp.android.readmore.ReadMoreTextView;

/**
 * RecyclerView reuses holders across positions, so text, visibility and listeners set on these
 * views stay from an earlier item unless the binding code resets them for the new one.
 */
public class CommentViewHolder extends RecyclerView.ViewHolder {
    public ImageView imgUserAvatar;
    public TextView txtUserName;
    public ImageView imageUserVip;
    public TextView txtReviewNote;
    public TextView txtQuoteNote;
    /**
     * The main comment body uses the read-more text view type from the imported library, as do the
     * quote and admin bodies, while the other text fields are plain TextViews.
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
    /**
     * The admin avatar, container, content and time form a separate group inside the same row,
     * apart from the user's own comment views.
     */
    public ImageView imgAdminAvatar;
    public LinearLayout layoutAdmin;
    public ReadMoreTextView  txtAdminContent;
    public TextView txtAdminTime;
    public LinearLayout layoutBook;
    public LinearLayout layoutBookCardView;
    public TextView txtTitle;
    public TextView txtAuthor;
    public ImageView imgCover;
    public LinearLayout layoutBookProgress;
    public LinearLayout layoutAddComment;
    public TextView txtNumOfComments;
    public LinearLayout layoutAddLike;
    public TextView txtNumOfLiked;
    /**
     * The like control uses the imported LikeButton type, kept beside its container and counter
     * text.
     */
    public LikeButton btnLike;
    public LinearLayout layoutAddBookmark;
    public ImageButton imageBookmark;

    /**
     * Each lookup searches only itemView's hierarchy and returns null when the layout lacks that
     * id, so every field depends on the inflated row layout defining all of these ids.
     */
    public CommentViewHolder(@NonNull View itemView) {
        super(itemView);
        imgUserAvatar = itemView.findViewById(R.id.imgUserAvatar);
        txtUserName = itemView.findViewById(R.id.txtUserName);
        imageUserVip = itemView.findViewById(R.id.imageUserVip);
        txtReviewNote = itemView.findViewById(R.id.txtReviewNote);
        txtQuoteNote = itemView.findViewById(R.id.txtQuoteNote);
        txtContent = itemView.findViewById(R.id.txtContent);
        layoutQuote = itemView.findViewById(R.id.layoutQuote);
        layoutQuoteContent = itemView.findViewById(R.id.layoutQuoteContent);
        txtQuoteContent = itemView.findViewById(R.id.txtQuoteContent);
        txtQuoteBookName = itemView.findViewById(R.id.txtQuoteBookName);
        txtQuoteAuthorName = itemView.findViewById(R.id.txtQuoteAuthorName);
        txtContentReview = itemView.findViewById(R.id.txtContentReview);
        txtTime = itemView.findViewById(R.id.txtTime);
        layoutDelete = itemView.findViewById(R.id.layoutDelete);
        layoutOpenQuote = itemView.findViewById(R.id.layoutOpenQuote);
        imgAdminAvatar = itemView.findViewById(R.id.imgAdminAvatar);
        layoutAdmin = itemView.findViewById(R.id.layoutAdmin);
        txtAdminContent = itemView.findViewById(R.id.txtAdminContent);
        txtAdminTime = itemView.findViewById(R.id.txtAdminTime);
        layoutBook = itemView.findViewById(R.id.layoutBook);
        layoutBookCardView = itemView.findViewById(R.id.layoutBookCardView);
        txtTitle = itemView.findViewById(R.id.txtTitle);
        txtAuthor = itemView.findViewById(R.id.txtAuthor);
        imgCover = itemView.findViewById(R.id.imgCover);
        layoutBookProgress = itemView.findViewById(R.id.layoutBookProgress);
        layoutAddComment = itemView.findViewById(R.id.layoutAddComment);
        txtNumOfComments = itemView.findViewById(R.id.txtNumOfComments);
        layoutAddLike = itemView.findViewById(R.id.layoutAddLike);
        txtNumOfLiked = itemView.findViewById(R.id.txtNumOfLiked);
        // findViewById is generic and takes its type from the field, so a view of another class
        // under this id would throw a ClassCastException here, while the holder is built.
        btnLike = itemView.findViewById(R.id.btnLike);
        layoutAddBookmark = itemView.findViewById(R.id.layoutAddBookmark);
        imageBookmark = itemView.findViewById(R.id.imageBookmark);
    }
}
