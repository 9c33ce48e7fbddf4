/*
 * Gathers device facts for the SDK: a hashed device identifier, network type codes, screen size in
 * dp, a UI density scale and a host's IP address. The identifier is the MD5 hex of a device ID,
 * the Android ID and the serial number. The device ID falls back to the Wi-Fi MAC and then to the
 * literal "default". Two static caches are kept, the telephony device ID and the density scale,
 * each filled on first successful use. resolveHostIp does its lookup on a worker thread and meets
 * it through a SyncFlag.
 */
package com.qihoo.h5game.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.qihoo.h5game.QiHooH5GameSdkVersion;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
	/**
	 * Holds the first non-empty telephony ID. A null or empty result is not treated as cached, so
	 * later calls query again.
	 */
	private static String deviceId = null;
    private static final char[] lowerHexDigits = "0123456789abcdef".toCharArray();
    private static final char[] upperHexDigits = "0123456789ABCDEF".toCharArray();
    private static float densityScale = 0.0f;
    
    public static int dpToPx(Context context, float value) {
		float scale = DeviceUtils.getDensityScale(context);
		// applyDimension multiplies by the display density, then the cast truncates: 10 dp with
		// scale 1.25 at density 2.0 gives 10 × 1.25 × 2.0 = 25 px.
		int result = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value * scale, context
				.getResources().getDisplayMetrics());
		return result;
	}
    
    public static String getSerialNumber() {
        String serial = "";
        try {  
            // Calls the hidden SystemProperties.get by reflection; because get is static, the
            // Class object stands in as receiver. Any failure leaves the empty string.
            Class< ? > c = Class.forName("android.os.SystemProperties");  
            Method get = c.getMethod("get", String.class);  
            serial = (String) (get.invoke(c, "ro.serialno"));  
        } catch (Exception e) {
        }
        return serial;
    }
    
    public static String buildTypedJson(int type, int errorNo, String data) {
		String retJson = null;
		String[] names = { "Type", "errorNo", "dataInfo" };
		Map<String, Object> retMap = DeviceUtils.toMap(names, Integer.valueOf(type), Integer.valueOf(errorNo), data);
		retJson = new JSONObject(retMap).toString();
		return retJson;
	}
    
    public static String getDeviceKey(Context ctx) {
        String definedId = "";
        try {
            String deviceOrMac = DeviceUtils.getDeviceOrMac(ctx);
            String androidId = DeviceUtils.getAndroidId(ctx);
            String serialNumber = DeviceUtils.getSerialNumber();
            // A null ctx makes getDeviceOrMac return "default", but getAndroidId throws, so the
            // catch returns the empty string.
            definedId = DeviceUtils.md5(deviceOrMac + androidId + serialNumber);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return definedId;
    }
    
    public static String md5(String plainText) {
        try {
            // Null or empty text comes back unchanged, and an exception returns the original text.
            // A successful hash is 32 lowercase hex characters.
            if (!TextUtils.isEmpty(plainText)) {
                byte[] btInput = plainText.getBytes("UTF-8");
                if (btInput != null && btInput.length > 0) {
                    MessageDigest mdInst = MessageDigest.getInstance("MD5");
                    mdInst.update(btInput);
                    byte[] md = mdInst.digest();
                    plainText = bytesToHex(md);
                }
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e2) {
        } catch (Exception e3) {
        }
        return plainText;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Masking with 240 before shifting keeps a negative byte from sign-extending: byte -1
            // (0xFF) gives index 15 for both nibbles, written as "ff".
            sb.append(lowerHexDigits[(b & 240) >> 4]);
            sb.append(lowerHexDigits[b & 15]);
        }
        return sb.toString();
    }
    
    /**
     * Pairs names with values by position, up to the shorter array, so surplus names or values are
     * dropped. A null or empty array on either side returns null, and a repeated name keeps its
     * last value.
     */
    public static Map toMap(String[] paraName, Object... para) {
        if (!(paraName == null || paraName.length == 0)) {
            if (para != null && para.length != 0) {
                Map<String, Object> map;
                int nameCount = paraName.length;
                int paraCount = para.length;
                if (nameCount <= paraCount) {
                    map = new HashMap();
                    int i;
                    for (i = 0; i < nameCount; i++) {
                        map.put(paraName[i], para[i]);
                    }
                    return map;
                }
                map = new HashMap();
                int j;
                for (j = 0; j < paraCount; j++) {
                    map.put(paraName[j], para[j]);
                }
                return map;
            }
        }
        return null;
    }

    public static float scaleDp(Context ctx, float dpValue) {
        return getDensityScale(ctx) * dpValue;
    }
    
    public static String getSdkVersion() {
        return "h5gamesdk-" + QiHooH5GameSdkVersion.SDK_VERSION_NAME;
    }
    
    public static String getDeviceOrMac(Context ctx) {
        String origin = null;
        if (ctx != null) {
            origin = getDeviceId(ctx);
            // Falls back to the Wi-Fi MAC when there is no telephony ID, and to "default" when
            // both are empty or ctx is null, so the result is never empty.
            if (TextUtils.isEmpty(origin)) {
                origin = getMacAddress(ctx);
            }
        }
        if (TextUtils.isEmpty(origin)){
            origin = "default";
        }
        return origin;
    }
    
	public static String resolveHostIp(final String host) {
		// The one-element array carries the worker's answer back. It stays "" on timeout or when
		// neither lookup finds an address.
		final String[] content = { "" };
		final SyncFlag flag = new SyncFlag();
		try {
			// Marking pending before the thread starts means an early release is not lost: the
			// isPending check then sees false and the wait is skipped.
			flag.markPending();
			Thread resolveThread = new Thread(new Runnable() {
				public void run() {
					String hostIp = "";
					try {
						InetAddress address = InetAddress.getByName(host);
						if (address != null) {
							hostIp = address.getHostAddress();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					Logger.debug("Utils", "get host ip by Inet: ", hostIp);
					if (!TextUtils.isEmpty(hostIp)) {
						content[0] = hostIp;
						flag.release();
					} else {
						// The ping fallback runs only while the caller is still waiting. An
						// interrupted worker leaves the result and the flag untouched.
						if (!Thread.currentThread().isInterrupted()) {
							try {
								// Runs a single ping and takes the text between the first "(" and
								// the first ")" on the first output line that holds both.
								Process p = Runtime.getRuntime().exec(new String[] { "/system/bin/ping", "-c", "1", host });
								p.waitFor();
								BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
								String str = "";
								while ((str = buf.readLine()) != null) {
									int start = str.indexOf("(");
									int end = str.indexOf(")");
									if (start >= 0 && end >= 0) {
										str = str.substring(start + 1, end);
										hostIp = str;
										break;
									}
								}
								buf.close();
								p.destroy();
							} catch (Exception e) {
								Logger.debug("Utils", "getIPException:" + e.getMessage());
							}
							Logger.debug("Utils", "get host ip by ping: ", hostIp);
							content[0] = hostIp;
							flag.release();
						}
					}
				}
			});
			resolveThread.start();
			if (flag.isPending()) {
				// Waits up to 15000 ms. The interrupt then stops a worker that has not reached the
				// ping step, and cancel in finally clears the flag in every case.
				flag.await(15000);
			}
			resolveThread.interrupt();
		} catch (Throwable th) {
			Logger.error("Utils", "", th);
		} finally {
			flag.cancel();
		}
		return content[0];
	}
	
	/**
	 * Code for the GPRS, EDGE, CDMA and 1xRTT subtypes: 4 when the extra info contains "wap" in
	 * any letter case, otherwise 5, including when it is null.
	 */
	private static int getMobileApnType(String proxy) {
        if (proxy != null) {
            proxy = proxy.toLowerCase();
            if (proxy != null && proxy.contains("wap")) {
                return 4;
            }
        }
        return 5;
    }

	public static String getAndroidId(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		String android_id = Settings.System.getString(cr, Settings.System.ANDROID_ID);
		return android_id;
	}
	
	/**
	 * The same test for the other listed mobile subtypes, giving 2 or 3.
	 */
	private static int getOtherApnType(String proxy) {
        if (proxy != null) {
            proxy = proxy.toLowerCase();
            if (proxy != null && proxy.contains("wap")) {
                return 2;
            }
        }
        return 3;
    }
	
	public static String getDeviceId(Context ctx) {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        String id = null;
        if (ctx != null) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                try {
                    // getDeviceId can throw, for example a SecurityException without phone-state
                    // permission. The catch leaves id null so callers fall back.
                    id = tm.getDeviceId();
                    deviceId = id;
                } catch (Exception e) {
                }
            }
        }
        return id;
    }
	
	public static String getMacAddress(Context ctx) {
        if (ctx == null) {
            return null;
        }
        try {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    return info.getMacAddress();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        } catch (Error e2) {
            return null;
        }
    }
	
	public static String buildDeviceInfoJson(Context ctx) {
        JSONObject json = new JSONObject();
        String os_version = "";
        String device_brand = "";
        String device_model = "";
        String device_id = "";

        // The property may be missing and give null. org.json's put removes a key set to null, so
        // os_version can be absent from the output.
        os_version = SystemProp.getProperty("ro.build.uiversion");
        device_brand = Build.BRAND;
        device_model = Build.MODEL;
        String deviceOrMac = getDeviceOrMac(ctx);
        String androidId = DeviceUtils.getAndroidId(ctx);
        String serialNumber = DeviceUtils.getSerialNumber();

        // The same hash as getDeviceKey, but without its catch, so a null ctx throws from
        // getAndroidId.
        device_id = md5(deviceOrMac + androidId + serialNumber);

        try {
            json.put("os_version", os_version);
            json.put("device_brand", device_brand);
            json.put("device_model", device_model);
            json.put("device_id", device_id);
        } catch (JSONException e) {
        }
        return json.toString();
    }
	
	/**
	 * Returns 0 for a missing or unavailable network and for any unlisted type or subtype, 1 for
	 * Wi-Fi, and 2 to 5 for the listed mobile subtypes.
	 */
	public static int getNetworkTypeCode(Context ctx) {
        ConnectivityManager connection = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connection.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            return 0;
        }
        String proxy = info.getExtraInfo();
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return getMobileApnType(proxy);
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return getOtherApnType(proxy);
            }
        }
        return 0;
    }
	
	public static int[] getScreenSizeDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int pxWidth = dm.widthPixels;
        int pxHeight = dm.heightPixels;
        float density = dm.density;
        // Pixels are divided by density and truncated: 1080 × 1920 px at density 3.0 gives 360 ×
        // 640 dp.
        int dpWidth = (int) (pxWidth / density);
        int dpHeight = (int) (pxHeight / density);
        return new int[] { dpWidth, dpHeight };
    }
	
	public static void initDensityScale(Context ctx) {
		int[] size = getScreenSizeDp(ctx);
		// Uses the dp width, or two thirds of it when the screen is wider than tall.
		int larger = size[0];
		// landscape
		if (larger > size[1]) {
			larger = larger * 2 / 3;
		}

		// Picks a design scale by width band. It divides that by the device density only when the
		// density is at least 1.0 and below the scale; otherwise it uses 1.0. Example: 960 × 600
		// dp at density 1.5 gives 640, band 1.875, then 1.875 / 1.5 = 1.25.
		float designScale = 1.0f;
		if (larger < 480) {
			designScale = 1.0f;
		} else if (larger < 600) {
			designScale = 1.5f;
		} else if (larger < 720) {
			designScale = 1.875f;
		} else {
			designScale = 2.25f;
		}

		float deviceScale = ctx.getResources().getDisplayMetrics().density;
		if (deviceScale >= 1.0f && designScale > deviceScale)
			designScale /= deviceScale;
		else
			designScale = 1.0f;

		densityScale = designScale;
	}
	
	public static float getDensityScale(Context context) {
		// initDensityScale always stores 1.0 or more, so this computes the value only once. Later
		// orientation changes are not picked up unless initDensityScale is called again.
		if (DeviceUtils.densityScale <= 0.0f) {
			DeviceUtils.initDensityScale(context);
		}
		return DeviceUtils.densityScale;
	}
	
	// 用于判断是否为WAP接入点
	public static boolean isWapNetwork(Context context) {
		int netType = DeviceUtils.getNetworkTypeCode(context);

		// 2 and 4 are the "wap" results of the two APN helpers. Wi-Fi, no network, or a mobile
		// network without "wap" give false.
		return (4 == netType || 2 == netType);
	}
}
