package it.galnetia.android.appning.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galnetia.android.appning.R;

/**
 * Splash mostrato da MainActivity durante l'auto-login. The action bar stays hidden
 * (MainActivity hides it), so setActionBar is not called.
 */
public class SplashScreenFragment extends AbstractFragment {

	@Override
	protected View createRootView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.splash_screen_fragment, container, false);
	}

	@Override
	protected void initializeComponents() {
	}

	@Override
	protected void loadData() {
	}

	@Override
	protected void bindEvents() {
	}

}
