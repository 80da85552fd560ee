/*
 * Keeps one shared DataSource built around DataBaseHelper, and shows or hides two counter badges
 * from stored preferences. The static TextView fields must be assigned before either update method
 * runs, or the first setVisibility call throws. open must run before isOpen, because database
 * stays null until then.
 */
package it.galnetia.android.appning.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import it.galnetia.android.appning.utils.LogManager;
import it.galnetia.android.appning.utils.Preferences;

import java.io.IOException;

public class DataSource {
	
	public static TextView txtPokeCounter;
	public static TextView txtMsgCounter;
	
	private DataBaseHelper dbHelper;
	private SQLiteDatabase database;
	
	private static DataSource mInstance= null;
	
	/**
	 * Reads POKE_COUNTER with a default of 0. A positive count is shown as text, so 3 shows "3". A
	 * value of 0 or below hides the view with GONE, so it takes no layout space.
	 */
	public static void updatePokeCounter(Context ctx) throws Exception
	{
		int pokes = Preferences.readIntPreference(ctx, Preferences.Preference.POKE_COUNTER, 0);
		
		LogManager.warn("Pokes: "+pokes);
		
		if(pokes > 0)
		{
			txtPokeCounter.setVisibility(View.VISIBLE);
			txtPokeCounter.setText(String.valueOf(pokes));
		}
		else
		{
			txtPokeCounter.setVisibility(View.GONE);
		}
	}
	
	public static void updateMsgCounter(Context ctx) throws Exception
	{
		// Same rule as the poke counter but reads MSG_COUNTER; the log text says pokes even here.
		int messages = Preferences.readIntPreference(ctx, Preferences.Preference.MSG_COUNTER, 0);
		
		LogManager.warn("Pokes: "+messages);
		
		if(messages > 0)
		{
			txtMsgCounter.setVisibility(View.VISIBLE);
			txtMsgCounter.setText(String.valueOf(messages));
		}
		else
		{
			txtMsgCounter.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Creates the instance on the first call. Later calls ignore their context and return that
	 * same object.
	 */
	public static DataSource getInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new DataSource(context);
		}
		
		return mInstance;
	}

	/**
	 * An IOException from creating the database is only printed, so the instance is still built.
	 */
	private DataSource(Context context)
	{
		dbHelper = DataBaseHelper.getInstance(context);
		
		try
		{
			dbHelper.createDataBase();
			
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		
	
	}
	
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}
	
	public boolean isOpen()
	{
		return database.isOpen();
	}
	
	/**
	 * Closes through the helper; the database field keeps its reference afterwards.
	 */
	public void close()
	{
		dbHelper.close();
	}

}
