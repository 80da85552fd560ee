/*
 * Spinner adapter for People.Interests values (M, F, E); all display work is inherited from
 * LabelSpinnerAdapter, which swaps the enum name for its label.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;

import it.galnetia.android.appning.models.People;

import java.util.List;

/*
 * Adapter per lo spinner del sesso preferito
 */
public class InterestsSpinnerAdapter extends LabelSpinnerAdapter<People.Interests> {
	
	public InterestsSpinnerAdapter(Context context, int resource, List<People.Interests> objects) {
		super(context, resource, objects);
	}

}
