/*
 * Base SQLiteOpenHelper that keeps the context and a second, directly opened connection in
 * myDataBase, so close() can shut both. Its create and upgrade hooks do nothing, so the tables
 * come only from the copied asset file.
 */
package com.obverex.preciousmetaltracker.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelperCore extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper; because onUpgrade is empty, a change of this number alters no
	 * tables.
	 */
	private static final int DATABASE_VERSION = 3;

	public final Context myContext;
	
	/**
	 * Set by a subclass when it opens the file itself; the helper does not manage this connection.
	 */
	public SQLiteDatabase myDataBase;

	public DatabaseHelperCore(Context context, String dbName)
	{
		super(context, dbName, null, DATABASE_VERSION);
		this.myContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Close the database
	 * */
	@Override
	public void close()
	{
		super.close();
		// myDataBase is opened apart from the helper, so super.close() leaves it open and it is
		// closed here.
		if (myDataBase != null)
		{
			if (myDataBase.isOpen())
				myDataBase.close();
		}
	}
	
	/**
	 * Get the app's version name
	 * @param context
	 * @return the versionName or null
	 */
	public static String getVersionName(Context context)
	{
		// Stays null when the package manager cannot find this app's own package.
		String s = null;
		try
		{
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			s = pinfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {}
		return s;
	}	
}
