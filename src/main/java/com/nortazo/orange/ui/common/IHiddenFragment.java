package com.nortazo.orange.ui.common;

/**
 * A tab fragment that MainActivity tells when the bottom navigation hides it.
 */
public interface IHiddenFragment {
    void setHidden(boolean hidden);
}
