/*
 * Wraps the asset-backed gspc.db database with read and write methods for five tables: cached feed
 * list, feed list version, ad properties, splash screen flags and ad request counters. open() must
 * run before anything else. It builds a DatabaseHelper once, makes sure the file has been copied
 * from the assets, and opens the connection held in gspcDb, which every query method uses. close()
 * shuts that connection through the helper, and a later open() reopens it. The update methods
 * change only rows that already exist and skip null arguments, so those columns keep their stored
 * values.
 */
package com.obverex.preciousmetaltracker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GSPCDbAdapter {

	public final static String TAG = "GSPCDbAdapter";
	
	public final Context mCtx;
	
	private DatabaseHelper gspcDbHelper;
	/**
	 * The same object as the helper's myDataBase, since openDataBase stores it there and returns
	 * it; the helper's close() therefore closes this connection too.
	 */
	private SQLiteDatabase gspcDb;
	
	/***********************************************************************************
	 ****************************  CONSTRUCTION  INITIATION  ***************************
	 ***********************************************************************************/
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public GSPCDbAdapter ( Context ctx )
	{
		this.mCtx = ctx;
	}
	
	/**
	 * Open the GSPC database, copying it from the assets first if it is not there yet.
	 * 
	 * @return this (self reference, allowing this to be chained in an initialization call)
	 * @throws SQLException if the database could not be opened
	 */
	public GSPCDbAdapter open() throws SQLException
	{
		// Built on the first open() and reused by later calls.
		if ( gspcDbHelper == null )
			gspcDbHelper = new DatabaseHelper( mCtx, "gspc.db" );
		
		try
		{
			// Runs on every open(), but copies the asset only when the existing file cannot be
			// opened or lacks the adfree flag row.
			gspcDbHelper.createDataBase();
		}
		catch ( IOException e )
		{
			// The IOException is wrapped in SQLException with the cause kept, so open() reports
			// every failure as one exception type.
			throw new SQLException( "Could not copy the database", e );
		}
		
		// An open connection is kept; after close() it reports not open and is replaced with a
		// fresh one.
		if ( gspcDb == null || !gspcDb.isOpen() )
			gspcDb = gspcDbHelper.openDataBase();
		return this;
	}
	
	public void close()
	{
		// Requires an earlier open(), since the helper is only created there; this closes gspcDb
		// as well.
		gspcDbHelper.close();
	}
	
	/***********************************************************************************
	 ******************************  CacheFeedList Table  ******************************
	 ***********************************************************************************/
	public final static String CACHEFEEDLIST_TABLE = "cachefeedlist";
	public final static String CACHEFEEDLIST_NAME = "name";
	public final static String CACHEFEEDLIST_RSSFEEDURL = "rssfeedurl";
	public final static String CACHEFEEDLIST_ICON = "icon";
	
	public long addToCacheFeedList( String name, String rssFeedUrl, Bitmap icon )
	{
		// A null argument leaves its column out of the inserted row.
		ContentValues initialValues = new ContentValues();
		if ( name != null )
			initialValues.put( CACHEFEEDLIST_NAME, name );

		if ( rssFeedUrl != null )
			initialValues.put( CACHEFEEDLIST_RSSFEEDURL, rssFeedUrl );
		
		if ( icon != null )
		{
			// The icon is stored as PNG bytes; PNG is lossless, so the quality value of 100 has no
			// effect.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
			initialValues.put( CACHEFEEDLIST_ICON, stream.toByteArray() );			
		}
		
		String[] selectionArgs = { String.valueOf( rssFeedUrl ) };
		Cursor c = gspcDb.rawQuery("select name from " + CACHEFEEDLIST_TABLE + " where " + CACHEFEEDLIST_RSSFEEDURL + " = ?", selectionArgs );
		// At most one row per feed URL: if the URL is already present, nothing is inserted and -1
		// is returned, matching insert's own failure value. A null URL is bound as the text "null",
		// so it matches no stored URL.
		boolean isInsert = ( c.getCount() > 0 ) ? false : true;
		c.close();
		
		return isInsert ? gspcDb.insert( CACHEFEEDLIST_TABLE, null, initialValues ) : -1;
	}
	
	public boolean deleteAllFromFeedList()
	{
		// True only when at least one row was removed; an already empty table gives false.
		return ( gspcDb.delete( CACHEFEEDLIST_TABLE, null, null ) > 0 );
	}
	
	public Cursor fetchCacheFeedList()
	{
		// Rows come back sorted by name, with icons as PNG blobs; the caller owns the cursor and
		// must close it.
		Cursor c = gspcDb.rawQuery( "select " + CACHEFEEDLIST_NAME + ", " + CACHEFEEDLIST_RSSFEEDURL + ", " + CACHEFEEDLIST_ICON + " from " + CACHEFEEDLIST_TABLE + " order by " + CACHEFEEDLIST_NAME + " asc", null );
		return c;
	}
	
	/***********************************************************************************
	 ***************************  CacheFeedListVersion Table  ***************************
	 ***********************************************************************************/
	public final static String CACHEFEEDLISTVERSION_TABLE = "cachefeedlistversion";
	public final static String CACHEFEEDLISTVERSION_TYPE = "type";
	public final static String CACHEFEEDLISTVERSION_VERSION = "version";
	
	/**
	 * Get CacheFeedList version for checking
	 * 
	 * @return null if not found
	 */
	public String getCacheFeedListVersion()
	{
		String ver = null;
		
		// Reads only the rows whose type column holds the cachefeedlist table name.
		Cursor c = gspcDb.rawQuery("select " + CACHEFEEDLISTVERSION_VERSION + " from " + CACHEFEEDLISTVERSION_TABLE + " where " + CACHEFEEDLISTVERSION_TYPE + " = '" + CACHEFEEDLIST_TABLE + "'", null );
		if ( c.moveToNext() )
		{
			ver = c.getString( c.getColumnIndex( CACHEFEEDLISTVERSION_VERSION ) );
			Log.i( TAG, "Version:" + ver );
			
			// When several rows match, each value is logged and the last row read becomes the
			// result.
			while ( c.moveToNext() )
			{
				ver = c.getString( c.getColumnIndex( CACHEFEEDLISTVERSION_VERSION ) );
				Log.i( TAG, "Version:" + ver );
			}
			
			c.close();
		}
		else
		{
			// No matching row, so ver stays null and null is returned.
			Log.i( TAG, "WTH" );
			c.close();
		}	
		return ver; 
	}
	
	public void updateCacheFeedListVersion( String newVer )
	{
		ContentValues initialValues = new ContentValues();
		
		if ( newVer != null )
			initialValues.put( CACHEFEEDLISTVERSION_VERSION, newVer );
		
		// Changes only the existing cachefeedlist row; if that row is absent, nothing is stored.
		gspcDb.update( CACHEFEEDLISTVERSION_TABLE, initialValues, CACHEFEEDLISTVERSION_TYPE + "='" + CACHEFEEDLIST_TABLE + "'", null );
	}
	
	/***********************************************************************************
	 ******************************  ADProperties Table  ******************************
	 ***********************************************************************************/
	
	public final static String ADPROPERTIES_TABLE = "adproperties";
	public final static String ADPROPERTIES_AD = "ad";
	public final static String ADPROPERTIES_SSTIMEOUT = "sstimeout";
	public final static String ADPROPERTIES_SHOWADPROB = "showadprob";
	public final static String ADPROPERTIES_MAXSHOWADPERDAY = "maxshowadperday";
	public final static String ADPROPERTIES_DATETIME = "datetime";
	
	public Cursor fetchAdProperties( String ad )
	{
		String[] selectionArgs = { String.valueOf( ad ) };
		// Selects the row for one ad; a null ad is bound as the text "null". The caller must close
		// the cursor.
		Cursor c = gspcDb.rawQuery( "select " + ADPROPERTIES_AD + ", " + ADPROPERTIES_SSTIMEOUT + ", " + ADPROPERTIES_SHOWADPROB + ", " + ADPROPERTIES_MAXSHOWADPERDAY + ", " + ADPROPERTIES_DATETIME + " from " + ADPROPERTIES_TABLE + " where " + ADPROPERTIES_AD + " = ?", selectionArgs );
		return c;
	}
	
	public void updateAdProperties( String ad, String sstimeout, String showadprob, String maxshowadperday, String datetime )
	{
		ContentValues initialValues = new ContentValues();
		
		if ( ad != null )
			initialValues.put( ADPROPERTIES_AD, ad );
		
		if ( sstimeout != null )
			initialValues.put( ADPROPERTIES_SSTIMEOUT, sstimeout );
		
		if ( showadprob != null )
			initialValues.put( ADPROPERTIES_SHOWADPROB, showadprob );
		
		if ( maxshowadperday != null )
			initialValues.put( ADPROPERTIES_MAXSHOWADPERDAY, maxshowadperday );
		
		if ( datetime != null )
			initialValues.put( ADPROPERTIES_DATETIME, datetime );
		
		// The ad column is written back with the same value used to find the row, so the key does
		// not change; no row is created for an unknown ad.
		gspcDb.update( ADPROPERTIES_TABLE, initialValues, ADPROPERTIES_AD + " = ?", new String[] { String.valueOf( ad ) } );
	}
	
	/***********************************************************************************
	 *****************************  SplashScreenFlags Table  ***************************
	 ***********************************************************************************/
	
	public final static String SPLASHSCREENFLAGS_TABLE = "splashscreenflags";
	public final static String SPLASHSCREENFLAGS_FLAG = "flag";
	public final static String SPLASHSCREENFLAGS_VALUE = "value";
	public final static String SPLASHSCREENFLAGS_DATE = "date";

	public void setValueByFlag( String flag, String value, String date )
	{
		ContentValues initialValues = new ContentValues();
		if ( flag != null )
			initialValues.put( SPLASHSCREENFLAGS_FLAG, flag );
		
		if ( value != null )
			initialValues.put( SPLASHSCREENFLAGS_VALUE, value );
		
		if ( date != null )
			initialValues.put( SPLASHSCREENFLAGS_DATE, date );
		
		// Updates only a row that already holds this flag; setting an absent flag writes nothing,
		// and addNewCrossPromoteFlag is the only method here that inserts a flag row.
		gspcDb.update( SPLASHSCREENFLAGS_TABLE, initialValues, SPLASHSCREENFLAGS_FLAG + " = ?", new String[] { String.valueOf( flag ) } );
	}
	
	/**
	 * Get the splash screen flag value for the flag specified.
	 * 
	 * @param flag
	 * @return null if the flag is not found.
	 */
	public Integer getValueByFlag( String flag )
	{
		Integer flagValue = null;
		
		// Reads the value from the first row with this flag; a null flag is bound as the text
		// "null".
		Cursor c = gspcDb.rawQuery("select value from splashscreenflags where flag = ?", new String[] { String.valueOf( flag ) });
		if ( c.moveToFirst() )
		{
			// The stored value is text and must parse as an integer; anything else throws
			// NumberFormatException after the cursor is closed.
			try
			{
				flagValue = Integer.parseInt( c.getString( 0 ) );
			}
			finally
			{
				c.close();
			}
		}
		else
		{
			c.close();
		}
		
		return flagValue;
	}
	
	/***********************************************************************************
	 *****************************  AdRequestCounter Table  ****************************
	 ***********************************************************************************/
	
	public final static String ADREQUESTCOUNTER_TABLE = "adrequestcounter";
	public final static String ADREQUESTCOUNTER_AD = "ad";
	public final static String ADREQUESTCOUNTER_REQUESTCOUNT = "requestcount";
	public final static String ADREQUESTCOUNTER_DATE = "date";
	
	public Cursor fetchAdRequestCounter( String ad )
	{
		String[] selectionArgs = { String.valueOf( ad ) };
		// The caller must close the returned cursor; it holds no rows when the ad has no counter
		// row.
		Cursor c = gspcDb.rawQuery( "select " + ADREQUESTCOUNTER_AD + ", " + ADREQUESTCOUNTER_REQUESTCOUNT + ", " + ADREQUESTCOUNTER_DATE + " from " + ADREQUESTCOUNTER_TABLE + " where " + ADREQUESTCOUNTER_AD + " = ?", selectionArgs );
		return c;
	}
	
	public void updateAdRequestCounter( String ad, int requestcount, String nowDate )
	{
		ContentValues initialValues = new ContentValues();
		
		if ( ad != null )
			initialValues.put( ADREQUESTCOUNTER_AD, ad );
		
		// A negative count leaves the stored count as it is; other counts are stored as text, so 5
		// becomes "5".
		if ( requestcount >= 0 )
			initialValues.put( ADREQUESTCOUNTER_REQUESTCOUNT, Integer.toString( requestcount ) );
		
		if ( nowDate != null )
			initialValues.put( ADREQUESTCOUNTER_DATE, nowDate );
		
		// Changes only an existing row for this ad; the first request for a new ad stores nothing.
		gspcDb.update( ADREQUESTCOUNTER_TABLE, initialValues, ADREQUESTCOUNTER_AD + " = ?", new String[] { String.valueOf( ad ) } );
	}
	
	/***********************************************************************************
	 **********************************  VARIOUS METHODS  ******************************
	 ***********************************************************************************/
	
	public void addNewCrossPromoteFlag( String flagValue, String datetime )
	{
		ContentValues initialValues = new ContentValues();
		// Always inserts a new crosspromote row without checking for an existing one; null
		// arguments are stored as SQL NULL.
		initialValues.put( SPLASHSCREENFLAGS_FLAG, "crosspromote" );
		initialValues.put( SPLASHSCREENFLAGS_VALUE, flagValue );
		initialValues.put( SPLASHSCREENFLAGS_DATE, datetime );
		gspcDb.insert( SPLASHSCREENFLAGS_TABLE, null, initialValues );
	}
}
