/*
 * Reads a string from the named SharedPreferences file opened in private mode, returning
 * defaultValue when the key is absent.
 */
package com.qihoo.h5game.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	private static PrefsStore store = null;
	
	private static SharedPreferences getPrefs(Context context, String prefName) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}
	
	
	public static String getPref(Context context, String key, String defaultValue, String prefName) {
		SharedPreferences prefs = getPrefs(context, prefName);
		String value = prefs.getString(key, defaultValue);
		return value;
	}

}
