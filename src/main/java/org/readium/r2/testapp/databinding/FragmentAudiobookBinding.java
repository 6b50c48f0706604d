/*
 * Binds the audiobook reader layout to typed fields. inflate builds the view tree from
 * R.layout.fragment_audiobook and hands it to bind, which looks up fourteen child views by id and
 * stores them, with the root, in a new instance. Callers reach the controls through the public
 * final fields and the root through getRoot. Each field is set once in the private constructor, so
 * a binding describes one inflated tree. A missing child aborts the whole bind with a
 * NullPointerException naming the resource, so bind never returns a partly filled instance.
 */
package org.readium.r2.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.readium.r2.testapp.R;

/**
 * The viewbinding class for Audiobook Reader Fragment
 */

public final class FragmentAudiobookBinding implements ViewBinding {
    /**
     * The view passed to bind, cast to LinearLayout; callers reach it through getRoot.
     */
    private final LinearLayout rootView;

    public final LinearLayout controls;

    public final ImageView coverView;

    public final ImageView imgBackgroundCover;

    public final LinearLayout layoutBackground;

    public final ImageButton playPause;

    public final TextView playSpeed;

    public final TextView publicationTitle;

    public final ImageButton skipBackward;

    public final ImageButton skipForward;

    public final SeekBar timelineBar;

    public final TextView timelineDuration;

    public final TextView timelinePosition;

    public final TextView timerOff;

    public final SeekBar volumeBar;

    /**
     * Only bind calls this, and only after every lookup has succeeded, so each field receives a
     * non-null view.
     */
    private FragmentAudiobookBinding(LinearLayout rootView, LinearLayout controls,
            ImageView coverView, ImageView imgBackgroundCover, LinearLayout layoutBackground,
            ImageButton playPause, TextView playSpeed, TextView publicationTitle,
            ImageButton skipBackward, ImageButton skipForward, SeekBar timelineBar,
            TextView timelineDuration, TextView timelinePosition, TextView timerOff,
            SeekBar volumeBar) {
        this.rootView = rootView;
        this.controls = controls;
        this.coverView = coverView;
        this.imgBackgroundCover = imgBackgroundCover;
        this.layoutBackground = layoutBackground;
        this.playPause = playPause;
        this.playSpeed = playSpeed;
        this.publicationTitle = publicationTitle;
        this.skipBackward = skipBackward;
        this.skipForward = skipForward;
        this.timelineBar = timelineBar;
        this.timelineDuration = timelineDuration;
        this.timelinePosition = timelinePosition;
        this.timerOff = timerOff;
        this.volumeBar = volumeBar;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attach. The root gets no layout parameters
     * from a parent, so the caller must add it to a container itself.
     */
    public static FragmentAudiobookBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflate call always passes attachToRoot false, and the root is added by hand when
     * attachToParent is true, so parent must then be non-null. Passing a parent still lets the
     * inflater build the root's layout parameters from it.
     */
    public static FragmentAudiobookBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_audiobook, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each child in a fixed order, writing its id into id before each lookup. On the
     * first null result the break leaves the labeled block with id naming the missing view. For
     * example, if coverView is absent, id stays R.id.coverView and the lookups after it are
     * skipped.
     */
    public static FragmentAudiobookBinding bind(View rootView) {

        int id;
        missingId: {
            id = R.id.controls;
            LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
            if (controls == null) {
                break missingId;
            }

            id = R.id.coverView;
            ImageView coverView = ViewBindings.findChildViewById(rootView, id);
            if (coverView == null) {
                break missingId;
            }

            id = R.id.imgBackgroundCover;
            ImageView imgBackgroundCover = ViewBindings.findChildViewById(rootView, id);
            if (imgBackgroundCover == null) {
                break missingId;
            }

            id = R.id.layoutBackground;
            LinearLayout layoutBackground = ViewBindings.findChildViewById(rootView, id);
            if (layoutBackground == null) {
                break missingId;
            }

            id = R.id.playPause;
            ImageButton playPause = ViewBindings.findChildViewById(rootView, id);
            if (playPause == null) {
                break missingId;
            }

            id = R.id.playSpeed;
            TextView playSpeed = ViewBindings.findChildViewById(rootView, id);
            if (playSpeed == null) {
                break missingId;
            }

            id = R.id.publicationTitle;
            TextView publicationTitle = ViewBindings.findChildViewById(rootView, id);
            if (publicationTitle == null) {
                break missingId;
            }

            id = R.id.skipBackward;
            ImageButton skipBackward = ViewBindings.findChildViewById(rootView, id);
            if (skipBackward == null) {
                break missingId;
            }

            id = R.id.skipForward;
            ImageButton skipForward = ViewBindings.findChildViewById(rootView, id);
            if (skipForward == null) {
                break missingId;
            }

            id = R.id.timelineBar;
            SeekBar timelineBar = ViewBindings.findChildViewById(rootView, id);
            if (timelineBar == null) {
                break missingId;
            }

            id = R.id.timelineDuration;
            TextView timelineDuration = ViewBindings.findChildViewById(rootView, id);
            if (timelineDuration == null) {
                break missingId;
            }

            id = R.id.timelinePosition;
            TextView timelinePosition = ViewBindings.findChildViewById(rootView, id);
            if (timelinePosition == null) {
                break missingId;
            }

            id = R.id.timerOff;
            TextView timerOff = ViewBindings.findChildViewById(rootView, id);
            if (timerOff == null) {
                break missingId;
            }

            id = R.id.volumeBar;
            SeekBar volumeBar = ViewBindings.findChildViewById(rootView, id);
            if (volumeBar == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root type fails
            // here with ClassCastException.
            return new FragmentAudiobookBinding((LinearLayout) rootView, controls, coverView,
                    imgBackgroundCover, layoutBackground, playPause, playSpeed, publicationTitle,
                    skipBackward, skipForward, timelineBar, timelineDuration, timelinePosition,
                    timerOff, volumeBar);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/name form for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
