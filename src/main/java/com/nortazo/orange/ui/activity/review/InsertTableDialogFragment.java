/*
 * Dialog that asks for a table's column and row counts and passes them as integers to a listener
 * when Insert is pressed. It is used like the link dialog: newInstance, set the listener, then
 * show. The show call is skipped when the tag is already in use, and the keyboard is requested
 * visible on open.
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

public class InsertTableDialogFragment extends AppCompatDialogFragment {

    /**
     * Optional callback; without it the counts are parsed but go nowhere.
     */
    private OnInsertClickListener listener;

    public static InsertTableDialogFragment newInstance() {
        return new InsertTableDialogFragment();
    }

    public void setOnInsertClickListener(OnInsertClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Prevents a second copy when show is called again with the same tag.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            super.show(fragmentManager, tag);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_insert_table, null);

        final TextInputEditText columnCountEditText = view.findViewById(R.id.column_count);
        final TextInputEditText rowCountEditText = view.findViewById(R.id.row_count);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_insert_table);
        builder.setView(view);
        builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String columnCountText = columnCountEditText.getText().toString().trim();
                String rowCountText = rowCountEditText.getText().toString().trim();

                int columnCount;
                int rowCount;
                // Both fields must parse as integers, or the dialog closes silently with no
                // callback. For example, "3" and "4" give (3, 4), while "3" with "" or "abc" gives
                // nothing. No range check is made, so "0" or "-2" is passed through unchanged.
                try {
                    columnCount = Integer.parseInt(columnCountText);
                    rowCount = Integer.parseInt(rowCountText);
                } catch (NumberFormatException e) {
                    return;
                }

                if (listener != null) {
                    listener.onInsertClick(columnCount, rowCount);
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
        void onInsertClick(int columnCount, int rowCount);
    }
}
