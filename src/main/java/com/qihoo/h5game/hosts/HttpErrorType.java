/*
 * Error categories that HttpErrorMessages turns into messages for HttpExecutor results.
 */
package com.qihoo.h5game.hosts;

public enum HttpErrorType {
	http_time_out, http_time_out_response, http_illegal_args, http_io_exception, http_req_success, http_req_fail, http_ssl_exception, http_apn_wap_tips
}
