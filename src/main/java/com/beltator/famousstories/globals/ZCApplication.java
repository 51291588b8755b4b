package com.beltator.famousstories.globals;

import android.app.Application;

import com.beltator.famousstories.db.DbConnection;

/**
 * @SubClass of Android.App.Application
 * @Holds references and variables that may need to be used by any static/extended functions of the Android Activity class
 * To be used as an external storage for variables that cannot be saved using Android Activity's onSaveInstanceState()
 *
 */

public class ZCApplication extends Application {
	
	
	public DbConnection conn ;
	public Boolean IS_CLICKED=false;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Opened once per process before any activity starts, so activities can use this one
		// connection already open.
		conn = new DbConnection(getApplicationContext());
		if(!conn.isOpen()) conn.open();
	}

}
