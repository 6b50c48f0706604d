/*
 * Lets the signed-in user pick a new avatar image and upload it as their Firebase profile photo,
 * at most once per seven-day window. onCreateView returns the inflated layout at once. It then
 * reads the last photo-change time on a background thread and only afterwards posts init to the
 * main thread, so the views are wired after that timestamp is known. The chosen image reaches the
 * dialog through setSelectAvatarUri, which refreshes the preview and the buttons. Upload sends the
 * image to storage, sets the returned URL as the profile photo, posts an OnChangedAvatarEvent and
 * closes the dialog. The fields isUpload, selectAvatarUri and updateProfileLastTime together
 * decide what checkButtonStatus shows.
 */
package com.nortazo.orange.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.orange.Const;
import com.nortazo.orange.GlideConst;
import com.nortazo.orange.MainActivity;
import com.nortazo.orange.R;
import com.nortazo.orange.model.User;
import com.nortazo.orange.model.event.OnChangedAvatarEvent;
import com.nortazo.orange.service.IFirebaseRealtimeService;
import com.nortazo.orange.service.RealtimeServiceFactory;
import com.nortazo.orange.service.StorageServiceFactory;
import com.nortazo.orange.service.UserService;
import com.nortazo.orange.ui.common.EventBusUtils;
import com.nortazo.orange.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.orange.utils.AlphaAnimationUtils;
import com.nortazo.orange.utils.AppToast;
import com.nortazo.orange.utils.DateTimeUtils;
import com.nortazo.orange.utils.LangUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rejowan.cutetoast.CuteToast;

