/*
 * Maps each HttpErrorType to the user-facing Chinese message that HttpExecutor.execute puts into
 * its result JSON. The table is filled once in the static initializer and only read afterwards.
 */
package com.qihoo.h5game.hosts;

import java.util.HashMap;

public final class HttpErrorMessages {
	private static final HashMap<HttpErrorType, String> messages = new HashMap<HttpErrorType, String>();

	static {
		messages.put(HttpErrorType.http_time_out, "请求超时，请稍后再试～");
		messages.put(HttpErrorType.http_time_out_response, "响应超时，请稍后再试～");
		messages.put(HttpErrorType.http_illegal_args, "错误的请求参数～");
		messages.put(HttpErrorType.http_io_exception, "网络请求异常，请稍后再试～");
		messages.put(HttpErrorType.http_req_success, "请求成功");
		messages.put(HttpErrorType.http_req_fail, "不可预料的请求结果");
		messages.put(HttpErrorType.http_ssl_exception, "连接服务器失败，请正确设置手机日期或稍后重试");
		messages.put(HttpErrorType.http_apn_wap_tips, "wap接入点异常，请切换网络至net接入点");
	}

	public static String getMessage(HttpErrorType pErrType) {
		// Every HttpErrorType constant has an entry, so null comes back only for a null argument.
		return messages.get(pErrType);
	}
}
