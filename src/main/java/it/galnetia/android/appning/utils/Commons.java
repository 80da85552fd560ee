/*
 * Static helpers used across screens, with no shared state. They show short and long toasts and
 * hide the soft keyboard. getHashKey builds a Base64 SHA digest of a package's signatures, and
 * isValidEmail checks email syntax. getRadius maps a radius setting index to a Constants value.
 * The two date methods convert between day-first slash text and year-first dash text in opposite
 * directions.
 */
package it.galnetia.android.appning.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import it.galnetia.android.appning.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Commons {
	public Commons() {

	}

	public static void showToastMessage (final Context ctx, final String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLongMessage (final Context ctx, final String message) {
		Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
	}

	public static void hideSoftKeyboard (final Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The window's own token, which is there whether or not a view in the activity has focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Loads the package named by R.string.app_package with its signatures and digests each one
	 * with SHA, which is SHA-1 in Java's standard names. The Base64 text of the last signature is
	 * returned. If the package is not found or SHA is unavailable, the result stays "-".
	 * Base64.DEFAULT ends its output with a line break, so the returned text ends with one.
	 */
	public static String getHashKey(final Context ctx) {
		String KeyReturn = "-";
		try {
	        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getString(R.string.app_package), PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md;
	            try {
					md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
	                KeyReturn = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            } catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}
	        }
	    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return KeyReturn;
	}

	public static final boolean isValidEmail(CharSequence target) {
	    return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Maps 0 to 500, 1 to 5000, 2 to 10000, 3 to 15000 and 4 to 20000. Any other value, such as -1
	 * or 5, falls back to RADIUS_1, 5000.
	 */
	public static final int getRadius(int radius) {
    	switch (radius) {
    	case 0:
    		return Constants.RADIUS_0;
    	case 1:
    		return Constants.RADIUS_1;
    	case 2:
    		return Constants.RADIUS_2;
    	case 3:
    		return Constants.RADIUS_3;
    	case 4:
    		return Constants.RADIUS_4;
    	}
    	return Constants.RADIUS_1;
	}
	
	/**
	 * Rewrites day-first slash text as year-first dash text, using the same three fields, so
	 * "25/12/2013" becomes "2013-12-25". Null or unparseable input is caught and gives an empty
	 * string instead of an exception.
	 */
	public static String formatDateForServer(String dateIn) {
		SimpleDateFormat s1 = new SimpleDateFormat("dd/mm/yyyy", Locale.ITALIAN);
		Date testDate;
		try {
			testDate = s1.parse(dateIn);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-mm-dd", Locale.ITALIAN );
		return formatter.format( testDate );
	}
	
	/**
	 * Reverse of formatDateForServer: "2013-12-25" becomes "25/12/2013". Failures also give an
	 * empty string.
	 */
	public static String formatDateForClient(String dateIn) {
		SimpleDateFormat s1 = new SimpleDateFormat("yyyy-mm-dd", Locale.ITALIAN);
		Date testDate;
		try {
			testDate = s1.parse(dateIn);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return "";
		}
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/mm/yyyy", Locale.ITALIAN );
		return formatter.format( testDate );
	}
}
