/*
 * Wraps a code, message and content into a JSON object with keys error_code, error_msg and
 * content, and logs the result.
 */
package com.qihoo.h5game.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultJson {
	public static JSONObject buildResult(int code, String desc, Object content) {
		JSONObject result = new JSONObject();
		try {
			result.put("error_code", String.valueOf(code));
			result.put("error_msg", desc);
			try {
				// Content that is not a JSONObject is parsed as JSON text; if parsing fails, the
				// original value is kept. Null becomes "", and the code is stored as a string, so
				// 0 becomes "0".
				if(content != null && !(content instanceof JSONObject)){
					content = new JSONObject(String.valueOf(content));
				}
			} catch (JSONException e) {
			}
			result.put("content", content == null ? "" : content);
		} catch (JSONException e) {
			Logger.error("", "JsonUtil", e.toString());
		}
		Logger.debug("", "JsonUtil", "toJSONObject, result is ", result.toString());
		return result;
	}
	
	public static String buildResultString(int code, String desc, Object content) {
		JSONObject result = buildResult(code, desc, content);
		if (result != null) {
			return result.toString();
		}else {
			return null;
		}
	}
}
