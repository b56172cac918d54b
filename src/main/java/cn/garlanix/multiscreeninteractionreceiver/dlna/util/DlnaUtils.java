/*
 * Stores the device name and a uuid in the private preferences file dlna_preference. getUuid
 * creates a random uuid on first use and saves it, so later calls return the same value.
 */
package cn.garlanix.multiscreeninteractionreceiver.dlna.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the renderer's friendly name and uuid.
 */
public class DlnaUtils {

	private static final String PREFERENCES = "dlna_preference";

	public static void setDevName(Context context, String name) {
		getPreferences(context).edit().putString("dev_name", name).commit();
	}

	public static String getDevName(Context context) {
		// Returns an empty string until setDevName has been called.
		return getPreferences(context).getString("dev_name", "");
	}

	public static String getUuid(Context context) {
		SharedPreferences preferences = getPreferences(context);
		String uuid = preferences.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
