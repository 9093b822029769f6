package com.obverex.preciousmetaltracker.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends DatabaseHelperCore {

	private String dbName = null;
	
	public DatabaseHelper( Context context, String dbName )
	{
		super (context, dbName);
		this.dbName = dbName;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		super.onCreate(db);
	}
	
	/**
	 * Creates an empty database on the system and overwrites it with the database from the assets.
	 * */
	public void createDataBase() throws IOException
	{
		// The database is treated as missing both when the file cannot be opened and when it lacks
		// the adfree flag row, so either case overwrites the file with the asset copy.
		boolean dbExist = checkDataBase();
		Log.i("PRECIOUS", "DB Exist: " + dbExist);
		if (dbExist)
		{
			// Do nothing - database already exist
		}
		else
		{
			// By calling this method and empty database will be created into the default system path
			// of your application so we are going to be able to overwrite that database with our database.
			this.getWritableDatabase();
			// A failed copy is passed on, so the caller does not open the empty database.
			try
			{
				copyDataBase();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;
		try
		{
			// Get Database File Path
			File dbFile = myContext.getDatabasePath(this.dbName);

			// Open database using the database file path.
			checkDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			// This branch reports the database as present without querying its flag row.
			if (checkDB == null)
			{
				return true;
			}
			else
			{
				// The database only counts as present if it holds the adfree flag row.
				Cursor c = null;
				try
				{
					String adfreeflag = "adfree";
					// The flag is a fixed literal, so concatenating it into the SQL is equivalent
					// to binding it; any change to take a caller value should bind it through
					// selectionArgs.
					c = checkDB.rawQuery("select DISTINCT flag from splashscreenflags where flag = '" + adfreeflag + "'", null);
					if (c == null || c.getCount() <= 0)
					{
						return false;
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
					if (c == null)
					{
						return false;
					}
				}
				catch (RuntimeException e)
				{
					// A failure before the query returned counts as a missing database.
					if (c == null)
					{
						return false;
					}
					// Other runtime failures after the cursor exists are rethrown; the finally
					// block still closes the cursor and the database first.
					throw e;
				}
				finally
				{
					if (c != null)
					{
						c.close();
					}
					checkDB.close();
				}
				// Reached when the adfree row was found, or when the query threw an SQLException
				// after a cursor had been assigned.
				return true;
			}
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
		}

		// Reached only after an SQLiteException; a handle that had already been opened still
		// counts as an existing database.
		if (checkDB != null)
		{
			checkDB.close();
			return true;
		}

		return false;
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	public void copyDataBase() throws IOException
	{
		Log.i("PRECIOUS", "Copy DataBase");
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(dbName);
		// Path to the just created empty db
		File dbFile = myContext.getDatabasePath(dbName);
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(dbFile);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream; a 0-byte read would also stop the loop.
		try
		{
			while 	((length = myInput.read(buffer)) > 0)
			{
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		}
		finally
		{
			//Close the streams
			myOutput.close();
			myInput.close();
		}
	}
	
	public SQLiteDatabase openDataBase() throws SQLException
	{
	 	//Open the database
	 	File dbFile = myContext.getDatabasePath(dbName);
	 	// The handle is stored in myDataBase so that close() in the base class can release it as
	 	// well.
	 	myDataBase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	 	return myDataBase;
 	}
}
