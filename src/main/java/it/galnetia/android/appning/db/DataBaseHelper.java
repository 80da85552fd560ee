/*
 * Owns one process-wide SQLiteOpenHelper for "appning.db" at version 1; createDataBase forces the
 * file to be opened and, if absent, created.
 */
package it.galnetia.android.appning.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Helper singleton del database dell'app. Nessuna tabella per ora: DataSource apre solo il
 * database.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "appning.db";
	private static final int DB_VERSION = 1;
	
	private static DataBaseHelper mInstance = null;
	
	/**
	 * Synchronized so two threads cannot build two helpers. Keeping the application context means
	 * the singleton never holds on to an Activity.
	 */
	public static synchronized DataBaseHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DataBaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}
	
	private DataBaseHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * Crea il database se non esiste ancora.
	 */
	public void createDataBase() throws IOException {
		try {
			// Opening for writing creates the file and calls onCreate on first use; an
			// SQLiteException is rethrown as an IOException carrying its message.
			getWritableDatabase();
		} catch (SQLiteException e) {
			throw new IOException("Impossibile creare il database " + DB_NAME + ": " + e.getMessage());
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
