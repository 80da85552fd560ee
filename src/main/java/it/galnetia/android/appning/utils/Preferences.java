/*
 * Wraps SharedPreferences with typed static reads and writes. Keyed values live in the PREF_NAME
 * file under each Preference constant's name(). City name to id pairs live in the separate
 * PREF_CITIES_NAME file, and two methods accept any file name. Every write opens its own editor
 * and calls commit, which writes synchronously. A value must be read as the type it was saved
 * with, and doubles are kept as long bits, so they pair only with readDoublePreference.
 */
package it.galnetia.android.appning.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;

public class Preferences {
	
	/**
	 * Stored keys are the constants' name() text, so renaming or removing a constant leaves its
	 * saved value unreachable.
	 */
	public enum Preference {
		EMAIL,
		DATABASE_VERSION,
		CURRENT_LOCATION_LATITUDE,
		CURRENT_USER_PASSWORD,
		CURRENT_LOCATION_LONGITUDE,
		CURRENT_USER_NICKNAME,
		CURRENT_USER_NICKNAME_TO_CHANGE,
		CURRENT_USER_IS_PREMIUM,
		CURRENT_USER_IS_ALWAYS_PREMIUM,
		CURRENT_USER_DATA_SCADENZA_PREMIUM,
		CURRENT_USER_EMAIL,
		CURRENT_USER_ID,
		CURRENT_USER_SESSO,
		CURRENT_USER_DATA_NASCITA,
		CURRENT_USER_ID_CITTA,
		CURRENT_USER_NOME_CITTA,
		CURRENT_USER_LINK_FOTO_PROFILO,
		CURRENT_USER_CREDITI,
		CURRENT_USER_SESSO_PREFERITO,
		PROPERTY_APP_VERSION,
		PROPERTY_REG_ID,
		SETTINGS_RADIUS_KEY,
		SETTINGS_LOOK_FOR_KEY,
		SETTINGS_INTERESTED_IN_KEY,
		SETTINGS_SEARCH_AGE_START,
		SETTINGS_SEARCH_AGE_END,
		POKE_COUNTER,
		MSG_COUNTER,
		LAST_MESSAGE_ID
	}
	
	/**
	 * Returns defaultNullValue when the key is absent.
	 */
	public static String readStringPreference(Context ctx, Preference key, String defaultNullValue) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	    return settings.getString(key.name(), defaultNullValue);
	}
	
	public static String readStringPreference(Context ctx, Preference key) {
	    return readStringPreference(ctx, key, null);
	}
	
	/**
	 * An absent key gives false.
	 */
	public static boolean readBooleanPreference(Context ctx, Preference key) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	    return settings.getBoolean(key.name(), false);
	}
	
	/**
	 * Takes a raw String key instead of a Preference and gives -1 when the key is absent. It pairs
	 * with the String-keyed long save.
	 */
	public static long readLongPreference(Context ctx, String key) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	    return settings.getLong(key, -1);
	}
	
	public static int readIntPreference(Context ctx, Preference key, int defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	    return settings.getInt(key.name(), defaultValue);
	}
	
    /**
     * Same as the three-argument form, with -1 as the default.
     */
    public static int readIntPreference(Context ctx, Preference key) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	    return settings.getInt(key.name(), -1);
	}

    /**
     * The default is converted to bits first, so an absent key returns defaultValue exactly. A
     * stored 1.0 is the long 4607182418800017408 and decodes back to 1.0.
     */
    public static double readDoublePreference(Context ctx, Preference key, double defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
	    return Double.longBitsToDouble(settings.getLong(key.name(), Double.doubleToLongBits(defaultValue)));
	}

    /**
     * commit blocks until the file is written, and its boolean result is dropped.
     */
    public static void savePreferences(Context ctx, String key, long value) {
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void savePreferences(Context ctx, Preference key, String value) {
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key.name(), value);
		editor.commit();
	}
	
	public static void savePreferences(Context ctx, Preference key, boolean value) {
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key.name(), value);
		editor.commit();
	}
	
	public static void savePreferences(Context ctx, Preference key, int value) {
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key.name(), value);
		editor.commit();
	}

    public static void savePreferences(Context ctx, Preference key, double value) {
        SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Raw bits keep the double exact. Reading this key as anything but a long throws
        // ClassCastException.
        editor.putLong(key.name(), Double.doubleToRawLongBits(value));
        editor.commit();
    }
	
	/**
	 * Adds or overwrites one entry per map key in the cities file. Cities stored under other names
	 * remain, and an empty map still commits.
	 */
	public static void saveCities(Context ctx, HashMap<String, String> values) {
		SharedPreferences prefs = ctx.getSharedPreferences(Constants.PREF_CITIES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		

		for(String s : values.keySet()) {
			editor.putString(s, values.get(s));
		}
		editor.commit();
	}
	
	/**
	 * An exact, case-sensitive lookup by name; an unknown name gives null.
	 */
	public static String getCityId(Context ctx, String cityName) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_CITIES_NAME, Context.MODE_PRIVATE);
		HashMap<String, String> map = (HashMap<String, String>) settings.getAll();
		return  map.get(cityName);
	}
	
	/**
	 * Every stored city name, in no defined order.
	 */
	public static Set<String> getCities(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.PREF_CITIES_NAME, Context.MODE_PRIVATE);
	    HashMap<String, String> map = (HashMap<String, String>) settings.getAll();
	    return map.keySet();
	}

	/**
	 * Like readIntPreference but on the file called name. It pairs with savePreferencesWithName
	 * given the same name.
	 */
	public static int readIntPreferencesWithName(String name, Context ctx, Preference key, int defaultValue) {
		SharedPreferences settings = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	    return settings.getInt(key.name(), defaultValue);
	}

    public static void savePreferencesWithName(String name, Context ctx, Preference key, int value) {
        SharedPreferences prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key.name(), value);
        editor.commit();
    }

}
