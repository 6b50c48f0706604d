/*
 * Contract for a screen that can adjust its bottom margin.
 */
package com.nortazo.orange;

public interface IResizableNavigationBar {
    void adjustMarginBottom();
}
