/*
 * Binds Message items to chat rows and reuses inflated rows through a ViewHolder kept in each
 * row's tag. For each position, getView sets alignment, margins, background and text colour from
 * the message direction, and a message type of "2" then overrides the background and colour. The
 * time label shows DataHelper.estimateTime's result, or a string resource when that is null. The
 * text goes through emoji decoding and then HTML parsing before it is shown.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.models.Message;
import it.galnetia.android.appning.utils.DataHelper;
import it.galnetia.android.appning.utils.TypefaceManager;

import java.util.List;

import may.will.emojitextview.EmojiHandler;

public class ChatListAdapter extends ArrayAdapter<Message> {

    private Context context;

    public ChatListAdapter(Context context, List<Message> data) {
        super(context, 0, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View row = convertView;
        Message data = getItem(position);

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_chat, parent, false);

            holder = new ViewHolder();

            holder.tvTime = (TextView) row.findViewById(R.id.chat_message_time);
            holder.tvMessage = (TextView) row.findViewById(R.id.chat_message);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        String msgTime = data.getTime();
        String msgText = data.getMessage().toString();

        // The cast needs the message view's parent in list_item_chat to be a LinearLayout. The
        // params object is edited in place and passed back through setLayoutParams so that the new
        // margins and gravity are applied.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.tvMessage.getLayoutParams();

        switch (data.getDirection()) {
            case IN:
                holder.tvTime.setGravity(Gravity.LEFT);
                holder.tvMessage.setGravity(Gravity.LEFT);
                // An incoming bubble hugs the left edge and keeps 20 pixels free on its right. The
                // OUT branch mirrors this, so a recycled row swaps sides cleanly.
                layoutParams.setMargins(0, 0, 20, 0);
                layoutParams.gravity = Gravity.LEFT;
                holder.tvMessage.setLayoutParams(layoutParams);
                holder.tvMessage.setBackgroundResource(R.drawable.red_background_rounder);
                holder.tvMessage.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case OUT:
                holder.tvTime.setGravity(Gravity.RIGHT);
                holder.tvMessage.setGravity(Gravity.RIGHT);
                layoutParams.setMargins(20, 0, 0, 0);
                layoutParams.gravity = Gravity.RIGHT;
                holder.tvMessage.setLayoutParams(layoutParams);
                holder.tvMessage.setBackgroundResource(R.drawable.grey_background_rounder);
                holder.tvMessage.setTextColor(context.getResources().getColor(R.color.darkGrey));
                break;
            default:
                break;
        }

        // This runs after the direction switch so that type "2" wins over the IN/OUT background
        // and colour. A null message type throws here and is caught, which leaves the direction
        // styling in place.
        try {
            if (data.getMessageType().equalsIgnoreCase("2")) {
                holder.tvMessage.setBackgroundResource(R.drawable.green_background_rounder);
                holder.tvMessage.setTextColor(Color.WHITE);
            }
        } catch (NullPointerException npe) {}

        // A new DataHelper is built for every row. A null estimate falls back to the time_adesso
        // string resource.
        String parsedDate = new DataHelper(context).estimateTime(msgTime);

        if (parsedDate != null)
            holder.tvTime.setText(parsedDate);
        else
            holder.tvTime.setText(context.getResources().getString(R.string.time_adesso));

        Log.i("ORIG MSG", ""+msgText);

        // This stores the toString form back on the item, so later reads of getMessage return that
        // string.
        data.setMessage(msgText);

        // Emoji are decoded first so that Html.fromHtml then renders any markup in the decoded
        // text as styled spans.
        String parsedMessage = EmojiHandler.decodeJava(msgText);

        Log.i("DECODE", ""+parsedMessage);

        holder.tvMessage.setText(Html.fromHtml(parsedMessage));

        // The bold FONT_TEXT typeface is reapplied on every bind, for both labels.
        holder.tvTime.setTypeface(TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT), Typeface.BOLD);
        holder.tvMessage.setTypeface(TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT), Typeface.BOLD);

        return row;
    }

    /**
     * Holds the two TextViews found once at inflation, so a recycled row needs no findViewById
     * calls.
     */
    private static class ViewHolder {

        TextView tvTime;
        TextView tvMessage;
    }
}
