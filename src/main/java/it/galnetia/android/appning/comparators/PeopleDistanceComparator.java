package it.galnetia.android.appning.comparators;

import it.galnetia.android.appning.models.People;

import java.util.Comparator;

/*
 * Classe utilizzata come Utility per comparare le distanze
 */

public class PeopleDistanceComparator implements Comparator<People> 
{

	@Override
	public int compare(People people1, People people2) 
	{
		// Sorts by ascending distance, nearest person first; boxing avoids the overflow of
		// subtracting the two ints.
		return Integer.valueOf(people1.getDistance()).compareTo(Integer.valueOf(people2.getDistance()));
	}

}
