/*
 * Lets ArrayAdapter build each closed and drop-down row as usual, then overwrites the row text
 * with the label resource from People.Labelled. Both row kinds pass through setLabel, so the
 * selection and the open list match.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.galnetia.android.appning.models.People;

import java.util.List;

/*
 * Adapter per gli spinner di un enum: mostra l'etichetta tradotta al posto del nome dell'enum
 */
public class LabelSpinnerAdapter<T extends People.Labelled> extends ArrayAdapter<T> {
	
	private Context context;
	
	public LabelSpinnerAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return setLabel(super.getView(position, convertView, parent), position);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return setLabel(super.getDropDownView(position, convertView, parent), position);
	}
	
	/**
	 * Only a row view that is itself a TextView is relabelled; a null item or another view type is
	 * returned untouched.
	 */
	private View setLabel(View view, int position) {
		T item = getItem(position);
		if (item != null && view instanceof TextView)
			((TextView) view).setText(context.getString(item.getStringResource()));
		return view;
	}

}
