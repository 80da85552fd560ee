/*
 * Serializable holder for a photo's ids and its full-size and thumbnail URLs; ImageListAdapter
 * reads imgThumb for the grid, and idFoto can be set but has no getter.
 */
package it.galnetia.android.appning.models;

import java.io.Serializable;

public class Foto implements Serializable {
	
	private static final long serialVersionUID = 1942218346721907458L;
	
	private String id;
	private String idFoto;
	/**
	 * Link alla foto grande
	 */
	private String imgUrl;
	/**
	 * Link alla miniatura
	 */
	private String imgThumb;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setIdFoto(String idFoto) {
		this.idFoto = idFoto;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public String getImgThumb() {
		return imgThumb;
	}
	public void setImgThumb(String imgThumb) {
		this.imgThumb = imgThumb;
	}

}
