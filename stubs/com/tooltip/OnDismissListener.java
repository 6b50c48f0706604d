// Stand-in for the com.tooltip library's OnDismissListener (not served here).
package com.tooltip;

public interface OnDismissListener {
    void onDismiss();
}
