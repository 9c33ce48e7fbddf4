/*
 * Runs HttpExecutor against JDK HttpServer and HttpsServer instances on loopback and checks the
 * JSON envelope it returns: error_code, error_msg, and the response body under content. serve
 * installs one handler that copies each request's headers into received and answers with a fixed
 * body, gzip-compressed when asked. @After stops whichever server serve stored. HostTableTest
 * shares the BODY callback and the des helper. The APN proxy test and the passport decryption test
 * need no server.
 */
package com.qihoo.h5game.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.qihoo.h5game.util.PassportUrlUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {
	/** The body as the caller reads it, through HttpHelper. */
	static final ResponseCallback BODY = (response, code) -> {
		// Try-with-resources closes the content stream. Any read or decoding failure makes the
		// callback return null instead of throwing.
		try (InputStream in = HttpHelper.getContentStream(response.getEntity())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	};

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Accumulates request headers for the current test. putAll replaces a header's values when a
	 * later request sends the same name.
	 */
	private final Headers received = new Headers();
	private HttpServer server;

	@After
	public void stop() {
		// The field stays null in tests that never call serve, such as the refused-connection and
		// APN tests.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves body to every request, gzip-packed when asked; returns the base URL. */
	private String serve(HttpServer created, String body, boolean gzip) throws Exception {
		server = created;
		server.createContext("/", exchange -> {
			// Headers are recorded before the reply is sent, so a test can read them once request
			// has returned.
			received.putAll(exchange.getRequestHeaders());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The body is packed after any encryption the caller applied. For an encrypted body
			// the client must therefore gunzip first and decrypt second.
			if (gzip) {
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
					out.write(bytes);
				}
				bytes = packed.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// The length passed here is the packed length, so the declared body size matches the
			// bytes actually written.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The scheme follows the server type, so the same helper serves the HTTPS test.
		String scheme = server instanceof HttpsServer ? "https" : "http";
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	private static InetSocketAddress loopback() {
		// Port 0 lets the operating system pick a free port; serve reads the real one back from
		// getAddress.
		return new InetSocketAddress("127.0.0.1", 0);
	}

	/**
	 * Encrypts with DES in CBC mode and Base64-encodes the result. The key bytes also serve as the
	 * IV, which DES requires to be exactly 8 bytes, so the key must encode to 8 UTF-8 bytes, as
	 * "k3y-d3s!" does.
	 */
	static String des(String plain, String key) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void requestReturnsTheBodyAsContentWithTheDefaultHeaders() throws Exception {
		String url = serve(HttpServer.create(loopback(), 0), "{\"games\":3}", false);

		// A null key asks for no decryption of the content.
		JSONObject result = new JSONObject(HttpExecutor.create(context).request(url, BODY, null));

		assertEquals("0", result.getString("error_code"));
		assertEquals("请求成功", result.getString("error_msg"));
		assertEquals(3, result.getJSONObject("content").getInt("games"));
		assertEquals("h5gamesdk-1.0.1", received.getFirst("User-Agent"));
		assertEquals("application/x-www-form-urlencoded", received.getFirst("Content-Type"));
		assertEquals("gzip, deflate", received.getFirst("Accept-Encoding"));
	}

	@Test
	public void gzipAndEncryptedContentAreUnpacked() throws Exception {
		String url = serve(HttpServer.create(loopback(), 0), des("{\"coins\":5}", "k3y-d3s!"), true);

		// The same key that encrypted the body is passed, so the content comes back as the plain
		// JSON object.
		JSONObject result = new JSONObject(HttpExecutor.create(context).request(url, BODY, "k3y-d3s!"));

		assertEquals(5, result.getJSONObject("content").getInt("coins"));
	}

	@Test
	public void failuresAndBadArgumentsComeBackAsErrorCodes() throws Exception {
		// Binding port 0 and closing the socket at once yields a port with no listener, so the
		// connection below is refused.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		HttpExecutor executor = HttpExecutor.create(context);

		JSONObject refused = new JSONObject(executor.request("http://127.0.0.1:" + closed + "/api", BODY, null));
		assertEquals("1", refused.getString("error_code"));
		assertEquals("不可预料的请求结果", refused.getString("error_msg"));
		// An empty URL is reported as a bad-argument error code rather than thrown.
		JSONObject empty = new JSONObject(executor.request("", BODY, null));
		assertEquals("6", empty.getString("error_code"));
		assertEquals("错误的请求参数～", empty.getString("error_msg"));
	}

	@Test
	public void httpsTakesASelfSignedCertificateOnTheFirstTryAndRefusesItWhenChecked() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Trust managers are left null because the server only presents its certificate and never
		// checks one.
		tls.init(managers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(loopback(), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		String url = serve(https, "{\"secure\":true}", false);
		HttpExecutor executor = HttpExecutor.create(context);

		JSONObject result = new JSONObject(executor.request(url, BODY, null));
		assertEquals("0", result.getString("error_code"));
		assertEquals(true, result.getJSONObject("content").getBoolean("secure"));
		// Through requestGet with its final flag set, the same executor rejects that self-signed
		// certificate with error_code 3.
		JSONObject checked = new JSONObject(executor.requestGet(url, BODY, false, null, true));
		assertEquals("3", checked.getString("error_code"));
	}

	@Test
	public void apnProxyForWapNetworks() {
		// Matching is case-insensitive: "CMWAP" and "uniwap" map to the same proxy.
		assertEquals(new HttpHost("10.0.0.172", 80), HttpExecutor.getApnProxy("CMWAP"));
		assertEquals(new HttpHost("10.0.0.172", 80), HttpExecutor.getApnProxy("uniwap"));
		assertEquals(new HttpHost("10.0.0.172", 80), HttpExecutor.getApnProxy("3gwap"));
		assertEquals(new HttpHost("10.0.0.200", 80), HttpExecutor.getApnProxy("ctwap"));
		// A non-wap APN or a null name yields no proxy.
		assertNull(HttpExecutor.getApnProxy("cmnet"));
		assertNull(HttpExecutor.getApnProxy(null));
	}

	@Test
	public void passportResponsesAreDecrypted() throws Exception {
		String key = PassportUrlUtil.getKey();
		// The parad parameter carries the DES-encrypted, URL-encoded query. Its res_mode=1 is what
		// makes the response get decrypted.
		String params = URLEncoder.encode(des("user=1&res_mode=1&v=2", key), "UTF-8");
		String passport = "https://account.example/api.php?parad=" + params + "&from=h5";
		String response = des("{\"errno\":0}", key);

		assertEquals("{\"errno\":0}", PassportUrlUtil.decryptIfPassport(passport, response));
		// A URL without parad, or whose parad lacks res_mode=1, gets the response back unchanged.
		assertEquals(response, PassportUrlUtil.decryptIfPassport("https://account.example/api.php?x=1", response));
		String plainMode = "https://account.example/api.php?parad="
				+ URLEncoder.encode(des("user=1&v=2", key), "UTF-8") + "&from=h5";
		assertEquals(response, PassportUrlUtil.decryptIfPassport(plainMode, response));
	}
}
