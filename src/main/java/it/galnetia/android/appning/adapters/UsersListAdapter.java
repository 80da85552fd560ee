package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import it.galnetia.android.appning.models.People;
import it.galnetia.android.appning.utils.TypefaceManager;
import it.galnetia.android.appning.views.RoundedCornersImageView;

import java.util.List;

/*
 * Adapter utilizzato per il caricamento degli utenti
 */

public class UsersListAdapter extends ArrayAdapter<People> 
{	
	/**
	 * Held for reading the typeface in getView.
	 */
	private Context context;
		
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/*
	 * Costruttore della classe
	 * A questo vengo passati il context dell'applicazione e la lista delle persone
	 */
	public UsersListAdapter(Context context, List<People> users) 
	{
  		// The resource id 0 is passed because getView inflates its own layout.
  		super(context, 0, users);
  		
  		this.context = context;
  		
  		//Inizializzazione di ImageLoader per la cache delle immagini
  		imageLoader = ImageLoader.getInstance();
  		// ImageLoader is a shared singleton, so this configuration applies to every user of the
  		// loader, including the other adapters; the memory cache is 1500000 bytes.
  		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.memoryCacheSize(1500000)
			.denyCacheImageMultipleSizesInMemory()
	        .discCacheFileNameGenerator(new Md5FileNameGenerator())			
			.build();
        imageLoader.init(config);	
        
        //Opzioni per la cache delle immagini
        options = new DisplayImageOptions.Builder()
        	.cacheOnDisc(true)
        	.cacheInMemory(true)
        	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        	.displayer(new SimpleBitmapDisplayer())
        	.build();
    }
	
	/**
	 * Caches the child views of a row so recycled rows skip findViewById.
	 */
	private static class ViewHolder
    {
		RelativeLayout lyImage; 
		RoundedCornersImageView ivProfile;
        TextView tvName;
        TextView tvId; //ID utente       
    }

	/*
     * Implementiamo il metodo getView per ogni elemento della classe
     */  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
  		View row = convertView;
		   		
  		final People user = getItem(position);

  		ViewHolder holder = null;
  		
  		/*
  		 * Se il convertview è null allora: la riga non è stata creata
  		 * e la si dovrà creare, altrimenti vuol dire che la visualizzazione
  		 * è già stata fatta e si andrà ad aggiornare con le informazioni
  		 * prese dal listener
  		 */
  		if (row == null) 
  		{	
  			//Inizializzazione dell'inflater container  			
	  		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            		
	        //Passiamo la struttura del layout all'inflater
	  		row = inflater.inflate(R.layout.list_item_user_list, parent, false);
	            		
	        holder = new ViewHolder();
	        holder.lyImage = (RelativeLayout) row.findViewById(R.id.image_layout);
	        holder.ivProfile = (RoundedCornersImageView) row.findViewById(R.id.image);
	        holder.tvName = (TextView) row.findViewById(R.id.people_name);
	        holder.tvId = (TextView) row.findViewById(R.id.people_id);
	                  	              
            row.setTag(holder);            
        }
        else
        	holder = (ViewHolder) row.getTag();
        
        //Prendiamo il nome per ogni utente
        String name = user.getNickname();  
        
        // The default case leaves the background unchanged, so a recycled row keeps the previous
        // user's background.
        switch (user.getSesso()) 
        {
			case M:
				holder.lyImage.setBackgroundResource(R.drawable.background_rounded_image_male);
				break;
				
			case F:
				holder.lyImage.setBackgroundResource(R.drawable.background_rounded_image_female);
				break;
				
			default:
				break;
		}
       
        //Settiamo il nome e l'ID
        holder.tvName.setText(name);  
        // getId() is passed straight to setText; if it returns an int it is treated as a string
        // resource id.
        holder.tvId.setText(user.getId());        
                
        //Carichiamo l'immagine dell'utente dal suo URL
        imageLoader.displayImage(user.getImgUrl(), holder.ivProfile, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String arg0, View arg1) 
			{
			}
			
			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) 
			{				
				
			}
			
			// The bitmap is set here by hand in addition to the displayer configured in options.
			@Override
			public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) 
			{
				((RoundedCornersImageView)arg1).setImageBitmap(arg2);				
			}
			
			@Override
			public void onLoadingCancelled(String arg0, View arg1) 
			{
				
			}
		});
        		
        //Settiamo i Typeface per i testi
		Typeface font = TypefaceManager.getTypeface(context, TypefaceManager.FontType.FONT_TEXT);
		holder.tvName.setTypeface(font, Typeface.BOLD);
	        
        return row;
     }
}
