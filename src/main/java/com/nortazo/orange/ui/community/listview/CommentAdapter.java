/*
 * Binds a list of community comments to RecyclerView rows and wires each row's actions: opening
 * profiles, reviews and comment details, liking, bookmarking, quoting, blocking and deleting.
 * onBindViewHolder fills the row according to comment type, then calls checkAction, checkBookInfo,
 * checkUserVip and checkOpenQuote. Several of these read local state or remote services on
 * background threads and post view updates back to the main looper. Most actions post events
 * through EventBusUtils for other components to handle. Delete and block confirmations instead
 * flow from AlertDialog buttons into Handler subclasses. The adapter holds the caller's comment
 * list by reference and changes comment objects in place (statistics, extras).
 */
package com.nortazo.orange.ui.community.listview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.LoginActivity;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.BookStatistic;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.RealmState;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnAddBlockedUserEvent;
import com.nortazo.orange.model.event.OnAddBookmarkCommentLogEvent;
import com.nortazo.orange.model.event.OnAddCommentStarEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnAddFavouriteCommentLogEvent;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnDeleteCommentEvent;
import com.nortazo.orange.model.event.OnDeleteFavouriteCommentEvent;
import com.nortazo.orange.model.event.OnOpenEditorCommentEvent;
import com.nortazo.orange.model.event.OnOpenQuoteEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCommentCountEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.CommentBookmarkService;
import com.nortazo.orange.service.ConfigCacheService;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.OpenBookService;
import com.nortazo.orange.service.UserBlockListService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.commentdetail.CommentDetailActivity;
import com.nortazo.orange.ui.activity.review.ReviewActivity;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.JsonUtils;
import com.nortazo.orange.utils.LangUtils;
import com.nortazo.orange.utils.NumberUtils;
import com.nortazo.orange.utils.UIUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.Tooltip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rows are bound by position against dataList. A null list makes the adapter report no rows.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentViewHolder> {

  private AlertDialog progressDialog;

  /**
   * Message codes that the confirm dialogs send to their Handler. ConfirmDeletedItem and
   * ConfirmBlockedItem act only on CONFIRM; a CANCEL message reaches them and does nothing.
   */
  public static final int CONFIRM = 0;
  public static final int CANCEL = 1;

  private LayoutInflater mInflater;
  private List<Comment> dataList;
  private Context context;
  /**
   * Set only when the constructor's context is an Activity, otherwise null. Review launching,
   * login prompts, like handling, clipboard copying and the quote event all go through it.
   */
  private Activity activity;
  /**
   * When false, the options button stays hidden on every row, so block, delete and edit cannot be
   * reached from this list.
   */
  private boolean showDelete = false;

  private static Map<String, String> favouriteIdMap = new HashMap<>();

  /**
   * Keeps the passed list by reference instead of copying it, so changes made by either side are
   * seen by the other. Notify calls are still needed for rows to redraw.
   */
  public CommentAdapter(Context context, List<Comment> dataList, boolean showDelete) {
    mInflater = LayoutInflater.from(context);
    this.context = context;
    this.dataList = dataList;
    this.showDelete = showDelete;
    if (context instanceof Activity) {
      this.activity = (Activity) context;
    }
  }

  /**
   * Every comment type uses the same row layout. Type differences are handled only by toggling
   * visibility in onBindViewHolder.
   */
  @Override
  public CommentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.comment_item_community, parent, false);
    return new CommentViewHolder(view);
  }

  /**
   * Binding runs in two guarded stages. Any exception in the first stage (text, avatar,
   * type-specific views) is logged and returns before the second stage wires the options menu and
   * the helper checks. Every branch sets visibility explicitly because holders are reused and keep
   * whatever the previous comment left.
   */
  @Override
  public void onBindViewHolder(CommentViewHolder holder, int position) {
    Comment comment;
    try {
      comment = dataList.get(position);

      // Rows without a user show "N/A" as the name and get no profile-opening listener on it.
      if (comment.getUser() != null) {
        holder.txtUserName.setText(comment.getUser().getName());

        int nameColor;
        // Authors whose email ConfigCacheService reports as admin get the highlight colour.
        // Everyone else gets the normal colour, which must be set here so a reused row does not
        // keep the highlight.
        if (ConfigCacheService.isAdmin(comment.getUser().getEmail())) {
          nameColor = context.getResources().getColor(R.color.colorTextHighlight, null);
        } else {
          nameColor = context.getResources().getColor(R.color.colorText, null);
        }
        holder.txtUserName.setTextColor(nameColor);
        holder.txtUserName.setOnClickListener(
            nextView -> PublicUserDetailHelper.openUserDetail(context, comment.getUser()));
      } else {
        holder.txtUserName.setText("N/A");
      }

      // There are three layouts. A review shows only the review text and note. A quote shows the
      // comment text plus the quoted passage block. Anything else, including a null type, falls to
      // plain comment text.
      boolean isReview = CommentType.review.equals(comment.getType());
      boolean isQuote = CommentType.quote.equals(comment.getType());

      if (isReview) {
        holder.txtContent.setVisibility(View.GONE);
        holder.layoutQuote.setVisibility(View.GONE);
        holder.txtContentReview.setVisibility(View.VISIBLE);
        holder.txtReviewNote.setVisibility(View.VISIBLE);
        holder.txtQuoteNote.setVisibility(View.GONE);
        holder.layoutOpenQuote.setVisibility(View.GONE);
        if (comment.getContent() != null) {
          holder.txtContentReview.setText(comment.getContent());
        } else {
          holder.txtContentReview.setText("");
        }
        // Tapping the review text opens ReviewActivity with the comment id passed as reviewId. If
        // activity is null or the launch throws, the inner catch shows an error toast instead.
        holder.txtContentReview.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              AlphaAnimationUtils.start(v);
              try {
                Bundle bundle = new Bundle();
                bundle.putString("reviewId", comment.getId());

                Intent intent = new Intent(activity, ReviewActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
              } catch (Exception ex) {
                EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
              }
            } catch (Exception e) {
              Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
          }
        });
      } else if (isQuote) {
        holder.txtContent.setVisibility(View.VISIBLE);
        holder.layoutQuote.setVisibility(View.VISIBLE);
        holder.txtContentReview.setVisibility(View.GONE);
        holder.txtReviewNote.setVisibility(View.GONE);
        holder.txtQuoteNote.setVisibility(View.VISIBLE);
        holder.layoutOpenQuote.setVisibility(View.GONE);
        if (comment.getContent() != null) {
          // Quote rows give the comment text 10 dp on the left, top and right, converted to pixels
          // for the current screen density.
          holder.txtContent.setText(comment.getContent());
          ((LinearLayout.LayoutParams) holder.txtContent.getLayoutParams()).setMargins(
              UIUtils.dpiToPixel(context, 10), UIUtils.dpiToPixel(context, 10),
              UIUtils.dpiToPixel(context, 10), 0);
        } else {
          holder.txtContent.setText("");
        }
        if (comment.getQuote() != null) {
          holder.txtQuoteContent.setText(comment.getQuote());
        } else {
          holder.txtQuoteContent.setText("");
        }

        // Book name and author come from the BOOK map inside the comment's extras. A missing
        // extras map or BOOK entry blanks both fields, and missing keys inside BOOK default to
        // empty text.
        if (comment.getExtras() != null
            && MapUtils.getObject(comment.getExtras(), "BOOK", null) != null) {
          Map book = (Map) MapUtils.getObject(comment.getExtras(), "BOOK");
          holder.txtQuoteBookName.setText(MapUtils.getString(book, "BOOK_NAME", ""));
          holder.txtQuoteAuthorName.setText(MapUtils.getString(book, "BOOK_AUTHOR", ""));
        } else {
          holder.txtQuoteBookName.setText("");
          holder.txtQuoteAuthorName.setText("");
        }

        // long click
        View.OnLongClickListener quoteLongClickEvent = new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            openMenuQuote(holder, comment);
            // Returning true consumes the long press, so on release the view's click listener
            // does not run.
            return true;
          }
        };
        // Long-pressing the outer quote block, the quote text, the book name or the author opens
        // the copy/goto menu.
        holder.layoutQuote.setOnLongClickListener(quoteLongClickEvent);
        holder.txtQuoteContent.setOnLongClickListener(quoteLongClickEvent);
        holder.txtQuoteBookName.setOnLongClickListener(quoteLongClickEvent);
        holder.txtQuoteAuthorName.setOnLongClickListener(quoteLongClickEvent);

        // click
        View.OnClickListener quoteClickEvent = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              AlphaAnimationUtils.start(v);
              // A short tap reveals layoutOpenQuote at full opacity. Tapping that layout then
              // opens the same menu, via the listener set in checkOpenQuote.
              holder.layoutOpenQuote.setVisibility(View.VISIBLE);
              holder.layoutOpenQuote.setAlpha(1f);

              // The timer runs 7 s with 100 ms ticks, and only ticks in the last 2 s fade the
              // layout. That is about 20 ticks at 0.02 each, so alpha falls from 1 to roughly 0.6
              // before onFinish hides the layout.
              new CountDownTimer(7000, 100) {
                public void onTick(long millisUntilFinished) {
                  try {
                    if (millisUntilFinished < 2000) {
                      holder.layoutOpenQuote.setAlpha(holder.layoutOpenQuote.getAlpha() - 0.02f);
                    }
                  } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                  }
                }

                public void onFinish() {
                  try {
                    holder.layoutOpenQuote.setVisibility(View.GONE);
                  } catch (Exception e) {
                    Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                  }
                }
              }.start();
            } catch (Exception e) {
              Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
          }
        };
        // Short taps are caught on the content container, the book name and the author. Long
        // presses also cover the outer layout and the quote text view.
        holder.layoutQuoteContent.setOnClickListener(quoteClickEvent);
        holder.txtQuoteBookName.setOnClickListener(quoteClickEvent);
        holder.txtQuoteAuthorName.setOnClickListener(quoteClickEvent);
      } else {
        holder.txtContent.setVisibility(View.VISIBLE);
        holder.layoutQuote.setVisibility(View.GONE);
        holder.txtContentReview.setVisibility(View.GONE);
        holder.txtReviewNote.setVisibility(View.GONE);
        holder.txtQuoteNote.setVisibility(View.GONE);
        holder.layoutOpenQuote.setVisibility(View.GONE);
        if (comment.getContent() != null) {
          holder.txtContent.setText(comment.getContent());
        } else {
          holder.txtContent.setText("");
        }
      }

      // createdTime takes precedence over time when both are set. The text is relative to now, so
      // a timestamp ten minutes old renders as something like "10 minutes ago".
      Long time = comment.getCreatedTime() != null ? comment.getCreatedTime() : comment.getTime();
      if (time != null) {
        CharSequence conversationTime = DateUtils.getRelativeTimeSpanString(time);
        holder.txtTime.setText(conversationTime);
      } else {
        holder.txtTime.setText("");
      }

      // Without a user, the options button is hidden and the avatar image view is not touched.
      if (comment.getUser() == null) {
        holder.layoutDelete.setVisibility(View.GONE);
      } else {
        // A user with a photo URL gets a circle-cropped image loaded by Glide. default_image is
        // shown while loading, on error, and when the model is null.
        if (StringUtils.isNotBlank(comment.getUser().getPhotoUrl())) {
          try {
            Glide.with(context).load(comment.getUser().getPhotoUrl())
                .transform(new CircleCrop())
                .apply(GlideConst.defaultRequestOptions())
                .placeholder(R.drawable.default_image).error(R.drawable.default_image)
                .fallback(R.drawable.default_image)
                .into(holder.imgUserAvatar);
          } catch (Exception e2) {
            Log.w("ORANGE", "Unexpected error: " + e2.getMessage(), e2);
          }
        } else {
          try {
            // Without a photo, a round drawable shows the first character of the name on a colour
            // ColorGenerator.MATERIAL derives from the user id. The same user therefore gets the
            // same colour in every row. An empty or null name throws here; the exception is logged
            // and the image view is left unchanged.
            String displayText = String.valueOf(comment.getUser().getName().charAt(0));
            int color = ColorGenerator.MATERIAL.getColor(comment.getUser().getId());
            TextDrawable drawableAvatar = TextDrawable.builder().buildRound(displayText, color);
            holder.imgUserAvatar.setImageDrawable(drawableAvatar);
          } catch (Exception e2) {
            Log.w("ORANGE", "Unexpected error: " + e2.getMessage(), e2);
          }
        }

        try {
          // The options button appears only when the adapter allows deletion and a current user
          // exists.
          if (showDelete && UserService.getInstance().getCurrentUser() != null) {
            holder.layoutDelete.setVisibility(View.VISIBLE);
          } else {
            holder.layoutDelete.setVisibility(View.GONE);
          }
          holder.imgUserAvatar.setOnClickListener(
              nextView -> PublicUserDetailHelper.openUserDetail(context, comment.getUser()));
        } catch (Exception e) {
          Log.e("ORANGE", e.getLocalizedMessage());
          return;
        }
      }
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage());
      return;
    }

    try {
      View.OnClickListener onDeleteComment = new View.OnClickListener() {
        public void onClick(final View v) {
          AlphaAnimationUtils.start(v);

          // The row index is read back from the button's tag, set below to the bound position.
          // That index picks the comment object handed to the confirm handlers.
          final int deletedPosition = (Integer) v.getTag();
          final Object deletedObject = dataList.get(deletedPosition);

          // The signed-in author of the comment gets the owner menu, and anyone else gets the
          // public one. isSignedIn is checked first, so getCurrentUser is dereferenced only for a
          // signed-in user.
          int idMenuDelete = UserService.getInstance().isSignedIn()
              && UserService.getInstance().getCurrentUser().getId()
              .equals(comment.getUser().getId())
              ? R.menu.comment_item_options_menu
              : R.menu.comment_item_options_menu_public;

          PopupMenu popup = new PopupMenu(context, holder.txtUserName);
          MenuInflater inflater = popup.getMenuInflater();
          inflater.inflate(idMenuDelete, popup.getMenu());
          // The listener handles the block, delete and edit item ids. Block and delete each show
          // their own confirm dialog, and edit posts an editor event. Every item click is reported
          // as handled.
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
              int itemId = item.getItemId();
              if (itemId == R.id.btnBlock) {
                newAskBlockOption(new ConfirmBlockedItem(deletedObject, deletedPosition), comment)
                    .show();
              } else if (itemId == R.id.btnDelete) {
                newAskOption(new ConfirmDeletedItem(deletedObject, deletedPosition)).show();
              } else if (itemId == R.id.btnEdit) {
                EventBusUtils.post(new OnOpenEditorCommentEvent(comment));
              }
              return true;
            }
          });
          popup.setGravity(Gravity.START);
          popup.show();
        }
      };

      holder.layoutDelete.setOnClickListener(onDeleteComment);
      // The tag must be refreshed on every bind because holders move between positions, and the
      // delete handler relies on it to find the comment.
      holder.layoutDelete.setTag(position);

      // These helpers run after the options wiring. Several of them start background threads, so
      // their effects on the row can arrive after binding has returned.
      checkAction(holder, comment);
      checkBookInfo(holder, comment);
      checkUserVip(holder, comment);
      checkOpenQuote(holder, comment);
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage());
    }
  }

  /**
   * Builds, but does not show, a yes/no dialog whose prompt is a LangUtils format string filled
   * with the author's name. Each button sends CONFIRM or CANCEL to the given Handler and then
   * dismisses the dialog.
   */
  private AlertDialog newAskBlockOption(Handler eventCallback, Comment comment) {
    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
    String questionMsg =
        String.format(langUtils.getStringResourceByName("title_comment_block_ask"),
            comment.getUser().getName());
    String txtBtnYes = langUtils.getStringResourceByName("title_block_dialog_ok");
    String txtBtnNo = langUtils.getStringResourceByName("title_block_dialog_cancel");

    return new AlertDialog.Builder(context)
        .setMessage(questionMsg)
        .setPositiveButton(txtBtnYes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            eventCallback.sendEmptyMessage(CONFIRM);
            dialog.dismiss();
          }
        })
        .setNegativeButton(txtBtnNo, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            eventCallback.sendEmptyMessage(CANCEL);
            dialog.dismiss();
          }
        })
        .create();
  }

  /**
   * Opening a quote is left to whatever handles OnOpenQuoteEvent. The adapter passes the comment
   * and its activity, which may be null.
   */
  private void openQuote(Comment comment) {
    EventBusUtils.post(new OnOpenQuoteEvent(comment, this.activity));
  }

  /**
   * Same shape as newAskBlockOption but with fixed delete texts. The caller must call show() on
   * the returned dialog.
   */
  private AlertDialog newAskOption(Handler acceptance) {
    LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
    String questionMsg = langUtils.getStringResourceByName("title_ask_for_delete");
    String txtBtnYes = langUtils.getStringResourceByName("title_ask_for_delete_yes");
    String txtBtnNo = langUtils.getStringResourceByName("title_ask_for_delete_no");

    return new AlertDialog.Builder(context)
        .setMessage(questionMsg)
        .setPositiveButton(txtBtnYes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            acceptance.sendEmptyMessage(CONFIRM);
            dialog.dismiss();
          }
        })
        .setNegativeButton(txtBtnNo, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            acceptance.sendEmptyMessage(CANCEL);
            dialog.dismiss();
          }
        })
        .create();
  }

  /**
   * Shows msg as an info toast by posting an event instead of creating a toast here.
   */
  private void showResult(String msg) {
    EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
  }

  /**
   * Swaps the list reference only. The caller must notify the adapter for rows to redraw.
   */
  public void setDataList(List<Comment> dataList) {
    this.dataList = dataList;
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so the RecyclerView shows no rows instead of throwing.
    return dataList == null ? 0 : dataList.size();
  }

  /**
   * Wires comment, like and bookmark actions and then the counters. An exception in one step skips
   * the steps after it and logs a single warning.
   */
  private void checkAction(CommentViewHolder holder, Comment comment) {
    try {
      checkAddComment(holder, comment);
      checkAddLike(holder, comment);
      checkAddBookmark(holder, comment);
      showActionResult(holder, comment);
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  /**
   * A count is formatted through NumberUtils.formatViewCount only when it is positive. Null
   * statistics, null counts, zero and negative values all show "0".
   */
  private void showActionResult(final CommentViewHolder holder, final Comment comment) {
    try {
      if (comment.getStatistic() != null) {
        BookStatistic statistic = comment.getStatistic();
        if (statistic.getReviewCount() != null && statistic.getReviewCount() > 0) {
          holder.txtNumOfComments.setText(NumberUtils.formatViewCount(
              statistic.getReviewCount()));
        } else {
          holder.txtNumOfComments.setText("0");
        }
      } else {
        holder.txtNumOfComments.setText("0");
      }

      if (comment.getStatistic() != null) {
        BookStatistic statistic = comment.getStatistic();
        if (statistic.getFavoriteCount() != null && statistic.getFavoriteCount() > 0) {
          holder.txtNumOfLiked.setText(NumberUtils.formatViewCount(
              statistic.getFavoriteCount()));
        } else {
          holder.txtNumOfLiked.setText("0");
        }
      } else {
        holder.txtNumOfLiked.setText("0");
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  private void checkAddComment(CommentViewHolder holder, Comment comment) {
    // The content text and the comment button share this listener. It runs on a new thread, first
    // saving the whole comment as JSON under LAST_COMMENT_NAVIGATE and then starting
    // CommentDetailActivity with commentId. The save therefore finishes before the launch.
    View.OnClickListener openCommentDetail = new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        new Thread(new Runnable() {
          public void run() {
            try {
              Bundle bundle = new Bundle();
              bundle.putString("commentId", comment.getId());
              StateRepository stateRepository = new StateRepository(
                  MyApplication.getAppContext().getApplicationContext());
              stateRepository.save(
                  new RealmState("LAST_COMMENT_NAVIGATE", JsonUtils.objectToJson(comment)));

              Intent intent = new Intent(context, CommentDetailActivity.class);
              intent.putExtras(bundle);
              context.startActivity(intent);
            } catch (Exception e) {
              Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
          }
        }).start();
      }
    };
    holder.txtContent.setOnClickListener(openCommentDetail);
    holder.layoutAddComment.setOnClickListener(openCommentDetail);
  }

  private void checkAddLike(CommentViewHolder holder, Comment comment) {
    // Reads the per-comment liked flag, stored locally under HAS_COMMENT_LIKED_ plus the id, on a
    // worker thread. The button state is queued to the main looper before the listener is
    // attached, and both posts run in that order.
    new Thread(new Runnable() {
      public void run() {
        try {
          String likedKey = "HAS_COMMENT_LIKED_" + comment.getId();
          StateRepository stateRepository =
              new StateRepository(MyApplication.getAppContext().getApplicationContext());
          boolean isLike = stateRepository.isExists(likedKey);
          showLikeInfo(holder, isLike);

          new Handler(Looper.getMainLooper()).post(() -> {
            // Both callbacks route to handleLikeClick, which decides between add and remove from
            // the stored flag, not from which callback fired.
            holder.btnLike.setOnLikeListener(new OnLikeListener() {
              @Override public void liked(LikeButton likeButton) {
                handleLikeClick(holder, comment);
              }

              @Override public void unLiked(LikeButton likeButton) {
                handleLikeClick(holder, comment);
              }
            });
          });
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }
    }).start();

    // Taps on the surrounding like area are forwarded as a click on the like button itself.
    holder.layoutAddLike.setOnClickListener(new View.OnClickListener() {
      public void onClick(final View v) {
        try {
          holder.btnLike.performClick();
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }
    });
  }

  /**
   * Called from the like button callbacks. It re-reads the stored liked flag, then on the UI
   * thread computes the new count and posts events; it reads the key but never writes it. Example:
   * with favoriteCount 5 and no stored flag, the star event carries 5 and +1, the row shows 6, the
   * button turns liked, and add and log events are posted. With the flag present, the row shows 4
   * and only a delete event is posted.
   */
  private void handleLikeClick(final CommentViewHolder holder, final Comment comment) {
    try {
      String likedKey = "HAS_COMMENT_LIKED_" + comment.getId();
      StateRepository stateRepository =
          new StateRepository(MyApplication.getAppContext().getApplicationContext());
      boolean isLike = stateRepository.isExists(likedKey);
      // Requires a non-null activity. With a plain Context, the exception is caught and logged and
      // nothing changes.
      activity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            // A null statistic or count counts as 0, so a first like on a comment without
            // statistics gives 1.
            final long countBeforeUpdate = comment.getStatistic() != null
                && comment.getStatistic().getFavoriteCount() != null
                ? comment.getStatistic().getFavoriteCount()
                : 0;
            final long currentCount = countBeforeUpdate + (isLike ? -1 : 1);

            OnAddCommentStarEvent onAddCommentStarEvent =
                new OnAddCommentStarEvent(comment.getId(), countBeforeUpdate,
                    isLike ? -1 : 1);
            onAddCommentStarEvent.setBookId(comment.getBookId());
            EventBusUtils.post(onAddCommentStarEvent);

            // The count update is queued behind the current UI task. A missing statistic object is
            // created on the comment, so later binds of this comment see the new value.
            new Handler(Looper.getMainLooper()).post(() -> {
              try {
                BookStatistic statistic = comment.getStatistic();
                if (statistic == null) {
                  statistic = new BookStatistic();
                  comment.setStatistic(statistic);
                }

                statistic.setFavoriteCount(currentCount);

                String formattedViewCount =
                    NumberUtils.formatViewCount(comment.getStatistic().getFavoriteCount());
                holder.txtNumOfLiked.setText(formattedViewCount);
                showLikeInfo(holder, !isLike);
              } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
              }
            });
            // isLike is the state before the tap. An existing like therefore leads to a delete
            // event, and no like leads to an add event.
            Object favouriteEvent = isLike ? new OnDeleteFavouriteCommentEvent(comment.getId())
                : new OnAddFavouriteCommentEvent(comment.getId());
            EventBusUtils.post(favouriteEvent);

            if (!isLike) {
              EventBusUtils.post(new OnAddFavouriteCommentLogEvent(comment));
            }
          } catch (Exception e) {
            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
          }
        }
      });
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  /**
   * Posts to the main looper, so it can be called from worker threads such as the one in
   * checkAddLike.
   */
  private void showLikeInfo(CommentViewHolder holder, boolean statusLike) {
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        holder.btnLike.setLiked(statusLike);
      } catch (Exception e) {
        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
      }
    });
  }

  /**
   * Shows the filled icon when bookmarked and the outline icon otherwise. It posts to the main
   * looper because checkAddBookmark calls it from a worker thread.
   */
  private void showBookmarkStatus(CommentViewHolder holder, boolean statusBookmark) {
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        if (statusBookmark) {
          holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_fill_19);
        } else {
          holder.imageBookmark.setImageResource(R.drawable.baseline_bookmark_19);
        }
      } catch (Exception e) {
        Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
      }
    });
  }

  /**
   * Shows a sign-in-required toast and opens LoginActivity with an empty extras bundle. If
   * starting fails, including when activity is null, a sign-in error toast is shown instead.
   */
  private void askLogin(Activity activity) {
    try {
      EventBusUtils.post(
          OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
      Bundle bundle = new Bundle();
      Intent intent = new Intent(activity, LoginActivity.class);
      intent.putExtras(bundle);
      activity.startActivity(intent);
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
      EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
    }
  }

  /**
   * The local bookmark is checked first; the remote check with the current user, which may be
   * null, runs only when no local bookmark exists. The click listener captures that result, so
   * each tap acts on the state seen at the last check.
   */
  private void checkAddBookmark(CommentViewHolder holder, Comment comment) {
    new Thread(new Runnable() {
      public void run() {
        try {
          User user = UserService.getInstance().getCurrentUser();
          boolean isBookmark = CommentBookmarkService.getInstance().isLocalBookmark(comment);
          if (!isBookmark) {
            isBookmark = CommentBookmarkService.getInstance().isRemoteBookmark(comment, user);
          }
          showBookmarkStatus(holder, isBookmark);

          boolean finalIsBookmark = isBookmark;
          new Handler(Looper.getMainLooper()).post(() -> {
            holder.layoutAddBookmark.setOnClickListener(new View.OnClickListener() {
              public void onClick(final View v) {
                try {
                  if (!UserService.getInstance().isSignedIn()) {
                    askLogin(activity);
                    return;
                  }
                  // Toggles according to the captured state. Only adding posts a log event.
                  if (finalIsBookmark) {
                    CommentBookmarkService.getInstance().onDeleteBookmark(comment);
                  } else {
                    CommentBookmarkService.getInstance().onAddBookmark(comment);
                    EventBusUtils.post(new OnAddBookmarkCommentLogEvent(comment));
                  }
                  // The icon flips immediately. Two seconds later checkAddBookmark runs again to
                  // read the actual state and rebind the listener with a freshly captured flag. A
                  // tap within those two seconds still uses the previous flag.
                  showBookmarkStatus(holder, !finalIsBookmark);

                  // re-check to make sure flow is right
                  new Handler().postDelayed(
                      () -> checkAddBookmark(holder, comment),
                      2000);
                } catch (Exception e) {
                  Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                }
              }
            });
          });
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }
    }).start();
  }

  /**
   * The book card starts hidden and stays hidden when the comment has no book id. With a book id,
   * a BOOK entry that has BOOK_COVER is shown directly. A missing extras map, BOOK entry or cover
   * triggers fillBookInfoExtra. Example: a BOOK map holding only BOOK_NAME has no cover, so the
   * book data is fetched again.
   */
  private void checkBookInfo(CommentViewHolder holder, Comment comment) {
    try {
      holder.layoutBook.setVisibility(View.GONE);

      Map extras = comment.getExtras();
      if (StringUtils.isNotBlank(comment.getBookId())) {
        if (extras == null || MapUtils.getObject(extras, "BOOK") == null) {
          fillBookInfoExtra(holder, comment);
        } else {
          Map book = (Map) extras.get("BOOK");
          String coverUrl = MapUtils.getString(book, "BOOK_COVER");
          if (coverUrl == null) {
            fillBookInfoExtra(holder, comment);
          } else {
            showBookInfo(holder, comment);
          }
        }
      }
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage(), e);
    }
  }
  
  private void checkUserVip(CommentViewHolder holder, Comment comment) {
    try {
      // MapUtils.getBoolean returns false for a null extras map or a missing key, which hides the
      // badge.
      boolean isVip = MapUtils.getBoolean(comment.getExtras(), "IS_PAID_USER", false);
      if (isVip) {
        holder.imageUserVip.setVisibility(View.VISIBLE);
      } else {
        holder.imageUserVip.setVisibility(View.GONE);
      }

      holder.imageUserVip
          .setOnClickListener(
              view -> {
                // Falls back to the application context when the adapter was not built with an
                // Activity.
                Context rendererContext =
                    this.activity != null ? this.activity : MyApplication.getAppContext();
                showTooltipVipUser(rendererContext, holder.imageUserVip);
              });
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage(), e);
    }
  }

  /**
   * Public and static so callers outside this adapter can show the same tooltip. It dismisses on
   * tap or cancel, and any failure is only logged.
   */
  public static void showTooltipVipUser(Context context, View anchorView) {
    try {
      int tooltipBgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
      int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
      String text =
          new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
              "title_vip_user");

      new Tooltip.Builder(anchorView)
          .setText(text)
          .setTextColor(textColor)
          .setBackgroundColor(tooltipBgColor)
          .setCornerRadius(16f)
          .setPadding(14f)
          .setCancelable(true)
          .setDismissOnClick(true)
          .show();
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage(), e);
    }
  }

  /**
   * The menu is anchored to the quote block. Copy builds three lines from what the row currently
   * displays: quote, book name and author. Empty fields still leave their line breaks, and the
   * clipboard is reached through activity. Goto hands the comment to openQuote.
   */
  private void openMenuQuote(final CommentViewHolder holder, Comment comment) {
    try {
      PopupMenu popup = new PopupMenu(context, holder.layoutQuote);
      MenuInflater inflater = popup.getMenuInflater();
      inflater.inflate(R.menu.quote_item_options_menu, popup.getMenu());
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
          int itemId = item.getItemId();
          if (itemId == R.id.btnCopy) {
            ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("content",
                holder.txtQuoteContent.getText().toString() + "\n"
                    + holder.txtQuoteBookName.getText().toString() + "\n"
                    + holder.txtQuoteAuthorName.getText().toString());
            clipboard.setPrimaryClip(clip);

            // The toast text joins two localised strings with a single space.
            String copiedTxt =
                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                    "title_write_comment_quote")
                    + " "
                    + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                    "title_copied");
            EventBusUtils.post(OnShowToastEvent.fromMsg(copiedTxt, CuteToast.INFO));
          } else if (itemId == R.id.btnGoto) {
            openQuote(comment);
          }
          return true;
        }
      });
      popup.setGravity(Gravity.END);
      popup.show();
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  /**
   * Tapping the revealed open-quote layout opens the same menu as a long press does.
   */
  private void checkOpenQuote(CommentViewHolder holder, Comment comment) {
    try {
      holder.layoutOpenQuote.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openMenuQuote(holder, comment);
        }
      });
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage(), e);
    }
  }

  /**
   * Called on the main thread once extras hold a BOOK map. It hides the progress view, shows the
   * card, sets missing title and author to empty text, and loads the cover only when present. The
   * card is clickable only when BOOK_ID exists, and then opens the book through OpenBookService.
   */
  private void showBookInfo(CommentViewHolder holder, Comment comment) {
    try {
      holder.layoutBook.setVisibility(View.VISIBLE);
      holder.layoutBookProgress.setVisibility(View.GONE);

      Map extras = comment.getExtras();
      Map book = (Map) extras.get("BOOK");

      if (MapUtils.getString(book, "BOOK_NAME") != null) {
        holder.txtTitle.setText(MapUtils.getString(book, "BOOK_NAME"));
      } else {
        holder.txtTitle.setText("");
      }

      if (MapUtils.getString(book, "BOOK_AUTHOR") != null) {
        holder.txtAuthor.setText(MapUtils.getString(book, "BOOK_AUTHOR"));
      } else {
        holder.txtAuthor.setText("");
      }

      if (MapUtils.getString(book, "BOOK_COVER") != null) {
        try {
          Glide.with(context).load(MapUtils.getString(book, "BOOK_COVER"))
              .apply(GlideConst.defaultRequestOptions())
              .placeholder(R.drawable.default_image).error(R.drawable.default_image)
              .fallback(R.drawable.default_image)
              .into(holder.imgCover);
        } catch (Exception e) {
          Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
        }
      }

      String bookId = MapUtils.getString(book, "BOOK_ID");
      View.OnClickListener openBookCallback = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          AlphaAnimationUtils.start(holder.layoutBookCardView);
          OpenBookService.getInstance().openBook(context, bookId);
        }
      };
      if (MapUtils.getString(book, "BOOK_ID") != null) {
        holder.layoutBookCardView.setClickable(true);
        holder.layoutBookCardView.setOnClickListener(openBookCallback);
      } else {
        holder.layoutBookCardView.setClickable(false);
      }
    } catch (Exception e) {
      Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
    }
  }

  /**
   * Shows the progress view. A worker thread then replaces the comment's extras with a new empty
   * map, so earlier entries are no longer on the comment, and fills BOOK from the cache or the
   * network.
   */
  private void fillBookInfoExtra(CommentViewHolder holder, Comment comment) {
    holder.layoutBookProgress.setVisibility(View.VISIBLE);

    new Thread(new Runnable() {
      public void run() {
        try {
          Map<String, Object> extras = new HashMap<>();
          comment.setExtras(extras);

          StateRepository stateRepository =
              new StateRepository(MyApplication.getAppContext().getApplicationContext());
          // Cache key per book id; for example, book 42 uses LAST_COMMENT_BOOK_DATA_42. The stored
          // value is the BOOK map as JSON.
          final String CACHE_KEY = "LAST_COMMENT_BOOK_DATA_" + comment.getBookId();

          // A cache hit skips the network entirely; the parsed map goes straight into extras.
          if (stateRepository.isExists(CACHE_KEY)) {
            Map book = (Map) JsonUtils.jsonToObject(stateRepository.getValueById(CACHE_KEY),
                new TypeToken<Map>() {
                });
            extras.put("BOOK", book);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                showBookInfo(holder, comment);
              }
            });
          } else {
            // On a miss, only the first returned book is used. Its id, name, author name (empty
            // without an author) and online cover URL go into both extras and the cache. An empty
            // result posts nothing, so the progress view stays visible.
            INewsSearchService newsSearchService =
                NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
            List<Book> bookList =
                newsSearchService.getBooks(Arrays.asList(comment.getBookId()));
            if (!CollectionUtils.isEmpty(bookList)) {
              Book book = bookList.get(0);
              Map bookRealmMap = new HashMap<>();
              bookRealmMap.put("BOOK_ID", book.getId());
              bookRealmMap.put("BOOK_NAME", book.getName());
              bookRealmMap.put("BOOK_AUTHOR",
                  book.getAuthor() != null ? book.getAuthor().getName()
                      : "");
              bookRealmMap.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));

              extras.put("BOOK", bookRealmMap);
              stateRepository.save(new RealmState(CACHE_KEY,
                  JsonUtils.objectToJson(bookRealmMap)));

              new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                  showBookInfo(holder, comment);
                }
              });
            }
          }
        } catch (Exception e) {
          Log.e("ORANGE", e.getLocalizedMessage(), e);
        }
      }
    }).start();
  }

  /**
   * Receives the delete dialog's messages on the thread that created it, which is the main thread
   * when built from the menu click. On CONFIRM it deletes remotely on a worker thread, then
   * updates the list on the UI thread.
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
      final INewsSearchService newsSearchService =
          NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);

      switch (msg.what) {
        case CONFIRM:
          try {
            final Comment comment = (Comment) object;
            new Thread(new Runnable() {
              public void run() {
                try {
                  newsSearchService.deleteComment(comment.getId());

                  ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                      try {
                        // Removes by object equality, not by index, then notifies with the
                        // captured position. The range change rebinds later rows so their stored
                        // positions shift. Example: deleting row 2 of 10 leaves 9 rows and rebinds
                        // rows 2 to 8.
                        dataList.remove(comment);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, dataList.size() - position);
                        String msg =
                            new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                                "title_delete_comment_success");
                        showResult(msg);

                        // Posts the deletion event. The count event with -1 is posted only for
                        // comments tied to a book.
                        EventBusUtils.post(
                            new OnDeleteCommentEvent(comment.getId(), comment.getBookId()));
                        if (comment.getBookId() != null) {
                          EventBusUtils.post(new OnUpdateCommentCountEvent(comment.getId(), comment.getBookId(), -1));
                        }
                      } catch (Exception e) {
                        Log.w("ORANGE",
                            "Unexpected error: " + e.getMessage(), e);
                        return;
                      }

                      try {
                        // Reached only when the steps above succeed, because their catch returns.
                        // A failure posting this event is ignored.
                        EventBusUtils.post(new OnCleanAllCommunityEvent());
                      } catch (Exception e) {
                      }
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
          break;
      }
    }
  }

  /**
   * Same message flow as ConfirmDeletedItem. On CONFIRM, a worker thread adds the author to the
   * current user's block list. The UI thread then shows a success toast naming the author and
   * posts the blocked user's id.
   */
  private class ConfirmBlockedItem extends Handler {

    private Object object;
    private Integer position;

    public ConfirmBlockedItem(Object object, Integer position) {
      this.object = object;
      this.position = position;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case CONFIRM:
          try {
            final Comment comment = (Comment) object;
            new Thread(new Runnable() {
              public void run() {
                try {
                  UserBlockListService.getInstance()
                      .addBlockedUserId(UserService.getInstance().getCurrentUser().getId(),
                          comment.getUser());

                  ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                      try {
                        EventBusUtils.post(
                            OnShowToastEvent.fromMsg(String.format(
                                    new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
                                        "title_comment_block_success"),
                                    comment.getUser().getName()),
                                CuteToast.SUCCESS));

                        EventBusUtils.post(new OnAddBlockedUserEvent(comment.getUser().getId()));
                      } catch (Exception e) {
                        Log.w("ORANGE",
                            "Unexpected error: " + e.getMessage(), e);
                      }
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
          break;
      }
    }
  }

  /**
   * Clears pending Glide loads and images on the avatar, admin avatar and cover, so a late request
   * cannot paint into a row now showing another comment.
   */
  @Override
  public void onViewRecycled(CommentViewHolder holder) {
    try {
      super.onViewRecycled(holder);
      Glide.with(context).clear(holder.imgUserAvatar);
      Glide.with(context).clear(holder.imgAdminAvatar);
      Glide.with(context).clear(holder.imgCover);
    } catch (Exception e) {
      Log.e("ORANGE", e.getLocalizedMessage());
    }
  }
}
