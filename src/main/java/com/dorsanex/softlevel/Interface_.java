/*
 * Holds shared static settings: the preferences file name, a market flag, an ad id and the screen
 * size.
 */
package com.dorsanex.softlevel;

public class Interface_  {
	
    public static String PREF_NAME = "USER_LEVEL";
    
	public static Boolean Switch_Google = true;
    
    // Ad publisher id
    public static String googleAdId     = "YOUR_AD_PUBLISHER_ID";
    
    // Resolution setting
    public static int    device_x;
    public static int    device_y;

	
}
