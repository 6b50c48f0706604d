/*
 * Dialog that asks for a link's display text and target, and hands both, trimmed, to a listener
 * when Insert is pressed. A caller creates it with newInstance, sets the listener, then calls
 * show. The show call is skipped when a fragment with the same tag is already present. Once the
 * activity is created, the dialog asks for the soft keyboard to be visible.
 */
package com.nortazo.orange.ui.activity.review;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.nortazo.orange.R;
import com.google.android.material.textfield.TextInputEditText;

public class InsertLinkDialogFragment extends AppCompatDialogFragment {

    /**
     * Optional callback; if none is set, pressing Insert just closes the dialog.
     */
    private OnInsertClickListener listener;

    public static InsertLinkDialogFragment newInstance() {
        return new InsertLinkDialogFragment();
    }

    public void setOnInsertClickListener(OnInsertClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Prevents a second copy when show is called again with the same tag, for example after a
        // quick double tap.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            super.show(fragmentManager, tag);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be visible as the dialog opens, so the user can type at
        // once.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_insert_link, null);

        final TextInputEditText textToDisplayEditText = view.findViewById(R.id.text_to_display);
        final TextInputEditText linkToEditText = view.findViewById(R.id.link_to);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_insert_link);
        builder.setView(view);
        builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are trimmed but not checked, so empty strings are passed on as they
                // are.
                String textToDisplay = textToDisplayEditText.getText().toString().trim();
                String linkTo = linkToEditText.getText().toString().trim();

                if (listener != null) {
                    listener.onInsertClick(textToDisplay, linkTo);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return builder.create();
    }

    public interface OnInsertClickListener {
        void onInsertClick(String textToDisplay, String linkTo);
    }
}
