package com.nortazo.orange.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * The home tab's view model; the tab keeps no state in it yet.
 */
public class HomeViewModel extends ViewModel {
}
