/*
 * Spinner adapter for People.Gender values; it adds nothing to LabelSpinnerAdapter, which shows
 * each value's translated label.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;

import it.galnetia.android.appning.models.People;

import java.util.List;

/*
 * Adapter per lo spinner del sesso
 */
public class GenderSpinnerAdapter extends LabelSpinnerAdapter<People.Gender> {
	
	public GenderSpinnerAdapter(Context context, int resource, List<People.Gender> objects) {
		super(context, resource, objects);
	}

}
