/*
 * Lists coin packs and a lifetime-premium item, and starts an in-app purchase when one is tapped.
 * On a paid result it asks the server to record the purchase through an asynchronous task. Each
 * row position maps to a SKU and, in the purchase callback, to either setCredit or
 * setAlwaysPremium. Both tasks send the user's email, built by emailJSon, and on success update
 * the locally saved credit or premium flags. Every outcome, good or bad, is reported through tell.
 */
package it.galnetia.android.appning.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.InAppBilling;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.tasks.SetAllwaysPremiumAsyncTask;
import it.galnetia.android.appning.tasks.SetCreditAsyncTask;
import it.galnetia.android.appning.utils.Commons;
import it.galnetia.android.appning.utils.Constants;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.Preferences.Preference;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schermata dello store: pacchetti di coin e premium per sempre, pagati con l'in-app billing.
 * Solo un acquisto pagato arriva al server.
 */
public class PlayStoreActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

	// Coin dei pacchetti in vendita; la voce dopo l'ultimo pacchetto è il premium per sempre
	private static final int[] COIN_PACKS = { 1, 5, 10 };
	/**
	 * Product id of the row after the last coin pack; coin rows use "coin_" plus the pack size
	 * instead.
	 */
	private static final String SKU_PREMIUM = "premium_per_sempre";

	private InAppBilling billing;
	private TextView tvMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the views inflated below use it.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_store_activity);

		tvMessage = (TextView) findViewById(R.id.store_message);
		ArrayList<String> items = new ArrayList<String>();
		// Each pack size is passed twice to getQuantityString, once to pick the plural form and
		// once as the format argument, so a pack of 1 and a pack of 5 can read differently.
		for (int coins : COIN_PACKS)
			items.add(getResources().getQuantityString(R.plurals.store_coins, coins, coins));
		items.add(getString(R.string.key_credits_premium_per_sempre));
		ListView lvStore = (ListView) findViewById(R.id.store_list);
		lvStore.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		lvStore.setOnItemClickListener(this);

		billing = new InAppBilling(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// With packs {1, 5, 10}, positions 0, 1 and 2 become coin_1, coin_5 and coin_10, and
		// position 3 becomes the premium SKU. The callback uses the captured position, not the
		// returned sku, to decide what to grant.
		String sku = position < COIN_PACKS.length ? "coin_" + COIN_PACKS[position] : SKU_PREMIUM;
		billing.launchPurchaseFlow(this, sku, new InAppBilling.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(String sku, boolean paid) {
				// Senza pagamento non si accredita nulla
				if (!paid)
					tell(getString(R.string.store_not_paid));
				else if (position < COIN_PACKS.length)
					setCredit(COIN_PACKS[position]);
				else
					setAlwaysPremium();
			}
		});
	}

	private void tell(String message) {
		tvMessage.setText(message);
		Commons.showToastLongMessage(this, message);
	}

	/**
	 * Builds the body shared by both server tasks: a fixed "it" language and the email saved in
	 * preferences. A JSONException is only printed, so a partly filled object may be returned.
	 */
	private JSONObject emailJSon() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put(Constants.JSONParameter.LINGUA.getName(), "it");
			jobj.put(Constants.JSONParameter.EMAIL.getName(), Preferences.readStringPreference(this, Preference.CURRENT_USER_EMAIL));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}

	/**
	 * Aggiunge sul server i coin pagati
	 */
	private void setCredit(final int coins) {
		SetCreditAsyncTask task = new SetCreditAsyncTask(this) {
			@Override
			protected void onSuccess() {
				// Credits are kept as a decimal string with "0" as default; for example, a saved
				// "3" plus a 5-coin pack is written back as "8". The local count changes only
				// after the server accepted the request.
				int current = Integer.parseInt(Preferences.readStringPreference(ctx, Preference.CURRENT_USER_CREDITI, "0"));
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_CREDITI, String.valueOf(current + coins));
				tell(getResources().getQuantityString(R.plurals.store_coins_added, coins, coins));
			}

			@Override
			protected void onFailure(String msg) {
				tell(msg);
			}

			@Override
			protected JSONObject getJSon() {
				JSONObject jobj = emailJSon();
				try {
					jobj.put(Constants.JSONParameter.COINS.getName(), coins);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return jobj;
			}
		};
		// From Honeycomb on, plain execute runs tasks one after another, so executeOnExecutor with
		// the thread pool lets this task run alongside others; older versions only have execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(SetCreditAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/**
	 * Rende l'utente premium per sempre sul server
	 */
	private void setAlwaysPremium() {
		SetAllwaysPremiumAsyncTask task = new SetAllwaysPremiumAsyncTask(this) {
			@Override
			protected void onSuccess() {
				// Both flags are set, so code that checks only the premium flag also sees the
				// lifetime purchase.
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_ALWAYS_PREMIUM, true);
				Preferences.savePreferences(ctx, Preference.CURRENT_USER_IS_PREMIUM, true);
				tell(getString(R.string.store_premium_ok));
			}

			@Override
			protected void onFailure(String msg) {
				tell(msg);
			}

			@Override
			protected JSONObject getJSon() {
				return emailJSon();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(SetAllwaysPremiumAsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
