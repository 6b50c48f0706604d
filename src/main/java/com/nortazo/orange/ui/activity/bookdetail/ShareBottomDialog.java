/*
 * Shows a bottom sheet with two actions for one book. The first copies the book's ref id to the
 * clipboard and announces the copy through a toast event. The second sets a flag and dismisses the
 * sheet. When the sheet closes with that flag set, onDismiss waits briefly and then calls the host
 * activity back through ShareDialogDismissListener. The activity and the book come only from the
 * two-argument constructor, and init reads both.
 */
package com.nortazo.orange.ui.activity.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.Book;
import com.nortazo.orange.model.event.OnShowToastEvent;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.LangUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rejowan.cutetoast.CuteToast;

public class ShareBottomDialog extends BottomSheetDialogFragment {
	private View root;
	private LinearLayout layoutCopyOriginalUrl;
	private LinearLayout layoutContinueShare;
	private Activity activity;
	private Book book;
	private ClipboardManager clipboard;
	/**
	 * Only the continue-share click sets this, so onDismiss can tell that exit apart from a swipe
	 * or an outside tap.
	 */
	private boolean isContinueShare = false;
	private AlertDialog progressDialog;
	
	public ShareBottomDialog() {
	}
	
	public ShareBottomDialog(Activity activity, Book book) {
		this.activity = activity;
		this.book = book;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set in onCreate, before the dialog is built, for the frameless
		// bottom-sheet theme overlay to apply.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogShowMoreMenu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dialog_menu_share, container, false);
		
		init(root);
		return root;
	}

	private void init(View root) {
		try {
			// If the activity is null, this throws and the outer catch logs it. Neither click
			// listener is then attached, but onCreateView still returns the inflated view.
			clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			
			layoutCopyOriginalUrl = root.findViewById(R.id.layoutCopyOriginalUrl);
			layoutContinueShare = root.findViewById(R.id.layoutContinueShare);
			
			layoutCopyOriginalUrl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AlphaAnimationUtils.start(view);
					try {
						// The clip label is "bookOriginalUrl" and the text is the book's ref id.
						ClipData clip = ClipData.newPlainText("bookOriginalUrl", book.getRefId());
						clipboard.setPrimaryClip(clip);
						
						// The message is two localized strings, looked up by name through
						// MainActivity.mainActivityInstance and joined by a space. It is posted on
						// the event bus as an INFO toast rather than shown directly.
						EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_dialog_share_original_link") + " " + new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"), CuteToast.INFO));
					} catch (Exception e) {
						Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
					}
				}
			});
			
			layoutContinueShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AlphaAnimationUtils.start(view);
					// The flag is set before dismiss() so that onDismiss sees it.
					isContinueShare = true;
					dismiss();
				}
			});
		} catch (Exception e) {
			Log.w("ORANGE", "Unexpected error: " + e.getMessage());
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(isContinueShare) {
			// The callback runs on the main looper 100 ms after dismissal, only if the activity
			// implements the listener. Any exception it throws is swallowed.
			new Handler(Looper.getMainLooper()).postDelayed(()-> {
				try {
					if(activity instanceof ShareDialogDismissListener)
						((ShareDialogDismissListener) activity).onShareDialogDissmiss();
				} catch (Exception e) {
				}
		    }, 100);
		}
	}
}
