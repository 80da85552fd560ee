package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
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
import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.TypefaceManager;
import it.galnetia.android.appning.views.RoundedCornersImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * Adattatore utilizzato per determinare Nome, Distanza e Immagine per ogni persona
 * Estende la classe già esistente ArrayAdapter<People>
 */

public class SeekPeopleListAdapter extends ArrayAdapter<People> implements Filterable
{
	//Locale predefinito del dispositivo
	private Locale l = Locale.getDefault();	
	
	/**
	 * Held for reading the distance unit string in getView.
	 */
	private Context context;
		
	/**
	 * List currently shown; it is the list handed to the constructor until the first filter result
	 * replaces it with that result's list.
	 */
	private List<People> data;
	/**
	 * Snapshot of the full list, taken lazily on the first filter call so that later searches
	 * always start from every person, not from the previous result.
	 */
	private List<People> orig_data;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;	
		
	/*
	 * Costruttore della classe
	 * A questo vengo passati il context dell'applicazione e la lista delle persone
	 */
	public SeekPeopleListAdapter(Context context, List<People> items) 
	{
  		// The resource id 0 is passed because getView inflates its own layout and never asks the
  		// base class for one.
  		super(context, 0, items);
  		
  		this.context = context;
  		this.data = items;
  		
  		//Inizializzazione di ImageLoader per la cache delle immagini
  		imageLoader = ImageLoader.getInstance();
  		// ImageLoader is a shared singleton, so this configuration applies to every user of the
  		// loader; the memory cache is 1500000 bytes, about 1.5 MB.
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
	 * Caches the child views of a row so recycled rows skip findViewById on every scroll.
	 */
	private static class ViewHolder
    {
		RelativeLayout lyImage; 
		RoundedCornersImageView ivPeople;
        TextView tvName;
        TextView tvDistance;
        TextView tvId; //ID persona       
    }

	/*
     * Implementiamo il metodo getView per ogni elemento della classe
     */  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
  		View row = convertView;
  		
  		// Read before the recycle check because every row, new or reused, is rebound below.
  		final People people = getItem(position);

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
	  		row = inflater.inflate(R.layout.list_item_seek_people, parent, false);
	            		
	        holder = new ViewHolder();
	        holder.lyImage = (RelativeLayout) row.findViewById(R.id.image_layout);
	        holder.ivPeople = (RoundedCornersImageView) row.findViewById(R.id.image);
	        holder.tvName = (TextView) row.findViewById(R.id.people_name);
	        holder.tvDistance = (TextView) row.findViewById(R.id.people_distance);	 
	        holder.tvId = (TextView) row.findViewById(R.id.people_id);
	                  	              
            row.setTag(holder);            
        }
        else
        	holder = (ViewHolder) row.getTag();
        
        //Prendiamo il nome e la distanza per ogni persona
        String name = people.getNickname();
        int distance = people.getDistance();   
        
        // The default case leaves the background unchanged, so a recycled row keeps the background
        // of the person it showed before.
        switch (people.getSesso()) 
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
       
        //Settiamo il nome e la distanza
        holder.tvName.setText(name);
        // With a distance of 250 the text reads "250" followed by the unit string, separated by
        // one space.
        holder.tvDistance.setText(String.format("%s %s", String.valueOf(distance), context.getString(R.string.distance_measure_unit_name)));
        // getId() is passed straight to setText; if it returns an int it is treated as a string
        // resource id, not as text.
        holder.tvId.setText(people.getId());        
                
        //Carichiamo l'immagine della persona dal suo URL
        imageLoader.displayImage(people.getImgUrl(), holder.ivPeople, options, new ImageLoadingListener() {
			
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
		// The typeface is reapplied on every bind, not only when the row is created.
		holder.tvName.setTypeface(font, Typeface.BOLD);
		holder.tvDistance.setTypeface(font, Typeface.BOLD);
	        
        return row;
     }
    
    @Override
    public Filter getFilter() 
    {
        // A new Filter is built on each call, but all of them share orig_data and data of this
        // adapter.
        Filter f = new Filter() 
        {
        	/*
        	 * Funzione utilizzata per filtrare la ricerca
        	 */
            @Override
            protected FilterResults performFiltering(CharSequence searchTerm) 
            {
                FilterResults filterResults = new FilterResults();
                                
                ArrayList<People> filteredArrayPeople = new ArrayList<People>();
                
                //Creo una copia dell'array principale per poterci lavorare
                if (orig_data == null) orig_data = new ArrayList<People>(data);

                // An empty or null term restores the whole original list.
                if(searchTerm == null || searchTerm.length() == 0) //Non è stato cercato nulla
                {
                    //Viene settato il valore di ritorno all'array originario
                    filterResults.count = orig_data.size();
                    filterResults.values = orig_data;
                }
                else //Qualcosa è stato cercato
                {
                    // Both sides are lowercased with the device locale so the prefix match ignores
                    // case; "an" matches "Anna" and "ANDREA" but not "Dana".
                    searchTerm = searchTerm.toString().toLowerCase(l);
                    
                    for(int i = 0; i < orig_data.size(); i++)
                    {
                    	People p = orig_data.get(i);
                    	
                        String sName = p.getNickname();
                        
                        // A null nickname would throw here on the worker thread.
                        if(sName.toLowerCase(l).startsWith(searchTerm.toString()))
                        {
                        	filteredArrayPeople.add(p);
                        }
                        
                        //Qui calcolo poi il valore ritornato e la sua lista
                        filterResults.count = filteredArrayPeople.size();
                        filterResults.values = filteredArrayPeople;
                    }                    
                }
                return filterResults;
            }

            /*
             * Ritorna i valori 
             */
            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence contraint, FilterResults results)
            {
            	// A null value, as with an empty original list, leaves the shown rows unchanged.
            	if(results.values != null)
            	{
            		data = (List<People>) results.values; 
            		
                	try
                    {
                		//Cancello i risultati e li riscrivo in base alla ricerca effettuata
                    	SeekPeopleListAdapter.this.clear();
                    	
                    	//Aggiungo le modifiche al data
                    	for(int index = 0, count = data.size(); index < count; index++)
                    	{
                    		People p = data.get(index);
                    		SeekPeopleListAdapter.this.add(p);
                    	}
                    }
                    catch(NullPointerException nex)
            		{
            			// A null pointer while rebuilding is only logged, so the list may remain
            			// partly filled.
            			LogManager.error("SeekPeopleListAdapter-NullPointerException", nex);
            		}
                }
            }
        };
        return f;
    }    
}
