/*
 * Abstract adapter for Chat rows, built like the remove-right variant but with its own layout. Its
 * unread badge depends on a stored per-message flag rather than on the chat's message count. The
 * constructor sets up the ImageLoader singleton and the display options used by every row. getView
 * binds the nickname, id, sex frame and poke icon, and starts an asynchronous profile image load.
 * Taps on the poke icon reach the subclass through onPokeSelected with the person's id.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.models.Chat;
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.Preferences;
import it.galnetia.android.appning.utils.TypefaceManager;
import it.galnetia.android.appning.views.RoundedCornersImageView;

import java.util.List;

public abstract class RightChatListAdapter extends ArrayAdapter<Chat> {

    /**
     * Holds the ImageLoader.getInstance() singleton, which all callers in the process share.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private Context context;

    public RightChatListAdapter(Context context,
                                List<Chat> data) {
        super(context, 0, data);
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();

        // Uses three worker threads below normal priority and a 1.5 MB memory cache holding one
        // size per image. Disc cache files are named by the MD5 of their URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        this.imageLoader.init(config);

        // Each image is kept in memory and on disc and subsampled by an integer factor when
        // decoded.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        View row = convertView;
        Chat data = getItem(position);
        // This is final because the poke click listener below captures it.
        final People people = data.getPeople();

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // This layout must hold every id looked up below, and image must be a
	        // RoundedCornersImageView.
	        row = inflater.inflate(R.layout.list_item_right_chat, parent, false);

            holder = new ViewHolder();
            
            holder.lyImage = (RelativeLayout) row.findViewById(R.id.image_layout);
            holder.ivProfile = (RoundedCornersImageView) row.findViewById(R.id.image);
            holder.ivPoke = (ImageView) row.findViewById(R.id.people_poke);
            holder.tvName = (TextView) row.findViewById(R.id.people_name);
            holder.tvNumMessages = (TextView) row.findViewById(R.id.people_notif);
            holder.tvId = (TextView) row.findViewById(R.id.people_id);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final String name = people.getNickname();

        switch (people.getSesso()) {
            case M:
                holder.lyImage.setBackgroundResource(R.drawable.background_rounded_image_male);
                break;
            case F:
                holder.lyImage.setBackgroundResource(R.drawable.background_rounded_image_female);
                break;
            default:
        }

        // Miracolo takes priority over bomba, and poke is the fallback when neither flag is set.
        if (data.isMiracolo())
            holder.ivPoke.setImageResource(R.drawable.miracolo);
        else if (data.isBomba())
            holder.ivPoke.setImageResource(R.drawable.bomba);
        else
            holder.ivPoke.setImageResource(R.drawable.poke);

        holder.tvName.setText(name);
        holder.tvId.setText(people.getId());
        holder.tvNumMessages.setText(String.valueOf(data.getNumChat()));

        // The read uses a name built from the chat's last message id plus "_checked", with
        // LAST_MESSAGE_ID and a default of -1. For example, a lastMsgId of 57 gives "57_checked".
        // A stored -3 hides the badge, while a missing entry returns -1 and shows "1".
        int lastMessageId = Preferences.readIntPreferencesWithName(
                data.getLastMsgId()+"_checked",
                context,
                Preferences.Preference.LAST_MESSAGE_ID,
                -1
        );
        boolean isAlreadyChecked = (lastMessageId == -3);

        // When the message is not checked, the badge shows "1" and replaces the count that was set
        // above; it is shown again, as a recycled row may have hidden it.
        if (isAlreadyChecked)
            holder.tvNumMessages.setVisibility(View.GONE);
        else {
            holder.tvNumMessages.setText("1");
            holder.tvNumMessages.setVisibility(View.VISIBLE);
        }

        // The load runs asynchronously. On completion the bitmap is put on the view passed to the
        // callback, which is ivProfile, and the other callbacks do nothing.
        this.imageLoader.displayImage(people.getImgUrl(), holder.ivProfile, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((RoundedCornersImageView)view).setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
            
	    holder.tvName.setTypeface(
		    TypefaceManager.getTypeface(context,
		    TypefaceManager.FontType.FONT_TEXT),
		    Typeface.BOLD);
	    holder.tvNumMessages.setTypeface(TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT), Typeface.BOLD);

        // This replaces any listener left from the row's previous item, so the id passed on is the
        // current person's.
        holder.ivPoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPokeSelected(people.getId());
            }
        });

        return row;
    }

    /**
     * Subclasses receive the tapped person's id here, and the adapter does nothing else on the
     * tap.
     */
    public abstract void onPokeSelected(String peopleId);
    
    /**
     * Holds the row's six views so that recycled rows reuse them without new lookups.
     */
    private static class ViewHolder {

        RelativeLayout lyImage;
        RoundedCornersImageView ivProfile;
        ImageView ivPoke;
        TextView tvName;
        TextView tvNumMessages;
        TextView tvId;
    }
}
