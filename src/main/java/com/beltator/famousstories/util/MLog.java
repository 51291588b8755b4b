/*
 * Writes info-level log messages tagged "mego", but only while Globals.LOG is true.
 */
package com.beltator.famousstories.util;

import android.util.Log;

import com.beltator.famousstories.globals.Globals;

public class MLog {
	
	public static void log(String s) {
		
		if(Globals.LOG) Log.i("mego", s);
	}
	
}
