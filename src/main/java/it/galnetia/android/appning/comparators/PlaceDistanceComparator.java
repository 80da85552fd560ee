package it.galnetia.android.appning.comparators;

import it.galnetia.android.appning.models.Place;

import java.util.Comparator;

/*
 * Classe utilizzata come Utility per comparare le distanze
 */

public class PlaceDistanceComparator implements Comparator<Place> 
{

	@Override
	public int compare(Place place1, Place place2) 
	{
		// Sorts by ascending distance, nearest place first, with no subtraction overflow.
		return Integer.valueOf(place1.getDistance()).compareTo(Integer.valueOf(place2.getDistance()));
	}

}
