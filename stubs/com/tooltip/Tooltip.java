// Stand-in for the com.tooltip library's Tooltip (not served here): a popup with the text on a
// rounded background, anchored below the view, with its click and dismiss listeners.
package com.tooltip;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final PopupWindow popup;
    private OnDismissListener onDismissListener;

    private Tooltip(Builder b) {
        View anchor = b.anchor;
        TextView text = new TextView(anchor.getContext());
        text.setText(b.text);
        text.setTextColor(b.textColor);
        int pad = (int) b.padding;
        text.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(b.backgroundColor);
        background.setCornerRadius(b.cornerRadius);
        text.setBackground(background);
        // No arrow and no gravity: the popup always opens below the anchor, where the library
        // points an arrow at it.
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(b.cancelable);
        popup.setFocusable(b.cancelable);
        popup.setOnDismissListener(() -> {
            if (onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        });
        text.setOnClickListener(v -> {
            if (b.onClickListener != null) {
                b.onClickListener.onClick(this);
            }
            if (b.dismissOnClick) {
                dismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public static class Builder {
        private final View anchor;
        private CharSequence text;
        private int textColor = 0xFFFFFFFF;
        private int backgroundColor = 0xFF424242;
        private float cornerRadius;
        private float padding;
        private boolean cancelable;
        private boolean dismissOnClick;
        private OnClickListener onClickListener;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setCornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public Builder setPadding(float padding) {
            this.padding = padding;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            onClickListener = listener;
            return this;
        }

        public Tooltip show() {
            return new Tooltip(this);
        }
    }
}
