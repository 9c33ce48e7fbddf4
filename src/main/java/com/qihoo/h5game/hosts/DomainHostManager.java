/*
 * Maps a request URL's host to an IP address from a per-domain list, choosing by the SIM's carrier
 * when it can. Both public methods first seed one shared Random and load the host table once. The
 * table comes from an encrypted preference string or, failing that, a built-in JSON fallback, and
 * is parsed into DomainHosts keyed by domain. getIp picks a carrier-specific address, or else any
 * address of that domain. isIpUnexpected compares the address DeviceUtils resolves for the host
 * with the same lists, and both public methods are synchronized on the single shared instance.
 */
package com.qihoo.h5game.hosts;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo.h5game.codec.Base64;
import com.qihoo.h5game.hosts.DomainHosts.Carrier;
import com.qihoo.h5game.util.DeviceUtils;
import com.qihoo.h5game.util.Logger;
import com.qihoo.h5game.util.PrefsUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class DomainHostManager {

	/**
	 * Its bytes serve as both the DES key and the CBC IV in desDecrypt.
	 */
	private static final String DES_KEY = "CHANGEME";

	private static DomainHostManager instance = null;
	
	private Context context = null;
	/**
	 * Maps each domain name to its address lists; loadConfig fills it once and both public methods
	 * read it.
	 */
	private HashMap<String, DomainHosts> hosts = new HashMap<String, DomainHosts>();
	private HashSet knownHosts = new HashSet();
	private boolean loaded = false;
	private Random r = null;
	
	/**
	 * Keeps the application context when one is given, so the singleton does not hold the caller's
	 * context; a null context is stored as is and makes both public methods return early.
	 */
	private DomainHostManager(Context context) {
		if (context != null) {
			context = context.getApplicationContext();
		}
		this.context = context;
	}
	
	/**
	 * Only the first call's context is used; later calls return the same instance whatever context
	 * they pass.
	 */
	public static synchronized DomainHostManager getInstance(Context context) {
		if (instance == null) {
			instance = new DomainHostManager(context);
		}
		return instance;
	}
	
	/**
	 * Seeds once from the current time, this object's identity hash and the device id's last six
	 * characters parsed as an int. For example, an id ending in 456789 adds 456789. An id shorter
	 * than six characters is used whole, and a missing or non-numeric one adds 0.
	 */
	private void initRandom() {
		if (r == null) {
			Logger.debug("DomainHostManager", "init r b");
			int idSeed = 0;
			try {
				String devId = DeviceUtils.getDeviceId(context);
				int deviceIdCut = Math.min(devId.length(), 6);
				String shortDeviceId = devId.substring(devId.length() - deviceIdCut, devId.length());
				idSeed = Integer.parseInt(shortDeviceId);
			} catch (Exception e) {
				// device id missing or not numeric: its part of the seed stays 0
			}
			r = new Random(System.currentTimeMillis() + System.identityHashCode(this) + idSeed);
			Logger.debug("DomainHostManager", "init r e");
		}
	}
	
	/**
	 * Returns null for an empty or unlisted operator code, so callers fall back to a carrier-free
	 * pick.
	 */
	private Carrier carrierOf(String sp) {
		Carrier type = null;
		if (!TextUtils.isEmpty(sp)) {
			if ("46000".equals(sp) || "46002".equals(sp) || "46007".equals(sp)) {
				type = DomainHosts.Carrier.CHINA_MOBILE;
			} else if ("46001".equals(sp)) {
				type = DomainHosts.Carrier.CHINA_UNICOM;
			} else if ("46003".equals(sp)) {
				type = DomainHosts.Carrier.CHINA_TELECOM;
			}
		}
		return type;
	}
	
	/**
	 * Returns null when the SIM is not ready, when neither the operator code nor the subscriber id
	 * prefix matches, or when any call throws.
	 */
	private Carrier getCarrier() {
		Logger.debug("DomainHostManager", "get sp type...");
		Carrier type = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = tm.getSimState();
			Logger.debug("DomainHostManager", "simState=", simState);
			if (TelephonyManager.SIM_STATE_READY != simState) {
				Logger.debug("DomainHostManager", "sim card not ready!");
			} else {
				String sim = tm.getSimOperator();
				type = carrierOf(sim);
				if (type == null) {
					sim = tm.getSubscriberId();
					// the subscriber id begins with the 5-digit operator code
					type = carrierOf(sim != null && sim.length() > 5 ? sim.substring(0, 5) : sim);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return type;
	}
	
	/**
	 * Each top-level key is a domain whose value object holds the carrier lists. An exception
	 * stops the loop, keeping the domains already put and skipping the rest.
	 */
	private void loadConfig(JSONObject jsonObj) {
		try {
			for (Iterator<String> iterator = jsonObj.keys(); iterator.hasNext();) {
				String domain = iterator.next();
				JSONObject json = jsonObj.getJSONObject(domain);
				DomainHosts domainHosts = new DomainHosts();
				domainHosts.setDomain(domain);
				domainHosts.loadFromJson(json);
				hosts.put(domain, domainHosts);
			}
		} catch (Throwable e) {
			Logger.error("DomainHostManager", "load json error!", e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the config string is not valid JSON, in which case loadHosts loads
	 * nothing.
	 */
	private JSONObject readConfig() {
		JSONObject jo = null;
		String json = getConfigString();
		try {
			jo = new JSONObject(json);
		} catch (Throwable e) {
			Logger.error("DomainHostManager", "", e.getLocalizedMessage());
			e.printStackTrace();
		}
		return jo;
	}
	
	/**
	 * Returns null for null or empty input, and when the cipher fails, for example on bad padding.
	 */
	private byte[] desDecrypt(byte[] encryptData, byte[] key) {
		byte[] decryptedData = null;
		if (encryptData != null && encryptData.length > 0) {
			try {
				IvParameterSpec ivSpec = new IvParameterSpec(key);
				SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
				decryptedData = cipher.doFinal(encryptData);
			} catch (Exception e) {
				Logger.error("", "DomainHostManager", e);
			}
		}
		return decryptedData;
	}
	
	/**
	 * The stored value is Base64 text of DES ciphertext. A null from desDecrypt makes new String
	 * throw, which is caught, so any failure yields an empty string.
	 */
	private String decrypt(String cfg, String key) {
		String decrypted = "";
		try {
			decrypted = new String(desDecrypt(Base64.decode(cfg.getBytes(), 0), key.getBytes()));
		} catch (Throwable e) {
			Logger.error("DomainHostManager", "", e);
		}
		return decrypted;
	}
	
	/**
	 * An empty stored value and a failed decryption both fall through to the built-in table, which
	 * has the shape loadFromJson expects: per domain, the arrays u, t, o and m.
	 */
	private String getConfigString() {
		String config = PrefsUtil.getPref(context, "host_cfg", "", "qihoo_hosts_cfg");
		Logger.debug("DomainHostManager", "read from pre: ", config);
		if (!TextUtils.isEmpty(config)) {
			config = decrypt(config, DES_KEY);
			Logger.debug("DomainHostManager", "decrypt cfg: ", config);
		}
		if (TextUtils.isEmpty(config)) {
			config = "{\"game.example\":" +
					"{\"u\":[\"203.0.113.1\"]," +
					"\"t\":[\"203.0.113.2\"]," +
					"\"o\":[\"203.0.113.2\"]," +
					"\"m\":[]" +
					"}," +
					"\"openapi.example\":" +
					"{\"u\":[\"203.0.113.3\"]," +
					"\"t\":[\"203.0.113.4\"]," +
					"\"o\":[]," +
					"\"m\":[\"203.0.113.5\"]" +
					"}," +
					"\"relation.box.example\":" +
					"{\"u\":[\"203.0.113.6\"]," +
					"\"t\":[\"203.0.113.7\"]," +
					"\"o\":[]," +
					"\"m\":[\"203.0.113.8\"]" +
					"}," +
					"\"api.box.example\":" +
					"{\"u\":[\"203.0.113.6\"]," +
					"\"t\":[\"203.0.113.7\"]," +
					"\"o\":[]," +
					"\"m\":[\"203.0.113.8\"]" +
					"}," +
					"\"daemon.relation.box.example\":" +
					"{\"u\":[\"203.0.113.9\"]," +
					"\"t\":[\"203.0.113.10\"]," +
					"\"o\":[]," +
					"\"m\":[\"203.0.113.8\"]" +
					"}," +
					"\"passport.example\":" +
					"{\"u\":[]," +
					"\"t\":[\"203.0.113.11\"]," +
					"\"o\":[\"203.0.113.12\"]," +
					"\"m\":[\"203.0.113.13\"]" +
					"}," +
					"\"msg.game.example\":" +
					"{\"u\":[\"203.0.113.14\"]," +
					"\"t\":[\"203.0.113.15\"]," +
					"\"o\":[\"203.0.113.15\"]," +
					"\"m\":[]" +
					"}," +
					"\"sdk.mobile.example\":" +
					"{\"u\":[\"203.0.113.1\"]," +
					"\"t\":[\"203.0.113.2\"]," +
					"\"o\":[\"203.0.113.2\"]," +
					"\"m\":[]" +
					"}" +
					"}";
		}
		Logger.debug("DomainHostManager", "getConfigString: ", config);
		return config;
	}
	
	/**
	 * The flag is set before reading, so a config that fails to parse is not retried and the table
	 * stays empty from then on.
	 */
	private void loadHosts() {
		if (!loaded) {
			loaded = true;
			Logger.debug("DomainHostManager", "load hosts b");
			JSONObject jsonObj = readConfig();
			if (jsonObj != null) {
				loadConfig(jsonObj);
			}
			Logger.debug("DomainHostManager", "load hosts e");
		}
	}
	
	/**
	 * Returns null for an empty or malformed URL.
	 */
	private String extractHost(String url) {
		String host = null;
		if (!TextUtils.isEmpty(url)) {
			try {
				URL uri = new URL(url);
				host = uri.getHost();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return host;
	}
	
	/**
	 * Returns null without a context, for an unparsable URL, or for a host absent from the table.
	 * The carrier range is tried only when the network type code is not 1, and an empty result
	 * falls back to any of the domain's addresses. For example, for openapi.example from the
	 * built-in table, a CHINA_MOBILE SIM gets its one m address, while an unmatched carrier picks
	 * among all three.
	 */
	public synchronized String getIp(String url) {
		initRandom();
		loadHosts();
		if (context == null) {
			return null;
		}
		String host = extractHost(url);
		if (!TextUtils.isEmpty(host)) {
			if (!hosts.containsKey(host)) {
				return null;
			}
			DomainHosts domainHosts = hosts.get(host);
			if (domainHosts == null) {
				return null;
			}
			String ip = null;
			if (1 != DeviceUtils.getNetworkTypeCode(context)) {
				Carrier type = getCarrier();
				if (type != null) {
					ip = domainHosts.getIpForCarrier(type, r);
				}
			}
			if (TextUtils.isEmpty(ip)) {
				ip = domainHosts.getRandomIp(r);
			}
			Logger.debug("DomainHostManager", "host ip is ", ip);
			
			return ip;
		}
		return null;
	}

	/**
	 * True only when the host is in the table and the address DeviceUtils resolves for it is
	 * non-empty and matches none of the domain's listed addresses; every other case returns false.
	 */
	public synchronized boolean isIpUnexpected(String url) {
		initRandom();
		loadHosts();
		if (context == null) {
			return false;
		}
		String host = extractHost(url);
		if (!TextUtils.isEmpty(host)) {
			if (!hosts.containsKey(host)) {
				return false;
			}
			String resolvedIp = DeviceUtils.resolveHostIp(host);
			if (TextUtils.isEmpty(resolvedIp)) {
				return false;
			}
			DomainHosts domainHosts = hosts.get(host);
			return !domainHosts.containsIp(resolvedIp);
		}
		return false;
	}

}
