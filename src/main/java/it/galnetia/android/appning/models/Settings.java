/*
 * Holds a user's search preferences: a radius, two Interests choices and an age range. New
 * instances start from the Constants defaults, with Interests.E for both choices. Setters store
 * values as given, so nothing here enforces that ageFrom does not exceed ageTo or that the radius
 * is positive. Serializable with a fixed version id.
 */
package it.galnetia.android.appning.models;

import it.galnetia.android.appning.utils.Constants;

import java.io.Serializable;

public class Settings implements Serializable {
	
	private static final long serialVersionUID = -8569782521732970322L;
	
	
	private int radius = Constants.DEFAULT_RADIUS;
	private People.Interests lookFor = People.Interests.E;
	private People.Interests interestedIn = People.Interests.E;
	private int ageFrom = Constants.DEFAULT_AGE_START;
	private int ageTo = Constants.DEFAULT_AGE_END;
	
	
	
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