import dmax.dialog.SpotsDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class UpdateAvatarDialog extends DialogFragment {

    /**
     * Epoch millis of the user's last avatar change. It is written by the background thread in
     * onCreateView and read on the main thread after init is posted. A value of 0 (no record, or
     * the read threw) counts as allowed in checkInAllowedPeriod.
     */
    private long updateProfileLastTime = 0;

    /**
     * Becomes true once the profile update succeeds. From then on checkButtonStatus keeps the
     * upload button grey and disabled, so a second upload cannot start from the same dialog.
     */
    private boolean isUpload = false;

    private View root;
    private LinearLayout layoutSelect;
    private LinearLayout layoutSelectParent;
    private LinearLayout layoutUpload;
    private LinearLayout layoutUploadParent;
    private LinearLayout layoutNotice;
    private TextView txtNotice;
    private LinearLayout layoutClose;
    /**
     * Image chosen in the picker; null until setSelectAvatarUri is called. When set, showAvatar
     * previews it instead of the stored URL, and checkButtonStatus swaps the select button for the
     * upload button.
     */
    private Uri selectAvatarUri;

    private ImageView imgUserAvatar;
    private AlertDialog progressDialog;
    private Activity activity;
    /**
     * Avatar URL handed in by the caller; showAvatar falls back to it while no image has been
     * picked.
     */
    private String avatarUrl;

    /**
     * Leaves activity and avatarUrl null; only the two-argument constructor fills them.
     */
    public UpdateAvatarDialog() {
    }

    public UpdateAvatarDialog(Activity activityInstance, String avatarUrl) {
        this.activity = activityInstance;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.root = inflater.inflate(R.layout.dialog_update_avatar, container, false);
        // getChangePhotoLastTime returns its value directly rather than through a callback, so the
        // read runs on its own thread instead of blocking the main thread.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final User currentUser = UserService.getInstance().getCurrentUser();

                            final IFirebaseRealtimeService firebaseRealtimeService = RealtimeServiceFactory.pickService();

                            // If there is no current user or the read fails, the exception is
                            // logged and updateProfileLastTime stays 0.
                            updateProfileLastTime = firebaseRealtimeService.getChangePhotoLastTime(currentUser.getId());
                        } catch (Exception e) {
                            Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
                        } finally {
                            // Runs in finally so init is called even when the read fails, which
                            // means the dialog always gets its listeners. It is posted to the main
                            // looper because view work must happen on the UI thread.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                init(root);
                            });
                        }
                    }
                }
        ).start();
        // Returned before init has run, so the layout shows with no listeners or button state
        // until the posted runnable executes.
        return root;
    }

    /**
     * Gives the dialog no title bar, full width with height wrapping its content, centred
     * placement and a transparent window, so only the inflated layout's own background is visible.
     * The feature request is made here, before the fragment puts content into the dialog, because
     * requestFeature fails once content has been added.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle SavedInstanceState) {

        Dialog dialog = super.onCreateDialog(SavedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        layoutSelect = root.findViewById(R.id.layoutSelect);
        layoutSelectParent = root.findViewById(R.id.layoutSelectParent);
        layoutUpload = root.findViewById(R.id.layoutUpload);
        layoutUploadParent = root.findViewById(R.id.layoutUploadParent);
        layoutNotice = root.findViewById(R.id.layoutNotice);
        txtNotice = root.findViewById(R.id.txtNotice);

        layoutClose = root.findViewById(R.id.layoutClose);
        imgUserAvatar = root.findViewById(R.id.imgUserAvatar);

        // Needs the view fields looked up just above, and uses updateProfileLastTime, which the
        // background read has already set by the time init runs.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        // Before any pick this shows the stored avatarUrl or, if that is blank, the initial-letter
        // badge.
        showAvatar();

        layoutSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);

                    List<String> mimeTypes = Arrays.asList("image/png", "image/jpg", "image/jpeg");

                    String[] arr = mimeTypes.toArray(new String[mimeTypes.size()]);

                    // The picker is started from the activity with PrivateUserDetailFragment's
                    // request code, so its result goes to that activity rather than to this
                    // dialog. The activity has to hand the URI back through setSelectAvatarUri.
                    ImagePicker.with(activity)
                            .crop()	    			//Crop image(Optional), Check Customization for more option
                            .compress(5120)			//Final image size will be less than 5 MB(Optional)
                            .maxResultSize(512, 512)	//Final image resolution will be less than 512 x 512(Optional)
                            .galleryMimeTypes(arr)
                            .start(PrivateUserDetailFragment.REQUEST_CODE_IMAGE_PICKER);
                } catch (Exception e) {
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        });

        layoutUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);

                    // The spinner is shown on the main thread before the worker starts. Every path
                    // below dismisses it again on the main thread.
                    progressDialog = new SpotsDialog(activity, R.style.CustomWaiting);
                    progressDialog.show();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null current user makes the uploadAvatar call throw; the catch
                                // further down then shows the error toast.
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                                // Runs on the worker thread and yields the stored file's download
                                // URL. An empty Optional goes to the else branch and is reported
                                // as an upload error.
                                Optional<Uri> downloadUrl = StorageServiceFactory.pickService()
                                        .uploadAvatar(selectAvatarUri, user.getUid());

                                if (downloadUrl.isPresent()) {
                                    final Uri uri = downloadUrl.get();
                                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                            .setPhotoUri(uri)
                                            .build();

                                    // updateProfile completes asynchronously. onComplete fires for
                                    // both success and failure, while onFailure fires only for
                                    // failure, so the error toast comes from onFailure alone.
                                    user.updateProfile(profileUpdates)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        // Set before the runnable is posted, so the
                                                        // checkButtonStatus call inside it already sees the
                                                        // upload as done.
                                                        isUpload = true;
                                                        new Handler(Looper.getMainLooper()).post(() -> {
                                                            AppToast.showDialog(activity, "title_update_avatar_success", CuteToast.SUCCESS);

                                                            showAvatar();

                                                            checkButtonStatus();

                                                            // Carries the user's uid so that other screens can
                                                            // reload this user's avatar.
                                                            EventBusUtils.post(new OnChangedAvatarEvent(user.getUid()));
                                                            dismiss();
                                                        });
                                                    }

                                                    // Posted whatever the task's outcome, so the spinner
                                                    // closes even when the update did not succeed.
                                                    new Handler(Looper.getMainLooper()).post(() -> {
                                                        progressDialog.dismiss();
                                                    });
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.w("ORANGE", "Update profile failed: " + e.getMessage());

                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                                                progressDialog.dismiss();
                                            });
                                        }
                                    });
                                } else {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                                        progressDialog.dismiss();
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                                    progressDialog.dismiss();
                                });
                            }
                        }
                    });

                    thread.start();
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        AppToast.showDialog(activity, "title_update_avatar_error", CuteToast.ERROR);
                        progressDialog.dismiss();
                    });
                }

            }
        });
    }

    /**
     * Chooses the source to display in this order: the picked URI if it is non-blank, then the
     * constructor's avatarUrl, then a generated initial-letter badge. For example, after a pick
     * the preview changes at once, before anything is uploaded.
     */
    private void showAvatar() {
        String avatarUrl = null;
        if (selectAvatarUri != null && StringUtils.isNotBlank(selectAvatarUri.toString())) {
            avatarUrl = selectAvatarUri.toString();
        } else {
            avatarUrl = this.avatarUrl;
        }

        if (StringUtils.isNotBlank(avatarUrl)) {
            try {
                // Glide crops the image to a circle and shows the user drawable while loading, on
                // a load error, and when the model is null.
                Glide.with(activity)
                        .load(avatarUrl)
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions())
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .fallback(R.drawable.user)
                        .into(imgUserAvatar);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        } else {
            try {
                // A null user, or a null or empty display name, throws at the charAt call. That
                // exception is caught and only logged, and the image is left unchanged.
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                // No image: draw the first letter of the display name on a colour derived from the uid
                String name = String.valueOf(user.getDisplayName().charAt(0));
                // The MATERIAL palette picks a colour by hashing the key, so the same uid always
                // gets the same colour.
                int color = ColorGenerator.MATERIAL.getColor(user.getUid());
                TextDrawable drawable = TextDrawable.builder().buildRound(name, color);

                imgUserAvatar.setImageDrawable(drawable);
            } catch (Exception e) {
                Log.w("ORANGE", "Unexpected error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Drives three layouts. Blocked (already uploaded, or still inside the window) shows a grey,
     * disabled upload button. Nothing picked yet shows only the select button. A picked image
     * shows an enabled orange upload button.
     */
    private void checkButtonStatus() {
        UpdateProfilePeriodInfo updateProfilePeriodInfo = checkInAllowedPeriod();

        // The notice is hidden first, so a notice left over from an earlier call never stays on
        // screen.
        layoutNotice.setVisibility(View.GONE);
        if (isUpload || !updateProfilePeriodInfo.isAllowed()) {
            layoutSelectParent.setVisibility(View.GONE);
            layoutUploadParent.setVisibility(View.VISIBLE);
            layoutUpload.setEnabled(false);
            layoutUpload.setClickable(false);
            layoutUpload.setBackgroundResource(R.drawable.background_button_gray);

            // The notice appears only for the time limit, not after a finished upload. For
            // example, if the last change was at time T, the text shows T + SEVEN_DAY formatted as
            // Const.YYYY__MM__DD__HH__MM.
            if (!updateProfilePeriodInfo.isAllowed()) {
                // The notice text comes from MainActivity's static instance rather than from this
                // dialog's activity.
                LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
                String noticeFormat = langUtils.getStringResourceByName("title_update_profile_notice");

                String notice = String.format(noticeFormat,
                        DateTimeUtils.formatTime(updateProfilePeriodInfo.getNextTime(), Const.YYYY__MM__DD__HH__MM));
                txtNotice.setText(notice);
                layoutNotice.setVisibility(View.VISIBLE);
            } else {
                layoutNotice.setVisibility(View.GONE);
            }
            return;
        }

        if (selectAvatarUri == null) {
            layoutSelectParent.setVisibility(View.VISIBLE);
            layoutUploadParent.setVisibility(View.GONE);
        } else {
            layoutSelectParent.setVisibility(View.GONE);
            layoutUploadParent.setVisibility(View.VISIBLE);
            layoutUpload.setEnabled(true);
            layoutUpload.setClickable(true);
            layoutUpload.setBackgroundResource(R.drawable.background_button_organe);
        }
    }

    /**
     * Allowed when no change is recorded (0), or when more than SEVEN_DAY millis have passed. The
     * comparison is strict: with the last change at T, exactly T + SEVEN_DAY is still refused.
     * nextTime is always the last change time plus SEVEN_DAY, and it is only shown when the change
     * is refused.
     */
    private UpdateProfilePeriodInfo checkInAllowedPeriod() {
        boolean isAllowed = updateProfileLastTime == 0;
        if (!isAllowed) {
            long currentTime = System.currentTimeMillis();
            isAllowed = (currentTime - updateProfileLastTime) > Const.SEVEN_DAY;
        }

        return new UpdateProfilePeriodInfo(isAllowed, updateProfileLastTime + Const.SEVEN_DAY);
    }

    /**
     * Called from outside with the picker's result. It touches the views, so it relies on init
     * having already run.
     */
    public void setSelectAvatarUri(Uri selectAvatarUri) {
        this.selectAvatarUri = selectAvatarUri;
        showAvatar();
        checkButtonStatus();
    }

    /**
     * Only delegates; dismissing the dialog does not clear selectAvatarUri or isUpload.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
