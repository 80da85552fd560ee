/*
 * Abstract adapter that shows one row per Chat. Each row has the other person's nickname and id,
 * and a profile picture loaded asynchronously by the ImageLoader singleton. It also has a frame
 * chosen by the person's sex, a poke icon picked from the chat flags, and a message-count badge.
 * The constructor configures that singleton and builds display options used for every row.
 * Subclasses implement onPokeSelected, which receives the person's id when the icon is tapped.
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
import it.galnetia.android.appning.utils.TypefaceManager;
import it.galnetia.android.appning.views.RoundedCornersImageView;

import java.util.List;

public abstract class RemoveRightChatListAdapter extends ArrayAdapter<Chat> {

    /**
     * Holds the ImageLoader.getInstance() singleton, so every adapter that calls it shares one
     * loader.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private Context context;

    public RemoveRightChatListAdapter(Context context,
                                      List<Chat> data) {
        super(context, 0, data);
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();

        // Three loader threads below normal priority and a 1.5 MB memory cache, keeping one
        // decoded size per image. Files on disc are named by the MD5 of the image URI.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(1500000) // 1.5 Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        this.imageLoader.init(config);

        // Images are cached in both memory and on disc, subsampled by an integer factor while
        // decoding, and shown as-is without animation.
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
        // This is final because the click listener created below captures it.
        final People people = data.getPeople();

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_remove_right_chat, parent, false);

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

        // Precedence is miracolo, then bomba, then poke. A chat with both flags set shows the
        // miracolo icon.
        if (data.isMiracolo())
            holder.ivPoke.setImageResource(R.drawable.miracolo);
        else if (data.isBomba())
            holder.ivPoke.setImageResource(R.drawable.bomba);
        else
            holder.ivPoke.setImageResource(R.drawable.poke);

        holder.tvName.setText(name);
        holder.tvId.setText(people.getId());
        holder.tvNumMessages.setText(String.valueOf(data.getNumChat()));

        // The badge is visible only for a positive count. Zero hides it, and so does any negative
        // value.
        if (data.getNumChat() > 0)
            holder.tvNumMessages.setVisibility(View.VISIBLE);
        else
            holder.tvNumMessages.setVisibility(View.GONE);

        // The load runs off the UI thread. The completion callback casts the target view to
        // RoundedCornersImageView, which holds because ivProfile is passed. The other three
        // callbacks do nothing.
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

        // A new listener is set on every bind and replaces the one from the row's previous item,
        // so a tap reports the person now shown.
        holder.ivPoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPokeSelected(people.getId());
            }
        });

        return row;
    }

    /**
     * Called on the UI thread with the id of the person whose poke icon was tapped.
     */
    public abstract void onPokeSelected(String peopleId);
    
    /**
     * Caches the six views of a row, found once at inflation.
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
