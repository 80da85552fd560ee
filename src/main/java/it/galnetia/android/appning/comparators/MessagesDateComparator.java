/*
 * Orders messages oldest first by parsing each time string with the pattern yyyy-MM-dd HH:mm:ss
 * and comparing the dates; if either string fails to parse, the pair counts as equal.
 */
package it.galnetia.android.appning.comparators;

import it.galnetia.android.appning.models.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/*
 * Classe utilizzata per comparare le date dei messaggi
 */

public class MessagesDateComparator implements Comparator<Message> 
{

	@Override
	public int compare(Message lhs, Message rhs) 
	{
		int result = 0;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALIAN);
		Date lDate;
		Date rDate;
		
		try 
		{
			lDate = sdf.parse(lhs.getTime());
			rDate = sdf.parse(rhs.getTime());
			
			// Negative when lhs is earlier, e.g. 09:00:00 against 10:00:00 on the same day gives a
			// value below zero.
			result = lDate.compareTo(rDate);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}			
		return result;
	}

}
