/*
 * Holds an app's name, download URL, icon URL and two extra strings as public fields.
 */
package com.beltator.famousstories.util;

/**
 * @Class Storing App-related Data
 *
 */
public class ZonConApp {
	
	public String name;
	public String urlDownload;
	public String urlIcon;
	public String extra1;
	public String extra2;
	
}
