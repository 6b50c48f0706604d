/*
 * Lets the user write a new comment or edit an existing one, and stores it through the service
 * picked for TAMARIND_FIREBASE. The constructor chosen fixes the mode: a comment to edit sets
 * editMode, while book or parentComment sets where the comment belongs. init binds the views, and
 * a text watcher calls checkButtonStatus after each edit to enable or disable the send or update
 * button. A click saves on a new thread, then on the UI thread posts a toast event, clears the
 * cached comment pages with clearParentData and dismisses. onDismiss always posts a new-comment or
 * update-comment event, then half a second later tells the fragment or activity listeners.
 */
package com.nortazo.orange.ui.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.MyApplication;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.PublicAccessEnum;
import com.nortazo.orange.model.Comment;
import com.nortazo.orange.model.CommentType;
import com.nortazo.orange.model.NewsProvider;
import com.nortazo.orange.model.event.OnCleanAllCommunityEvent;
import com.nortazo.orange.model.event.OnCleanMyselfCommunityEvent;
import com.nortazo.orange.model.event.OnNewCommentEvent;
import com.nortazo.orange.model.event.OnNewRealtimeCommentEvent;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.model.event.OnUpdateCommentCountEvent;
import com.nortazo.orange.model.event.OnUpdateCommentEvent;
import com.nortazo.orange.repository.StateRepository;
import com.nortazo.orange.service.INewsSearchService;
import com.nortazo.orange.service.NewsSearchFactory;
import com.nortazo.orange.service.SubscriptionPlanService;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.activity.bookdetail.comment.CommentDialogDismissListener;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.BookCoverUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog for adding a comment or editing an existing one: a community comment, a comment on a book,
 * or a reply to a comment (setReply). The no-arg constructor leaves activity and fragment null and
 * editMode false.
 */
public class CommentDialog extends DialogFragment {

	private View root;

	private LinearLayout layoutSend;
	private LinearLayout layoutSendParent;
	private LinearLayout layoutUpdate;
	private LinearLayout layoutUpdateParent;
	private TextView txtDialogTitle;
	private LinearLayout layoutClose;
	private TextInputLayout editDetail;

	/**
	 * Filled from getActivity() in onCreateView when no constructor set it, because later UI work
	 * runs through activity.runOnUiThread.
	 */
	private Activity activity;
	private Fragment fragment;
	/**
	 * True only for the constructors that take a comment to edit, which is why init can read
	 * comment without a null check.
	 */
	private boolean editMode;

	private Comment comment;
	private Book book;
	private Comment parentComment;
	/**
	 * Matters only for new comments that have a parentComment; in edit mode it is not read.
	 */
	private boolean reply;
	
	/**
	 * A new progress dialog is created on each click, and this field always holds the latest one.
	 */
	private AlertDialog progressDialog;

	/**
	 * The framework recreates a DialogFragment through this constructor, so after recreation all
	 * the values set by the others are back at their defaults.
	 */
	public CommentDialog() {

	}

	/**
	 * Community comment: with neither book nor parentComment it is saved without a book id.
	 */
	public CommentDialog(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}

	public CommentDialog(Activity activity, Fragment fragment, Comment comment) {
		this.activity = activity;
		this.fragment = fragment;
		this.comment = comment;
		this.editMode = true;
	}

	/**
	 * Comment on a book, saved with the book's id and a summary of the book in its extras.
	 */
	public CommentDialog(Activity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}

	public CommentDialog(Activity activity, Book book, Comment comment) {
		this.activity = activity;
		this.book = book;
		this.comment = comment;
		this.editMode = true;
	}

	/**
	 * parentComment is the comment on screen; with setReply(true) the new comment is its reply.
	 */
	public CommentDialog(Activity activity, Comment parentComment) {
		this.activity = activity;
		this.parentComment = parentComment;
	}

	/**
	 * Edits comment, which is parentComment itself or one of its replies.
	 */
	public CommentDialog(Activity activity, Comment parentComment, Comment comment) {
		this.activity = activity;
		this.parentComment = parentComment;
		this.comment = comment;
		this.editMode = true;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			activity = getActivity();
		}
		root = inflater.inflate(R.layout.dialog_comment, container, false);
		init(root);
		return root;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must come before the window gets content, which is why it is done here
		// and not in onCreateView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);
		// Transparent so that only the layout's own rounded background shows around the content.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	private void init(View root) {
		layoutSend = root.findViewById(R.id.layoutSend);
		layoutSendParent = root.findViewById(R.id.layoutSendParent);
		layoutUpdate = root.findViewById(R.id.layoutUpdate);
		layoutUpdateParent = root.findViewById(R.id.layoutUpdateParent);
		txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
		layoutClose = root.findViewById(R.id.layoutClose);
		editDetail = root.findViewById(R.id.editDetail);
		
