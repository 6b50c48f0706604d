// Stand-in for d-max spots-dialog's SpotsDialog (not served here): a modal progress dialog that
// shows an indeterminate progress bar and its message. The message is the one given to
// setMessage, else the theme's android:dialogMessage, else "Loading…".
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SpotsDialog extends AlertDialog {

    private CharSequence message;

    public SpotsDialog(Context context, int theme) {
        super(context, theme);
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.dialogMessage});
        message = a.getText(0);
        a.recycle();
        if (message == null) {
            message = "Loading…";
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(getContext()));
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, pad / 2, 0, 0);
        text.setText(message);
        layout.addView(text);
        setContentView(layout);
    }
}
