/*
 * Behaves as an ArrayList of Strings, but contains compares case-insensitively, so "rome" matches
 * a stored "Rome". Other lookups such as indexOf and remove still use exact equals.
 */
package it.galnetia.android.appning.utils;

import java.util.ArrayList;

public class CaseInsensitiveStringArrayList extends ArrayList<String> {

	private static final long serialVersionUID = 4166044927763335350L;

	public boolean contains(Object object) {
        String value = (String) object;
        for(String item : this) {
        	if (value.equalsIgnoreCase(item))
        		return true;
        }
        return false;
    }
}
