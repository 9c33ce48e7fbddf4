/*
 * Contract that HttpExecutor.execute uses to turn a response into result text.
 */
package com.qihoo.h5game.hosts;

import org.apache.http.HttpResponse;

public interface ResponseCallback {
	/**
	 * pResp may be null, and pCode is then -1.
	 */
	String handleResponse(HttpResponse pResp,int pCode);
}
