/*
 * Shows each poke as one text row plus its id, and reuses rows through a ViewHolder kept in the
 * row tag. The text depends on the CURRENT_USER_IS_PREMIUM preference. getView reads it on every
 * call, so a change shows on the next redraw without building a new adapter.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.models.Poke;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.TypefaceManager;

import java.util.List;

public class PokeListAdapter extends ArrayAdapter<Poke> {

    private Context context;

    public PokeListAdapter(Context context, List<Poke> data) {
        super(context, 0, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View row = convertView;
        Poke data = getItem(position);

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_poke_list, parent, false);

            holder = new ViewHolder();

            holder.tvText = (TextView) row.findViewById(R.id.poke_text);
            holder.tvId = (TextView) row.findViewById(R.id.poke_id);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        boolean isPremium = Preferences
                .readBooleanPreference(context, Preferences.Preference.CURRENT_USER_IS_PREMIUM);

        // Premium users see the sender and the raw date. Other users see only the relative time,
        // or nothing when estimateTime returns null, so a recycled row keeps no earlier text.
        if (isPremium)
            holder.tvText.setText(String.format("%s - %s", data.getSender(), data.getDate()));
        else {
            // A new DataHelper is created for each row bound. It turns the raw poke date into the
            // relative string shown.
            String parsedDate = new DataHelper(context).estimateTime(data.getDate());
            if (parsedDate != null)
                holder.tvText.setText(parsedDate);
            else
                holder.tvText.setText("");
        }
        // The id label is filled on every bind so that it follows the item currently at this
        // position.
        holder.tvId.setText(data.getId());
        // The bold FONT_TEXT typeface is reapplied on each bind.
        holder.tvText.setTypeface(TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT), Typeface.BOLD);

        return row;
    }

    /**
     * Keeps the two TextViews found when the row was inflated.
     */
    private static class ViewHolder {

        TextView tvText;
        TextView tvId;
    }
}
