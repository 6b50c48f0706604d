/*
 * Binds the manual timer dialog layout. inflate builds R.layout.manual_timer_dialog, and bind
 * collects the hour, minute and second inputs, their container and the title by id.
 * layoutTimerDialog is not looked up but is the root itself, so it and getRoot return the same
 * LinearLayout. A missing child makes bind throw a NullPointerException naming the absent id.
 */
package org.readium.r2.testapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.readium.r2.testapp.R;

/**
 * The viewbinding class for Manual timer Dialog
 */
public final class ManualTimerDialogBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final LinearLayout inputContainer;

    public final EditText inputHours;

    public final EditText inputMinutes;

    public final EditText inputSeconds;

    public final LinearLayout layoutTimerDialog;

    public final TextView title;

    private ManualTimerDialogBinding(LinearLayout rootView, LinearLayout inputContainer,
            EditText inputHours, EditText inputMinutes, EditText inputSeconds,
            LinearLayout layoutTimerDialog, TextView title) {
        this.rootView = rootView;
        this.inputContainer = inputContainer;
        this.inputHours = inputHours;
        this.inputMinutes = inputMinutes;
        this.inputSeconds = inputSeconds;
        this.layoutTimerDialog = layoutTimerDialog;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ManualTimerDialogBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The view is inflated unattached and added to parent only when attachToParent is true, in
     * which case parent must be non-null.
     */
    public static ManualTimerDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.manual_timer_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id holds the id being searched for, so after a break it names the first child that was not
     * found.
     */
    public static ManualTimerDialogBinding bind(View rootView) {

        int id;
        missingId: {
            id = R.id.input_container;
            LinearLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
            if (inputContainer == null) {
                break missingId;
            }

            id = R.id.input_hours;
            EditText inputHours = ViewBindings.findChildViewById(rootView, id);
            if (inputHours == null) {
                break missingId;
            }

            id = R.id.input_minutes;
            EditText inputMinutes = ViewBindings.findChildViewById(rootView, id);
            if (inputMinutes == null) {
                break missingId;
            }

            id = R.id.input_seconds;
            EditText inputSeconds = ViewBindings.findChildViewById(rootView, id);
            if (inputSeconds == null) {
                break missingId;
            }

            // No lookup and no null check: the root is cast directly, so this step cannot reach
            // the missing-id path, but a root that is not a LinearLayout throws ClassCastException
            // here.
            LinearLayout layoutTimerDialog = (LinearLayout) rootView;

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            return new ManualTimerDialogBinding((LinearLayout) rootView, inputContainer,
                    inputHours, inputMinutes, inputSeconds, layoutTimerDialog, title);
        }
        // Converts the failed numeric id into its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
