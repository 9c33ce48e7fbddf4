/*
 * Static helpers for HttpExecutor and FileDownloadCallback. They open a response body, inflating
 * gzip when the Content-Encoding says so, escape URLs before an HttpGet is built, and collect
 * Set-Cookie values. They hold no state apart from a log tag.
 */
package com.qihoo.h5game.hosts;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import com.qihoo.h5game.util.Logger;

public class HttpHelper {

	private static String logTag = "HttpHelper";

	public static InputStream getContentStream(HttpEntity pEntity)
			throws IllegalStateException, IOException {
		// 流
		InputStream oStream = null;

		// A null entity yields a null stream.
		if (pEntity != null) {
			oStream = pEntity.getContent();

			Header oEncode = pEntity.getContentEncoding();

			if (oEncode != null) {
				String vEncoding = oEncode.getValue();
				Logger.debug("", logTag, "Content Encoding = ", vEncoding);
				// Only encodings containing "gzip" are wrapped; any other encoding is returned as
				// the raw stream.
				if (!TextUtils.isEmpty(vEncoding)
						&& vEncoding.contains("gzip")) {
					oStream = new GZIPInputStream(oStream);
				}
			}
		}

		return oStream;

	}
	
	/**
	 * Spaces become %20 first. Each character whose default-charset encoding is a single byte,
	 * including reserved URL characters, is then copied unchanged, and wider characters are
	 * percent-encoded as UTF-8. Example: "a b" gives "a%20b", and a CJK character becomes three
	 * %XX escapes when the default charset is UTF-8.
	 */
	public static String encodeUrl(String pUrl)
			throws UnsupportedEncodingException {
		Logger.debug("", logTag, "encodeUrl = ", pUrl);
		// Null or empty input returns null, which requestGet passes on to the HttpGet constructor.
		if (TextUtils.isEmpty(pUrl)) {
			return null;
		}
		pUrl = pUrl.replaceAll(" ", "%20");
		StringBuilder oRet = new StringBuilder();

		for (int i = 0; i < pUrl.length(); i++) {
			char vCh = pUrl.charAt(i);

			String str = String.valueOf(vCh);
			byte[] bts = str.getBytes();
			if (bts != null && bts.length > 0) {
				if (bts.length == 1) {
					// “;/=?:@&+$,”等不用转换
					oRet.append(vCh);
				} else {
					oRet.append(URLEncoder.encode(new String(bts), "UTF-8"));
				}
			} else {
				throw new UnsupportedEncodingException();
			}

		}
		return oRet.toString();
	}
	
	/**
	 * Returns null when getHeaders returns null. Otherwise the array has one slot per Set-Cookie
	 * header, and a header with an empty value leaves its slot null.
	 */
	public static String[] getCookies(HttpResponse pResponse){
		String[] oDesCookie = null;
		Header[] oCookies = pResponse.getHeaders("set-cookie");
		   
		if (oCookies != null) 
		{
			int size = oCookies.length;
			oDesCookie = new String[size];
			   
			for (int i = 0; i < size; ++i) 
			{
				String vCookieStr = oCookies[i].getValue();
				   
				if (TextUtils.isEmpty(vCookieStr)) 
				{
					continue;
				}
				   
				oDesCookie[i] = vCookieStr;
				Logger.debug("", logTag, "getHttpCookie, cookie = ", vCookieStr);
			}			
		}

		return oDesCookie;
	}
}
