/*
 * Plain holder for one venue: id, name, address, distance and coordinates as doubles. Unlike the
 * other models it is not Serializable, and address can be set but not read back.
 */
package it.galnetia.android.appning.models;

/**
 * Locale restituito da Foursquare
 */
public class Place {
	
	private String id;
	private String name;
	private String address;
	/**
	 * Distanza in metri dalla posizione corrente
	 */
	private int distance;
	private double lat;
	private double lng;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}

}
