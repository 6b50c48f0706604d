/*
 * Holds typed references to the reader screen's views. inflate builds R.layout.fragment_reader and
 * passes the tree to bind, which looks up six children by id and stores them with the FrameLayout
 * root. The fragment container, chapter layouts, Compose overlay and progress bar become public
 * final fields, set once in the private constructor. A missing child stops binding with a
 * NullPointerException carrying the resource name.
 */
package org.readium.r2.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.readium.r2.testapp.R;

public final class FragmentReaderBinding implements ViewBinding {
    /**
     * Returned by getRoot; it is the same view that bind received, cast to FrameLayout.
     */
    private final FrameLayout rootView;

    public final FragmentContainerView fragmentReaderContainer;

    public final LinearLayout layoutNextChapter;

    public final LinearLayout layoutPrevChapter;

    public final LinearLayout layoutReader;

    public final ComposeView overlay;

    public final NumberProgressBar progressBar;

    private FragmentReaderBinding(FrameLayout rootView,
            FragmentContainerView fragmentReaderContainer, LinearLayout layoutNextChapter,
            LinearLayout layoutPrevChapter, LinearLayout layoutReader, ComposeView overlay,
            NumberProgressBar progressBar) {
        this.rootView = rootView;
        this.fragmentReaderContainer = fragmentReaderContainer;
        this.layoutNextChapter = layoutNextChapter;
        this.layoutPrevChapter = layoutPrevChapter;
        this.layoutReader = layoutReader;
        this.overlay = overlay;
        this.progressBar = progressBar;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentReaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflate call always passes attachToRoot false. When attachToParent is true the root is
     * added afterwards, which requires parent to be non-null.
     */
    public static FragmentReaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each id is stored before its lookup, so the labeled break exits with id holding the first
     * view not found, and the later lookups are not attempted.
     */
    public static FragmentReaderBinding bind(View rootView) {

        int id;
        missingId: {
            // The field name is the camel-case form of the id fragment_reader_container.
            id = R.id.fragment_reader_container;
            FragmentContainerView fragmentReaderContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentReaderContainer == null) {
                break missingId;
            }

            id = R.id.layoutNextChapter;
            LinearLayout layoutNextChapter = ViewBindings.findChildViewById(rootView, id);
            if (layoutNextChapter == null) {
                break missingId;
            }

            id = R.id.layoutPrevChapter;
            LinearLayout layoutPrevChapter = ViewBindings.findChildViewById(rootView, id);
            if (layoutPrevChapter == null) {
                break missingId;
            }

            id = R.id.layoutReader;
            LinearLayout layoutReader = ViewBindings.findChildViewById(rootView, id);
            if (layoutReader == null) {
                break missingId;
            }

            id = R.id.overlay;
            ComposeView overlay = ViewBindings.findChildViewById(rootView, id);
            if (overlay == null) {
                break missingId;
            }

            id = R.id.progressBar;
            NumberProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Succeeds only if the layout root is a FrameLayout; otherwise the cast throws
            // ClassCastException.
            return new FragmentReaderBinding((FrameLayout) rootView, fragmentReaderContainer,
                    layoutNextChapter, layoutPrevChapter, layoutReader, overlay, progressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
