/*
 * Finds a child view and, if it is exactly a TextView or EditText, applies the FONT_TEXT typeface
 * in bold or normal style. getViewType compares exact classes, so subclasses such as Button count
 * as Unknown and are returned untouched.
 */
package it.galnetia.android.appning.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ViewUtils {
	
	/**
	 * Unknown covers every class not listed, including subclasses of the listed ones.
	 */
	private enum ViewType {
		TextView, SeekBar, ImageView, ListView, EditText, RelativeLayout, LinearLayout, Unknown
	}
	
	private static ViewType getViewType(View v) {
		 
		if (v.getClass() == TextView.class) 
			return ViewType.TextView;
		
		if (v.getClass() == EditText.class) 
			return ViewType.EditText;
		
		if (v.getClass() == SeekBar.class) 
			return ViewType.SeekBar;
	
		if (v.getClass() == ImageView.class) 
			return ViewType.ImageView;
		
		if (v.getClass() == ListView.class) 
			return ViewType.ListView;
		
		if (v.getClass() == RelativeLayout.class) 
			return ViewType.RelativeLayout;
		
		if (v.getClass() == LinearLayout.class) 
			return ViewType.LinearLayout;
		
		return ViewType.Unknown;
	}
	
	/**
	 * The id must exist under rv: a missing view makes findViewById return null, and getViewType
	 * then throws NullPointerException. The typeface is loaded even when the view gets no font.
	 */
	public static View prepareObject(Context ctx, View rv, int id, boolean isBold) {
		View v = rv.findViewById(id);
		
		int style = isBold ? Typeface.BOLD : Typeface.NORMAL; 
		Typeface tf = TypefaceManager.getTypeface(ctx, TypefaceManager.FontType.FONT_TEXT);
		
		// Only TextView and EditText receive the font; every other kind falls to default and is
		// returned as found.
		switch (getViewType(v)) {
		case TextView:
			((TextView)v).setTypeface(tf, style);
			break;
		case EditText:
			((EditText)v).setTypeface(tf, style);
			break;
		default:
			break;
		}
		return v;
	}
}
