/*
 * Fills AbstractFragment's hooks for the credits screen: it inflates the layout without attaching
 * it to the container and sets only the action bar title, leaving loadData and bindEvents empty.
 */
package it.galnetia.android.appning.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galnetia.android.appning.R;

/**
 *  Fragment dei credits: solo testo statico dal layout
 */
public class CreditsFragment extends AbstractFragment {

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.credits_fragment, container, false);
	}

	@Override
	protected void initializeComponents() {
		setActionBar(getString(R.string.credits_title));
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void bindEvents() {
	}

}
