/*
 * Decides whether a response body is encrypted and decrypts it if so. For a URL starting with the
 * fixed account prefix, the text between that prefix and the last "&from=" is URL-decoded,
 * Base64-decoded and DES-decrypted. If that text contains "&res_mode=1&", the response is
 * Base64-decoded and DES-decrypted with the same key.
 */
package com.qihoo.h5game.util;

import android.text.TextUtils;

import com.qihoo.h5game.QiHooH5GameSdkVersion;

public class PassportUrlUtil {
	/**
	 * True when SDK_TYPE contains "PAY" but not "SOCIAL", ignoring case. This picks which key
	 * getKey returns.
	 */
	private static final boolean payFlavor = QiHooH5GameSdkVersion.SDK_TYPE.toUpperCase().contains("PAY")
			&& !QiHooH5GameSdkVersion.SDK_TYPE.toUpperCase().contains("SOCIAL");

	public static String getKey() {
		if (payFlavor) {
			return "PAY_KEY_";
		}
		return "APP_KEY_";
	}

	public static String decryptIfPassport(String url, String response) {
		Logger.debug("QucIntfUtil", "url=", url);
		if (isPassportUrl(url)) {
			response = decryptParams(response);
		}
		return response;
	}

	private static boolean isPassportUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			String paramDomain = "https://account.example/api.php?parad=";
			if (url.startsWith(paramDomain)) {
				int startIndex = 0;
				int endIndex = 0;
				String params = "";
				startIndex = url.indexOf(paramDomain) + paramDomain.length();
				endIndex = url.lastIndexOf("&from=");

				// A missing "&from=" gives -1, and one at or before the prefix's end gives an
				// empty span; both return false.
				if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
					params = url.substring(startIndex, endIndex);
					Logger.debug("QucIntfUtil", "params=", params);
					String paramString = CryptoUtil.decryptUrlParam(params, getKey());
					Logger.debug("QucIntfUtil", "params=", paramString);
					if (paramString != null && paramString.contains("&res_mode=1&")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// 入参是加密后的数据，出参是解密后的数据
	private static String decryptParams(String param) {
		if (!TextUtils.isEmpty(param)) {
			param = CryptoUtil.decryptBase64(param, getKey());
		}
		return param;
	}
}
