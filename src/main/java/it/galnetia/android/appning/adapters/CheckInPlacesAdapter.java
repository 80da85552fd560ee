/*
 * Shows check-in places with name, distance, coordinates and id, and filters them by name prefix.
 * The first filtering pass copies the backing list into orig_data. Every later query searches that
 * copy, not the last result. publishResults points data at the result list, then clears the
 * adapter and re-adds the matches one by one. As android.widget.Filter defines, performFiltering
 * runs on a worker thread and publishResults on the UI thread.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.models.Place;
import it.galnetia.android.appning.utils.TypefaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CheckInPlacesAdapter extends ArrayAdapter<Place> implements Filterable {

    private Context context;
    private List<Place> data;
    /**
     * Stays null until the first filtering pass, then holds a copy of data as it was at that
     * moment.
     */
    private List<Place> orig_data;
    /**
     * The default locale, captured at construction, lowercases both the query and each name, so
     * matching ignores case under one set of rules.
     */
    private Locale l;

    public CheckInPlacesAdapter(Context context, List<Place> data) {
        super(context, 0, data);
        this.l = Locale.getDefault();
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View row = convertView;
        Place data = getItem(position);

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_checkin_place, parent, false);

            holder = new ViewHolder();

            holder.tvName = (TextView) row.findViewById(R.id.place_name);
            holder.tvDistance = (TextView) row.findViewById(R.id.place_distance);
            holder.tvLng = (TextView) row.findViewById(R.id.place_lng);
            holder.tvLat = (TextView) row.findViewById(R.id.place_lat);
            holder.tvId = (TextView) row.findViewById(R.id.place_id);

            row.setTag(holder);
        } else
            holder = (ViewHolder) row.getTag();

        String name = data.getName();
        int distance = data.getDistance();

        holder.tvName.setText(name);
        // This renders the distance, then a space, then the unit string. For example, a distance
        // of 350 becomes "350 " followed by the unit.
        holder.tvDistance.setText(String.format("%s %s", String.valueOf(distance), context.getString(R.string.distance_measure_unit_name)));
        holder.tvLng.setText(String.valueOf(data.getLng()));
        holder.tvLat.setText(String.valueOf(data.getLat()));
        holder.tvId.setText(String.valueOf(data.getId()));

        holder.tvName.setTypeface(TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT), Typeface.BOLD);
        holder.tvDistance.setTypeface(TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT), Typeface.BOLD);

        return row;
    }

    @Override
    public android.widget.Filter getFilter() {
        // getFilter builds a new Filter on every call. Because orig_data lives on the adapter, the
        // snapshot persists across all of them.
        android.widget.Filter filter = new android.widget.Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                android.widget.Filter.FilterResults results = new FilterResults();
                ArrayList<Place> FilteredArrayPlaces = new ArrayList<Place>();

                // We implement here the filter logic
                if (orig_data == null) {
                    // We store the original list in orig_data the first time, that way we can always filter on the original list
                    orig_data = new ArrayList<Place>(data);
                }
                if (constraint == null || constraint.length() == 0) {
                    // No filter implemented we return all the list
                    results.values = orig_data;
                    results.count = orig_data.size();
                } else {
                    // We perform filtering operation
                    constraint = constraint.toString().toLowerCase(l);
                    for (int i = 0; i < orig_data.size(); i++) {
                        Place currentPlace = orig_data.get(i);
                        String currentName = currentPlace.getName();
                        if (currentName.toLowerCase(l).startsWith(constraint.toString()))
                            FilteredArrayPlaces.add(currentPlace);

                        // These are set again on each pass through the loop and end up holding the
                        // full match list. If orig_data is empty the loop never runs, values stays
                        // null, and publishResults leaves the list unchanged.
                        results.count = FilteredArrayPlaces.size();
                        results.values = FilteredArrayPlaces;

                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values field skips the update. This happens only when a non-empty query
                // meets an empty orig_data.
                if (results.values != null) {
                    data = (List<Place>) results.values;
                    clear();
                    // Here l is the loop's size bound, which shadows the Locale field of the same
                    // name inside this loop.
                    for (int i = 0, l = data.size(); i < l; i++) {
                        Place p = data.get(i);
                        add(p);
                    }
                }
            }
        };
        return filter;
    }

    /**
     * Caches the five TextViews of a row so that rebinding skips the view lookups.
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvDistance;
        TextView tvLng;
        TextView tvLat;
        TextView tvId;
    }
}
