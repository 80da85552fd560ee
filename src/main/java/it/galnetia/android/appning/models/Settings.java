package it.galnetia.android.appning.models;

import java.io.Serializable;

public class Settings implements Serializable {
	
	/**
	 * Keep this value fixed so serialized settings stay readable.
	 */
	private static final long serialVersionUID = -8569782521732970322L;
	
	
	/**
	 * Defaults are radius 0, both interests E and ages 18 to 70; nothing checks that ageFrom stays
	 * at or below ageTo.
	 */
	private int radius = 0;
	private People.Interests lookFor = People.Interests.E;
	private People.Interests interestedIn = People.Interests.E;
	private int ageFrom = 18;
	private int ageTo = 70;
	
	
	
	public int getRadius() {
		return radius;
	}
	public void setRadius(int radius) {
		this.radius = radius;
	}
	public People.Interests getLookFor() {
		return lookFor;
	}
	public void setLookFor(People.Interests lookFor) {
		this.lookFor = lookFor;
	}
	public People.Interests getInterestedIn() {
		return interestedIn;
	}
	public void setInterestedIn(People.Interests interestedIn) {
		this.interestedIn = interestedIn;
	}
	public int getAgeFrom() {
		return ageFrom;
	}
	public void setAgeFrom(int ageFrom) {
		this.ageFrom = ageFrom;
	}
	public int getAgeTo() {
		return ageTo;
	}
	public void setAgeTo(int ageTo) {
		this.ageTo = ageTo;
	}

}
