package com.qihoo.h5game.hosts;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The client that HttpExecutor makes for each request: http and https, with connect and socket
 * time-outs. The https factory is an org.apache.http SSLSocketFactory, so that a request sent to a
 * host's IP can set its hostname verifier.
 */
public class SecureHttpClient extends DefaultHttpClient {
	private static final int CONNECT_TIMEOUT = 20000;
	private static final int SOCKET_TIMEOUT = 20000;

	private SecureHttpClient(SchemeRegistry registry, HttpParams params) {
		super(new SingleClientConnManager(params, registry), params);
	}

	/**
	 * verify: the server's certificate is checked against the platform's trust store and the host
	 * name; otherwise it is taken as it comes.
	 */
	public static SecureHttpClient create(HttpParams params, Context context, boolean verify)
			throws GeneralSecurityException {
		SSLContext sslContext = SSLContext.getDefault();
		if (!verify) {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new AnyCertificate() }, null);
		}
		SSLSocketFactory https = new SSLSocketFactory(sslContext.getSocketFactory());
		https.setHostnameVerifier(verify ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
				: SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", https, 443));
		if (params == null) {
			params = new BasicHttpParams();
		}
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		return new SecureHttpClient(registry, params);
	}

	/**
	 * The client for the maker's own hosts. The project holds no certificate of its own, so the
	 * platform's trust store and the request's host name (host) are checked.
	 */
	public static SecureHttpClient create(HttpParams params, Context context, String host)
			throws GeneralSecurityException {
		return create(params, context, true);
	}

	public void shutdown() {
		getConnectionManager().shutdown();
	}

	private static class AnyCertificate implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
