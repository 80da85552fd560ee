/*
 * Feeds a gallery grid with one cell per Foto, loading each thumbnail through the Universal Image
 * Loader singleton. The constructor configures and initialises that loader and the display
 * options. getView reuses recycled cells through a ViewHolder and hands the thumbnail URL to the
 * loader, which fills the ImageView asynchronously.
 */
package it.galnetia.android.appning.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import it.galnetia.android.appning.R;
import it.galnetia.android.appning.models.Foto;

import java.util.ArrayList;

/*
 * Adapter della griglia della galleria: una cella per foto, con la miniatura
 */
public class ImageListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<Foto> listaFoto;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public ImageListAdapter(Context context, ArrayList<Foto> listaFoto) {
		this.context = context;
		// A null list is replaced by an empty one, so getCount returns 0 instead of failing.
		this.listaFoto = listaFoto != null ? listaFoto : new ArrayList<Foto>();
		
		//Inizializzazione di ImageLoader per la cache delle immagini
		imageLoader = ImageLoader.getInstance();
		// Three loader threads at priority NORM_PRIORITY - 2 (that is, 3), a 1,500,000-byte memory
		// cache, one cached size per image, and disk cache files named by an MD5 of the image URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.memoryCacheSize(1500000) // 1.5 Mb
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
	 * Holds the cell's ImageView in the cell tag, so a recycled cell skips findViewById.
	 */
	private static class ViewHolder {
		ImageView ivFoto;
	}

	@Override
	public int getCount() {
		return listaFoto.size();
	}

	@Override
	public Object getItem(int position) {
		return listaFoto.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position; Foto's string id is not used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		ViewHolder holder;
		
		if (cell == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.grid_item_gallery, parent, false);
			
			holder = new ViewHolder();
			holder.ivFoto = (ImageView) cell.findViewById(R.id.grid_image);
			
			cell.setTag(holder);
		} else
			holder = (ViewHolder) cell.getTag();
		
		Foto f = listaFoto.get(position);
		
		//Carichiamo la miniatura dal suo URL
		imageLoader.displayImage(f.getImgThumb(), holder.ivFoto, options);
		
		return cell;
	}

}
