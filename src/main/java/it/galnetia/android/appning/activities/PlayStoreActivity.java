package it.galnetia.android.appning.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.galnetia.android.appning.R;

/**
 * Schermata dello store per l'acquisto dei coin. Per ora mostra solo il layout.
 */
public class PlayStoreActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_store_activity);
	}

}
