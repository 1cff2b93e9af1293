/*
 * Copies a prebuilt sqlite.db from the assets into the app database location when createDatabase
 * finds no file there, and leaves an existing file untouched. Tables come from that copy, so
 * onCreate is empty; MyService calls createDatabase, then openDatabase, then getWritableDatabase.
 */
package com.synonia.plustalker.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper
{
	// Replaced by the real database path in the constructor.
	private static String DATABASE_PATH = "/data/data/com.synonia.plustalker/databases/";

	private final Context myContext;

	private static final String DATABASE_NAME = "sqlite.db";

	private static final int DATABASE_VERSION = 1;

	public DataBaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		this.myContext = context;
		// From here on, the static path names the database file itself, not its directory.
		DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).toString();
	}

	public void createDatabase()
	{
		boolean dbexist = checkDataBase();
		if (dbexist)
		{
			dbexist = checkDataBase();
		}
		else
		{
			// Creates an empty database file, with its parent directory, so the copy below has a
			// place to write; closing first releases it before it is overwritten.
			this.getReadableDatabase();
			try {
				this.close();
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	private boolean checkDataBase()
	{
		try
		{
			File db = new File(DATABASE_PATH);
			if (db.exists()) {
				return true;
			}
			return false;
		} catch (SQLiteException e) {
		}

		return false;
	}

	private void copyDataBase() throws IOException
	{
		OutputStream myOutput = new FileOutputStream(DATABASE_PATH);

		InputStream myInput = myContext.getAssets().open(DATABASE_NAME);

		// Transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		myInput.close();
		// Close the streams
		myOutput.flush();
		myOutput.close();
	}

	private void db_delete()
	{
		File file = new File(DATABASE_PATH);
		if (file.exists())
		{
			// Marks the file for deletion when the VM exits rather than removing it now.
			file.deleteOnExit();
		}
	}

	public void openDatabase() throws SQLException
	{
		// Opening and closing at once only checks that the file opens read/write; a file that
		// fails makes SQLException reach the caller.
		SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE).close();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (newVersion > oldVersion)
			db_delete();
	}
}
