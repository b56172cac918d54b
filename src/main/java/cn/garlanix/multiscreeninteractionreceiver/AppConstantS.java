/*
 * Static holder of one fixed display name and mutable static version, download URL, screen size,
 * device name and cache file fields, shared process-wide.
 */
package cn.garlanix.multiscreeninteractionreceiver;

import java.io.File;

public class AppConstantS {

	public static final String displayName = "UD_Box_ShuaShua";
	
	public static int localVersionCode;
	public static String localVersinName;
	
	public static int versionCode;
	public static String apkUrl;
	public static String versionName;

	public static int ScreenWidth;
	public static int ScreenHeight;
	
	
	public static String devicename = "";
	
	public static File cacheFile = null;
	
}
