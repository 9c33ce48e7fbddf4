/*
 * Runs HTTP GET requests through a fresh SecureHttpClient on each attempt and returns the outcome
 * as a ResultJson string with an error code, a message and content. requestGet escapes the URL and
 * calls executeWithRetry. That method runs execute against the hostname and, when
 * DomainHostManager flags the URL, once more against a preconfigured IP. execute sets the APN
 * proxy and default headers, hands the response to a ResponseCallback and decrypts the callback's
 * text. When a pass with the local certificate ends in an SSL error, it makes one more pass
 * without it.
 */
package com.qihoo.h5game.hosts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.qihoo.h5game.util.CryptoUtil;
import com.qihoo.h5game.util.DeviceUtils;
import com.qihoo.h5game.util.Logger;
import com.qihoo.h5game.util.NetworkTypeUtil;
import com.qihoo.h5game.util.PassportUrlUtil;
import com.qihoo.h5game.util.ResultJson;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class HttpExecutor {
	
	private String userAgent;
	
	/**
	 * Holds the Set-Cookie values of the latest response that execute received; each response
	 * replaces them.
	 */
	private String[] cookies;
	
	private Context context;

	private static int requestSeq = 0;
	
	/**
	 * A null or empty user agent falls back to DeviceUtils.getSdkVersion() for the User-Agent
	 * header.
	 */
	private HttpExecutor(Context context  , String userAgent) {
		this.userAgent = userAgent;
		this.context = context;
		if (TextUtils.isEmpty(this.userAgent)) {
			this.userAgent = DeviceUtils.getSdkVersion();
		}
	}
	
	public static HttpExecutor create(Context context) {
		return create(context, null);
	}
	
	public static HttpExecutor create(Context context, String userAgent) {
		return new HttpExecutor(context,userAgent);
	}
	
	private static String decryptContent(String url, String encryptKey, String content) {
        // The key is logged only as a mask when present. With a non-empty key the content is
        // Base64-decrypted by CryptoUtil; otherwise it is returned unchanged.
        Logger.debug("HttpExecutor", "Key=", TextUtils.isEmpty(encryptKey) ? encryptKey : "***", "\ncontent=", content);
        if (!TextUtils.isEmpty(encryptKey)) {
			return CryptoUtil.decryptBase64(content, encryptKey);
		}
        return content;
    }
	
	@SuppressLint("DefaultLocale")
	public static HttpHost getApnProxy(String extraInfo) {
		if (!TextUtils.isEmpty(extraInfo)) {
			Logger.debug("HttpExecutor", "getApnProxy : ", extraInfo);
			extraInfo = extraInfo.toLowerCase();
			if (extraInfo.startsWith("uniwap") || extraInfo.startsWith("3gwap")) {
				return new HttpHost("10.0.0.172",80);
			} else if (extraInfo.startsWith("cmwap")) {
				return new HttpHost("10.0.0.172",80);
			} else if (extraInfo.startsWith("ctwap")) {
				return new HttpHost("10.0.0.200",80);
			}
		}
		return null;
	}

	/**
	 * Rewrites every occurrence of the host in the URL to pHostIp. It keeps the Host header on the
	 * original name and, for https, sets a PinnedHostnameVerifier on the client's https socket
	 * factory so the certificate is checked against the host name rather than the IP. Errors are
	 * printed, and the request is returned as far as it was rewritten.
	 */
	private HttpUriRequest resolveToIp(SecureHttpClient pClient,
			HttpUriRequest pRequest, String pUrl, String pHost, String pHostIp) {
		try {
			String oNewUrl = pUrl.replace(pHost, pHostIp);
			Logger.debug("HttpExecutor", "new url: ", oNewUrl);

			if (pRequest instanceof HttpRequestBase) {
				((HttpRequestBase) pRequest).setURI(new URI(oNewUrl));
			}

			pRequest.setHeader("Host", pHost);
			
			if(pUrl.startsWith("https")) {
				SchemeRegistry oSchemeRegistry = pClient.getConnectionManager().getSchemeRegistry();
				Scheme oScheme = oSchemeRegistry.getScheme("https");
				SSLSocketFactory socketFactory = (SSLSocketFactory) oScheme.getSocketFactory();
				socketFactory
						.setHostnameVerifier(new PinnedHostnameVerifier(
								this, pHostIp, pHost));
			}
		} catch (Throwable oErr) {
			oErr.printStackTrace();
		}

		return pRequest;
	}

	/**
	 * Only headers the caller has not set are filled, so caller values win. When execute retries
	 * with the same request, the headers from the first pass are already present.
	 */
	private void addDefaultHeaders(HttpUriRequest pRequest) {
		if (pRequest.containsHeader("User-Agent") == false) {
			pRequest.setHeader("User-Agent", this.userAgent);
		}

		if (pRequest.containsHeader("Content-Type") == false) {
			Logger.debug("HttpExecutor", "Http Content-Type --> application/x-www-form-urlencoded");
			pRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
		}
		
		if (pRequest.containsHeader("Accept-Encoding") == false) {
			Logger.debug("HttpExecutor", "Http Accept-Encoding --> gzip, deflate");
			pRequest.setHeader("Accept-Encoding", "gzip, deflate");
		}
	}

	/**
	 * Returns the extra info of the active, available network. It returns an empty string when
	 * there is none or the lookup throws, which getApnProxy treats as no proxy.
	 */
	private static String getNetworkExtraInfo(Context pContext) {
		ConnectivityManager oConnManager = (ConnectivityManager) pContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			NetworkInfo oNetworkInfo = oConnManager.getActiveNetworkInfo();
			if (oNetworkInfo != null && oNetworkInfo.isAvailable()) {
				return oNetworkInfo.getExtraInfo();
			}
		} catch (Exception oErr) {
			Logger.error("", "HttpExecutor", oErr.toString());
		}
		return "";
	}

	public String request(String url, ResponseCallback cb, String encryptKey) {
		// Uses no automatic redirects and no forced verification.
		return requestGet(url, cb, false, encryptKey,false);
	}
	
	public String requestGet(String pUrl, ResponseCallback pCallback,
			boolean pRedirecting, String  encryptKey,boolean verify) {
		HttpGet oGet = null;
		try {
			oGet = new HttpGet(HttpHelper.encodeUrl(pUrl));
		} catch (Exception oErr) {
			Logger.error("", "HttpExecutor", oErr.toString());
		}		
		// If escaping or HttpGet construction throws, oGet stays null, and execute reports code 6
		// for illegal arguments.
		return executeWithRetry(oGet, pCallback,pRedirecting,encryptKey,verify);
	}
	
	public String  downloadToFile(String pUrl, String pFileSavePath) {
		// The callback's success or fail text becomes the content of the returned result JSON.
		return  request(pUrl,new FileDownloadCallback(this,pFileSavePath),null);
	}
	
	/**
	 * 重试机制
	 */
	public  String executeWithRetry(HttpUriRequest pRequest,ResponseCallback pCallback,boolean pRedirecting,String encryptKey,boolean forceCert) {
		 // Runs a small state machine: state 1 requests by hostname, state 2 retries against a
		 // preconfigured IP, and state 3 only moves on to the end state 4. Example: a hostname
		 // result with error_code 0 and non-empty content returns at once. Otherwise, if
		 // DomainHostManager reports the IP as unexpected, the IP attempt's result is returned
		 // instead.
		 String vRet = null;
	     int state = 1;
	     
	     do{
	    	 Logger.debug("HttpExecutor", "state: " , state );
	    	 switch(state){
	    	 case 1:
	    		 vRet = execute(pRequest, pCallback, pRedirecting,encryptKey,false,forceCert);
	    		 // Success means the result parses as JSON with error_code 0 and a non-empty
	    		 // content field; a parse failure falls through to the IP check.
	    		 if( !TextUtils.isEmpty( vRet ) ) {
	    			 try {
	    				 JSONObject jsonData = new JSONObject(vRet);
	    				 int errorCode = jsonData.optInt("error_code", -1);
	     				 String errorContent = jsonData.optString("content","");
	     				 if(errorCode == 0 && !TextUtils.isEmpty(errorContent)){
	     					 state = 4;
	     					 // This break leaves the switch, and the do-while then stops on state
	     					 // 4.
	     					 break;
	     				 }
	    			 }catch(Throwable e) {
	    				 e.printStackTrace();
	    			 }   		 
	    		 }
	    		 
	    		 try {
					String url = pRequest.getURI().toURL().toString();
					// Errors here are printed and count as not unexpected, so the hostname result
					// is returned.
					boolean ipUnexpected = DomainHostManager.getInstance(this.context).isIpUnexpected(url);
					if(ipUnexpected){
						state = 2;
						break;
					}
				} catch (Throwable e) {
					e.printStackTrace();					
				}
	    		 
	    		 state  =4;
	    		 break;
	    	 case 2:
	    		 // The IP pass is made with pUseIp and verify both true.
	    		 String vRetIp = execute(pRequest, pCallback, pRedirecting,encryptKey,true,true);
	    		 
	    		 if( !TextUtils.isEmpty( vRetIp ) ) {
	    			 try {
	    				 JSONObject jsonData = new JSONObject(vRetIp);
	    				 int errorCode = jsonData.optInt("error_code", -1);
	     				 String errorContent = jsonData.optString("content","");
	     				 if(errorCode == 0 && !TextUtils.isEmpty(errorContent)){
	     					 vRet = vRetIp;
	     					state = 4;
	     					break;
	     				 }
	    			 }catch(Throwable e) {
	    				 e.printStackTrace();
	    			 }   		 
	    		 } else {
	    			 // execute returns null when no IP is configured, and the hostname result is
	    			 // kept in that case.
	    			 vRetIp = vRet;
	    		 }
	    		 
	    		 // A non-empty IP result that failed still replaces the hostname result.
	    		 vRet = vRetIp;
	    		 state  =3;
	    		 break;
	    	 case 3:
	    		 state=4;
	    		 break;	
	    	 }
	     }while(state!=4);	     
	     
	     return vRet;
	}
	
	
	
    @SuppressLint("SimpleDateFormat")
	public String execute(HttpUriRequest pRequest,
			ResponseCallback pCallback, boolean pRedirecting,String encryptKey,boolean pUseIp,boolean verify) {
		String retContent = null;
		// Codes set below: 0 when a response arrived, 1 by default, 3 for SSL, 4 for timeouts, 5
		// for the wap hint and 6 for illegal arguments.
		int errorCode = 1;
		String errorMsg = HttpErrorMessages
				.getMessage(HttpErrorType.http_req_fail);
		SecureHttpClient client = null;
		// 本地证书优先，SSL校验失败后改用非本地证书再请求一次
		boolean bUseLocalCertificate = true;
		// Becomes true once a pass runs without the local certificate. After that no further pass
		// is made, so the loop runs at most twice.
		boolean bRetryNoCertificate = false;
		String host =  ""; //远程请求host，匹配.360.cn设置本地证书
		String url =""; //远程请求url， 在是否下发IP的情况下使用，走不同的校验流程
		// Parse failures leave host and url empty; a null request then produces code 6 at the
		// loop's first check.
		try {
			host = pRequest.getURI().getHost();
			url = pRequest.getURI().toURL().toString();
		} catch (Throwable oErr) {
			Logger.error("", "HttpExecutor", "parse request host/url error: ", oErr);
		}
		Logger.debug("HttpExecutor", "request url: ",url);
		Logger.debug("HttpExecutor", "request host: ", host);
		while (true) {
			try {
				if (pRequest == null || pRequest.getURI() == null) {
					throw new IllegalArgumentException("the 'request' is invalid");
				}
				// Hosts under the built-in domain suffix first get the local certificate. Other
				// hosts, and any retry, take the else branch, where the flag is true on a retry
				// whatever verify says.
				if(bUseLocalCertificate && host.contains(".360.cn")){
					client = SecureHttpClient.create(null,this.context,host);
				}else {
					client = SecureHttpClient.create(null,this.context,verify || !bUseLocalCertificate);
					bRetryNoCertificate  = true;
				}

				HttpParams oHttpParams = client.getParams();
				HttpHost oAPN = getApnProxy(getNetworkExtraInfo(this.context));
				if (oAPN != null) {
					oHttpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, oAPN);
				}
				// 是否自动重定向，参照上层
				HttpClientParams.setRedirecting(oHttpParams,pRedirecting);
				addDefaultHeaders(pRequest);
				// An IP pass with no configured IP returns null directly, skipping ResultJson and
				// the wap check; finally still shuts the client down.
				if (pUseIp) {
					String oHostIp = DomainHostManager.getInstance(this.context).getIp(
							url);
					if (TextUtils.isEmpty(oHostIp)) {
						Logger.debug("HttpExecutor", "no preconfig ip for ",
								url," return null!");
						return null;
					}

					pRequest = resolveToIp(client, pRequest, url, host,
							oHostIp);
					Logger.debug("HttpExecutor", "host ip: ", oHostIp);
				}

				HttpResponse oResp = client.execute(pRequest);
				int vHttpStatusCode = -1;
				// A null response leaves the status at -1 and errorCode at 1, but the callback
				// below still receives that null.
				if (oResp != null) {
					vHttpStatusCode = oResp.getStatusLine().getStatusCode();
					Logger.debug("HttpExecutor", "http code: ", vHttpStatusCode);
					this.cookies = HttpHelper.getCookies(oResp);
					// 走到这里，该接口是可用的。

					errorCode = 0;
					errorMsg = HttpErrorMessages
							.getMessage(HttpErrorType.http_req_success);
				}
				Logger.debug("HttpExecutor", "execute --> HttpStatusCode = ",vHttpStatusCode);
				if (pCallback != null) {
					// The callback must consume the body here, before finally shuts the client
					// down.
					retContent = pCallback.handleResponse(oResp, vHttpStatusCode);
					Logger.debug("HttpExecutor", "retContent=", retContent);
					Logger.debug("HttpExecutor", "url=", url);
					// Without a key, the text goes through PassportUrlUtil and is replaced only by
					// a non-empty result. With a key, it is decrypted by decryptContent.
					if(TextUtils.isEmpty(encryptKey)){
			            String decry = PassportUrlUtil.decryptIfPassport(url, retContent);
			            Logger.debug("HttpExecutor", "decry=", decry);
			            if(!TextUtils.isEmpty(decry)){
			            	retContent = decry;
			            }
			            Logger.debug("HttpExecutor", "retContent=", retContent);
					}else{
					   retContent = decryptContent(url, encryptKey, retContent);
					}
				}
			} catch (IllegalArgumentException oErr) {
				Logger.error("", "HttpExecutor", "http exec error on ", url," ",
						oErr);
				errorCode = 6;
				errorMsg = HttpErrorMessages
						.getMessage(HttpErrorType.http_illegal_args);
			} catch(SSLException oErr) {
				Logger.error("", "HttpExecutor", "http exec error on ", url," ",
						oErr);
				
	   		 	errorCode = 3;
				errorMsg = HttpErrorMessages
						.getMessage(HttpErrorType.http_ssl_exception);
	   		 	// Marks the local certificate as failed. If this pass used it, the check after
	   		 	// finally runs the loop again; otherwise code 3 is returned.
	   		 	bUseLocalCertificate = false;//第一次证书有问题，重试
				
			}catch (ConnectTimeoutException oErr) {
				Logger.error("", "HttpExecutor", "http exec error on ", url," ",
						oErr);
				// Connect and read timeouts both use code 4 with different messages, and each
				// writes a one-line record under the ssldata tag.
				errorCode = 4;
				errorMsg = HttpErrorMessages
						.getMessage(HttpErrorType.http_time_out);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("err_no", "4");
				map.put("err_msg", errorMsg);
				map.put("err_exc", oErr.toString());
				Date date = new Date();			
				String strFormat = "yyyyMMddHHmmss";
				SimpleDateFormat sdf = new SimpleDateFormat(strFormat); 
				String time = sdf.format(date);
				map.put("err_time", time);
				map.put("err_url", url);
				map.put("err_net_type", NetworkTypeUtil.getNetworkType(this.context));
				Logger.error("ssldata", "err_no:4," + "err_msg:" + errorMsg + ",err_exc" + oErr.toString() + ",err_time:" + time + ",url:" + url);

			} catch (SocketTimeoutException  oErr) {
				Logger.error("", "HttpExecutor", "http exec error on ", url," ",
						oErr);
				errorCode = 4;
				errorMsg = HttpErrorMessages
						.getMessage(HttpErrorType.http_time_out_response);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("err_no", "4");
				map.put("err_msg", errorMsg);
				map.put("err_exc", oErr.toString());
				Date date = new Date();			
				String strFormat = "yyyyMMddHHmmss";
				SimpleDateFormat sdf = new SimpleDateFormat(strFormat); 
				String time = sdf.format(date);
				map.put("err_time", time);
				map.put("err_url", url);
				map.put("err_net_type", NetworkTypeUtil.getNetworkType(this.context));
				Logger.error("ssldata", "err_no:4," + "err_msg:" + errorMsg + ",err_exc" + oErr.toString() + ",err_time:" + time + ",url:" + url);

			} catch (Throwable oErr) {
				// Any other error keeps whatever code was already set.
				Logger.error("", "HttpExecutor", "http exec error on ", url," ",
						oErr);			

			} finally {
				// Each pass builds its own client, so each one is shut down here, whether or not
				// the pass succeeded.
				if (client != null) {
					client.shutdown();
				}
			}
			
			Logger.debug("HttpExecutor", "useLocalCertificate=", bUseLocalCertificate);
			Logger.debug("HttpExecutor", "retryNoCertificate=", bRetryNoCertificate);
			if(!bUseLocalCertificate && !bRetryNoCertificate){ //本地证书校验失败，改用非本地证书重试
				continue;
			}
			// 请求未成功或返回内容不是json，且为wap接入点时提示切换网络
			boolean flag = true;
			// Example: a download callback's "success" is not JSON, so on a wap network the result
			// becomes code 5 even after HTTP 200.
			if (errorCode == 0 && !TextUtils.isEmpty(retContent)) {
				try {
					new JSONObject(retContent);
					flag = false;
				} catch (Exception e) {
					Logger.error("", "HttpExecutor", e.toString());
				}
			}

			if (flag && DeviceUtils.isWapNetwork(this.context)) {
				errorCode = 5;
				errorMsg = HttpErrorMessages
						.getMessage(HttpErrorType.http_apn_wap_tips);
			}
			Logger.debug("HttpExecutor", "execute()  --> errorCode = ",
					errorCode + ",  errorMsg = ", errorMsg, ", content = ", retContent);
			return ResultJson.buildResultString(errorCode, errorMsg,
					retContent);
		}
	}

}
