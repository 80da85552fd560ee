/*
 * Serializable user profile, filled field by field through setters. It also holds the Labelled
 * interface and the Gender and Interests enums, which tie each stored value to a translated label.
 * LabelSpinnerAdapter reads those labels through getStringResource, so any new constant needs its
 * own string resource. Email and crediti can be set but have no getter in this class.
 */
package it.galnetia.android.appning.models;

import it.galnetia.android.appning.R;

import java.io.Serializable;

public class People implements Serializable {
	
	private static final long serialVersionUID = 3360952270874461822L;
	
	/**
	 * Un valore con la sua etichetta tradotta
	 */
	public interface Labelled {
		/**
		 * Returns an Android string resource id, not the text itself; callers resolve it with
		 * Context.getString.
		 */
		int getStringResource();
	}
	
	/**
	 * The constant name (M or F) is the value used in code, and the resource id passed to the
	 * constructor is the label users see.
	 */
	public enum Gender implements Labelled {
		M(R.string.gender_m),
		F(R.string.gender_f);
		
		private int stringResource;
		
		private Gender(int stringResource) {
			this.stringResource = stringResource;
		}
		
		public int getStringResource() {
			return stringResource;
		}
	}
	
	/**
	 * Sesso che interessa: uomini, donne, entrambi
	 */
	public enum Interests implements Labelled {
		/**
		 * Interests adds a third constant, E, beside M and F, each with its own label resource.
		 */
		M(R.string.interests_m),
		F(R.string.interests_f),
		E(R.string.interests_e);
		
		private int stringResource;
		
		private Interests(int stringResource) {
			this.stringResource = stringResource;
		}
		
		public int getStringResource() {
			return stringResource;
		}
	}
	
	private String id;
	private String email;
	private String nickname;
	private Gender sesso;
	private String birthDate;
	private String cityId;
	private String city;
	private String imgUrl;
	private Interests interests;
	/**
	 * age is a String held apart from birthDate; nothing here derives one from the other.
	 */
	private String age;
	private boolean bloccato;
	private boolean preferito;
	private int distance;
	/**
	 * lat and lng stay Strings here, while Place keeps its coordinates as doubles.
	 */
	private String lat;
	private String lng;
	private int crediti;
	
	public People() {
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public Gender getSesso() {
		return sesso;
	}
	public void setSesso(Gender sesso) {
		this.sesso = sesso;
	}
	public String getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}
	public String getCityId() {
		return cityId;
	}
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getImgUrl() {
		return imgUrl;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public Interests getInterests() {
		return interests;
	}
	public void setInterests(Interests interests) {
		this.interests = interests;
	}
	public String getAge() {
		return age;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public boolean isBloccato() {
		return bloccato;
	}
	public void setBloccato(boolean bloccato) {
		this.bloccato = bloccato;
	}
	public boolean isPreferito() {
		return preferito;
	}
	public void setPreferito(boolean preferito) {
		this.preferito = preferito;
	}
	public int getDistance() {
		return distance;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public void setCrediti(int crediti) {
		this.crediti = crediti;
	}

}
