/*
 * Returns a Typeface for a font role. Both roles load the same RobotoCondensed-Regular asset, and
 * each call builds a new Typeface from it. The default branch gives Typeface.DEFAULT, and a null
 * type throws NullPointerException at the switch.
 */
package it.galnetia.android.appning.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceManager {
	
	public static enum FontType {
		FONT_TITLE,
		FONT_TEXT,
	};
	
	public static Typeface getTypeface(Context ctx, FontType type) {
		Typeface tf;
		switch (type) {
			case FONT_TITLE:
				tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
				break;
			case FONT_TEXT:
				tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
				break;
			default:
				tf = Typeface.DEFAULT;
				break;
		}
		return tf;
	}
	
}