		// The text is set before the watcher is added, so prefilling does not go through
		// checkButtonStatus.
		if(editMode) {
			txtDialogTitle.setText(R.string.title_update_comment);
			if(comment.getContent() != null) {
				editDetail.getEditText().setText(comment.getContent());
			}else {
				editDetail.getEditText().setText("");
			}
		}else {
			txtDialogTitle.setText(R.string.title_add_comment);
		}
		
		// Sets the first state of the buttons; afterwards only the watcher and the two save paths
		// call it.
		checkButtonStatus();

		layoutClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlphaAnimationUtils.start(view);
				dismiss();
			}
		});

		editDetail.getEditText().addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				checkButtonStatus();
			}
		});

		layoutSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlphaAnimationUtils.start(v);
				progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
	            progressDialog.show();
	            new Thread(new Runnable() {
	    			public void run() {
	    				try {
	    					// New comments get a random UUID, type normal, the current user, the
	    					// current time in milliseconds, and an IS_PAID_USER flag in their
	    					// extras.
	    					Comment comment = new Comment();
	    					comment.setId(UUID.randomUUID().toString());
	    					comment.setType(CommentType.normal);
	    					comment.setContent(editDetail.getEditText().getText().toString());
	    					comment.setUser(UserService.getInstance().getCurrentUser());
	    					comment.setTime(System.currentTimeMillis());
	    					Map<String, Object> extras = new HashMap<String, Object>();
	    					comment.setExtras(extras);
	    					extras.put("IS_PAID_USER", SubscriptionPlanService.hasRegistered());
	    					saveNewComment(comment);
	    					// clearFocus posts its own work to the UI thread, so calling it from
	    					// this worker thread is allowed.
	    					clearFocus();
	    					// views may only be touched on the UI thread
	    					activity.runOnUiThread(() -> {
	    						checkButtonStatus();
	    						showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_comment_success"));
	    						clearParentData();
	    						dismiss();
	    					});
	    				} catch (Exception e) {
	    					// A failed save lands here.
	    					showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
	    				} finally {
	    					// Runs after both success and failure, so the spinner never stays up.
	    					progressDialog.dismiss();
	    				}
	    			}
	            }).start();
			}
		});

		layoutUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlphaAnimationUtils.start(v);
				progressDialog = new SpotsDialog(getActivity(), R.style.CustomSend);
	            progressDialog.show();
	            new Thread(new Runnable() {
	    			public void run() {
	    				try {
	    					// Edits the existing object in place: content, user and time are
	    					// replaced, but the id stays, so the save targets the same record.
	    					comment.setContent(editDetail.getEditText().getText().toString());
	    					comment.setUser(UserService.getInstance().getCurrentUser());
	    					comment.setTime(System.currentTimeMillis());
	    					saveEditedComment(comment);
	    					clearFocus();
	    					// views may only be touched on the UI thread
	    					activity.runOnUiThread(() -> {
	    						checkButtonStatus();
	    						showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_update_comment_success"));
	    						clearParentData();
	    						dismiss();
	    					});
	    				} catch (Exception e) {
	    					showResult(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_send_error_fail"));
	    				} finally {
	    					progressDialog.dismiss();
	    				}
	    			}
	            }).start();
			}
		});
	}
	
	/**
	 * A reply is stored under its parent, whose reply count goes up by one. Any other comment is
	 * stored on its own, with the book it is about when there is one, and the realtime event is
	 * posted only when addComment returns without throwing.
	 */
	private void saveNewComment(Comment comment) throws Exception {
		// The reply path returns before setPublicAccess and posts no events. Only book comments
		// get the BOOK extras and the count event, and a book with no author stores "" as
		// BOOK_AUTHOR.
		INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
		if (reply && parentComment != null) {
			comment.setParentId(parentComment.getId());
			comment.setBookId(parentComment.getBookId());
			service.addChildComment(parentComment.getId(), comment);
			service.addCommentCount(parentComment.getId(), 0L, 1);
			return;
		}
		if (book != null) {
			comment.setBookId(book.getId());
			Map<String, Object> bookExtras = new HashMap<>();
			bookExtras.put("BOOK_ID", book.getId());
			bookExtras.put("BOOK_NAME", book.getName());
			bookExtras.put("BOOK_COVER", BookCoverUtils.getCoverUrlOnline(book));
			bookExtras.put("BOOK_AUTHOR", book.getAuthor() != null ? book.getAuthor().getName() : "");
			comment.getExtras().put("BOOK", bookExtras);
		}
		// The public lists (a book's comments, the community) show public comments only.
		comment.setPublicAccess(PublicAccessEnum.public_mode);
		service.addComment(comment);
		if (book != null) {
			// The count for this book goes up by 1; community comments and replies post no such
			// event.
			EventBusUtils.post(new OnUpdateCommentCountEvent(comment.getId(), book.getId(), 1));
		}
		EventBusUtils.post(new OnNewRealtimeCommentEvent(comment));
	}

	/**
	 * A reply of parentComment is written back under its parent; any other comment is updated
	 * on its own.
	 */
	private void saveEditedComment(Comment comment) throws Exception {
		INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
		// The ids decide the path: with parent p1, editing p1 goes to updateComment, while editing
		// reply r7 goes to addChildComment(p1, r7).
		if (parentComment != null && !parentComment.getId().equals(comment.getId())) {
			service.addChildComment(parentComment.getId(), comment);
		} else {
			service.updateComment(comment);
		}
	}

	/**
	 * Book first, then the parent, then the edited comment. A parent with no book id still returns
	 * its null, and a new community comment gives null.
	 */
	private String getBookId() {
		if (book != null) {
			return book.getId();
		}
		if (parentComment != null) {
			return parentComment.getBookId();
		}
		return comment != null ? comment.getBookId() : null;
	}

	/**
	 * compareTo returns 0 only for equal text. If comment or its content is null the call throws,
	 * and the result counts as changed.
	 */
	private boolean isChange() {
		boolean isChange = true;
		try {
			isChange = comment.getContent().compareTo(editDetail.getEditText().getText().toString()) != 0;
		}catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
			isChange = true;
		}
		return isChange;
	}

	/**
	 * isBlank treats text made only of whitespace as empty. In edit mode, if the original is "hi",
	 * then "hi" keeps Update disabled, while "hi!" enables it. Only the send or the update row is
	 * shown, never both.
	 */
	private void checkButtonStatus() {
		if(editMode) {
			if(!StringUtils.isBlank(editDetail.getEditText().getText().toString()) && isChange()) {
				layoutUpdate.setEnabled(true);
				layoutUpdate.setClickable(true);
				layoutUpdate.setBackgroundResource(R.drawable.background_button_organe);
			}else {
				layoutUpdate.setEnabled(false);
				layoutUpdate.setClickable(false);
				layoutUpdate.setBackgroundResource(R.drawable.background_button_gray);
			}
			
			layoutSendParent.setVisibility(View.GONE);
			layoutUpdateParent.setVisibility(View.VISIBLE);
		}else {
			if(StringUtils.isBlank(editDetail.getEditText().getText().toString())) {
				layoutSend.setEnabled(false);
				layoutSend.setClickable(false);
				layoutSend.setBackgroundResource(R.drawable.background_button_gray);
			}else {
				layoutSend.setEnabled(true);
				layoutSend.setClickable(true);
				layoutSend.setBackgroundResource(R.drawable.background_button_organe);
			}
			
			layoutSendParent.setVisibility(View.VISIBLE);
			layoutUpdateParent.setVisibility(View.GONE);
		}
	}

	private void showResult(String msg) {
		// The toast goes out as an event, so this can be called from the worker thread, including
		// from the catch blocks.
		EventBusUtils.post(OnShowToastEvent.fromMsg(msg, CuteToast.INFO));
	}

	private void clearFocus() {
		// Hiding the keyboard needs the window token of the input, and any failure is only
		// printed.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(editDetail.getWindowToken(), 0);
					editDetail.clearFocus();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Posts both clean events, and any failure is ignored. It is static, so it can run without a
	 * dialog instance. The lists refetch at once, so their cached pages go first.
	 */
	public static void clearParentData() {
		try {
			// deleteBeginsWith drops every stored key that has the prefix, for both the public and
			// the user's own cached comment lists.
			new StateRepository(MyApplication.getAppContext()).deleteBeginsWith("LAST_COMMENT_DATA_PUBLIC");
			new StateRepository(MyApplication.getAppContext()).deleteBeginsWith("LAST_COMMENT_DATA_MYSELF");
	    	EventBusUtils.post(new OnCleanAllCommunityEvent());
	    	EventBusUtils.post(new OnCleanMyselfCommunityEvent());
		} catch (Exception e) {
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		try {
			// This runs on every dismiss, including the close button, and the book id may be null.
			if(editMode) {
				EventBusUtils.post(new OnUpdateCommentEvent(getBookId()));
			}else {
				EventBusUtils.post(new OnNewCommentEvent(getBookId()));
			}
			Handler mainHandler = new Handler(Looper.getMainLooper());
            // After 500 ms, a fragment that implements both interfaces gets both callbacks, and
            // the activity is told as well; any exception here is swallowed.
            mainHandler.postDelayed(() -> {
	            try {
	            	if(fragment != null) {
	            		if (fragment instanceof DialogInterface.OnDismissListener) {
	                        ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
	                    }
	                    if (fragment instanceof CommentDialogDismissListener) {
	                        ((CommentDialogDismissListener) fragment).onCommentDialogDissmiss();
	                    }
	            	}
		            if(activity instanceof DialogInterface.OnDismissListener)
		            {
		                ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
		            }
	            }catch (Exception e) {}
            }, 500);
		}catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
		}
	}
}
