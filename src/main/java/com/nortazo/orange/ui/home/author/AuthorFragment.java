/*
 * Sets up the author screen. onCreateView gets a HomeViewModel scoped to this fragment, inflates
 * fragment_author, stores the host activity and passes the view to init, which currently leaves it
 * as inflated.
 */
package com.nortazo.orange.ui.home.author;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.orange.R;
import com.nortazo.orange.ui.home.HomeViewModel;

public class AuthorFragment extends Fragment {

	private HomeViewModel homeViewModel;
	private Activity activity;

	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
		View view = inflater.inflate(R.layout.fragment_author, container, false);
		this.activity = getActivity();
		init(view);
		return view;
	}

	// initialize
	private void init(View view) {
	}

}
