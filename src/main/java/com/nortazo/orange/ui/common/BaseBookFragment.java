package com.nortazo.orange.ui.common;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that list books.
 */
public class BaseBookFragment extends Fragment {
}
