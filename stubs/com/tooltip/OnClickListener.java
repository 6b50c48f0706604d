// Stand-in for the com.tooltip library's OnClickListener (not served here).
package com.tooltip;

public interface OnClickListener {
    void onClick(Tooltip tooltip);
}
