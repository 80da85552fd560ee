/*
 * Computes MD5 hex digests and turns server timestamps into short relative labels. estimateTime
 * first converts UTC text to local time with convertGTMToLocalDate, then measures the gap to the
 * current time. It picks a localized phrase for now, minutes or hours ago, or, past the span
 * check, the date part from replaceTime plus hh:mm. The constructor's Context supplies every
 * string resource, while the static md5 needs none.
 */
package it.galnetia.android.appning.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import it.galnetia.android.appning.R;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataHelper {
	private Context context;
	 
	/**
	 * Null input gives null. The string is hashed as UTF-8, so "abc" yields
	 * 900150983cd24fb0d6963f7d28e17f72. If MD5 is unavailable, the error is printed and null is
	 * returned.
	 */
	public static String md5(final String s) {
	    if ( s == null )
	        return null;
	    String digest = null;
	    try {
	      MessageDigest md5 = MessageDigest.getInstance("MD5");
	      md5.update(s.getBytes(Charset.forName("UTF-8"))); // the whole encoded string
	      // 32 lowercase hex digits: BigInteger drops leading zeros, so they are padded back.
	      digest = String.format("%032x", new BigInteger(1,md5.digest()));
	    } 
	    catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
	    }
	    return digest;
	}
	
	public DataHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * The date must be non-null. Text equal to the chat_text_message_date_now string maps straight
	 * to time_adesso. Unparseable text returns null.
	 */
	public String estimateTime(String date) {
		String dateHolded = null;
		if (date.equals(context.getResources().getString(R.string.chat_text_message_date_now))) {
			dateHolded = context.getResources().getString(R.string.time_adesso);
		}
		else {
			String dateStart = convertGTMToLocalDate(date);
	        String dateStop = "";
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date d = new Date();
	        dateStop = format.format(d);
	        
	        Date d1 = null;
	        Date d2 = null;
	        
	        try {
	            // A null dateStart, produced by unparseable input, makes parse throw
	            // NullPointerException, which is caught below, so the method returns null.
	            d1 = format.parse(dateStart);
	            d2 = format.parse(dateStop);
	        } catch (ParseException e) {
	            e.printStackTrace();
	            return dateHolded;
	        }
	        catch (NullPointerException n) {
	        	return dateHolded;
	        }
	        
	        long diff = d2.getTime() - d1.getTime();
	        
	        // Both values are truncated. diffMinutes counts only the minutes within the hour and
	        // diffHours the whole hours, so a 90-minute gap gives 1 and 30 and shows
	        // time_un_ora_fa.
	        long diffMinutes = diff / (60 * 1000) % 60;
	        long diffHours = diff / (60 * 60 * 1000);
	        
	        if (d1 != null && d2 != null) {
	        	// Spans over 23 hours show the date plus the time, for example 09:05.
	        	if ((d1.getDay() != d2.getDay() && d1.getMonth() != d2.getMonth() && d1.getYear() == d2.getYear()) || diffHours > 23) {
	        		dateHolded = replaceTime(dateStart);
	        		dateHolded += " " + String.format("%02d:%02d", d1.getHours(), d1.getMinutes());
	        	}
	        	else {
	        		if (diffHours > 0) {
	        			if (diffHours == 1)
	        				dateHolded = context.getResources().getString(R.string.time_un_ora_fa);
	            		else 
	            			dateHolded = diffHours + " " + context.getResources().getString(R.string.time_ore_fa);
	        		}
	        		else if (diffMinutes == 0 || diffMinutes < 0) {
	        			// Reached for gaps under a minute and for times ahead of now. For example,
	        			// 30 minutes ahead gives 0 hours and -30 minutes.
	        			dateHolded = context.getResources().getString(R.string.time_adesso);
	        		}
	        		else {
	        			if (diffMinutes == 1) {
	        				dateHolded = context.getResources().getString(R.string.time_un_minuto_fa);
	        			}
	        			else {
	        				// A 45-minute gap prints 45 followed by the time_minuti_fa text.
	        				dateHolded = diffMinutes + " " + context.getResources().getString(R.string.time_minuti_fa);
	        			}
	        		}
	        	}
	        }
		}
		return dateHolded;
	}
	
	/**
	 * Keeps the text before the first space, so "2013-09-04 09:05:00" becomes "2013-09-04". Text
	 * without a space comes back whole.
	 */
	private String replaceTime(String date) {
		String[] splittedDate= date.split(" ");
		return splittedDate[0];
	}
	
	/**
	 * Reads the text as UTC and writes it back in the device's default time zone with the same
	 * pattern. On a device at UTC+2, "2013-09-04 07:05:00" becomes "2013-09-04 09:05:00".
	 * Unparseable text prints the error and returns null.
	 */
	@SuppressLint("SimpleDateFormat")
	public String convertGTMToLocalDate(String GTMDate){
        String strDate = null;
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
        try {
            Date date = sdf.parse(GTMDate);
            strDate = sdf2.format(date);
        } catch (ParseException e) {
        	e.printStackTrace();
        }
        return strDate;
    }
}
