/*
 * Names the active network in lower case: "wifi" for Wi-Fi, otherwise the network's extra info. It
 * returns null when there is no active network, the extra info is null, or any step throws.
 */
package com.qihoo.h5game.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeUtil {
	public static String getNetworkType(Context context) {
        String netType = null;
        try {
            ConnectivityManager conn = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo info = conn.getActiveNetworkInfo();
			String type = info.getTypeName();
            netType = type.toLowerCase();
			if (!type.equalsIgnoreCase("wifi")) {
				netType = info.getExtraInfo().toLowerCase();
            }			
        } catch (Exception e) {
			netType = null;
        }
        return netType;
    }
}
