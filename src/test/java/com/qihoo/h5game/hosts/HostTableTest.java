/*
 * Stores a DES-encrypted host table in preferences, then checks two uses of it through
 * DomainHostManager. First, an HttpExecutor request to a name whose port refuses connections is
 * sent again to that name's table IP, keeping the original Host header. Second, getIp picks a
 * table IP by SIM operator on a mobile network, and from every list on Wi-Fi. The preferences are
 * written before anything in the test reads the table.
 */
package com.qihoo.h5game.hosts;

import static com.qihoo.h5game.hosts.HttpExecutorTest.BODY;
import static com.qihoo.h5game.hosts.HttpExecutorTest.des;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * DomainHostManager loads its table once per process: this test runs in a JVM of its own (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class HostTableTest {
	/**
	 * Each host maps list keys to IP arrays. Under carriers.example every key has a different IP,
	 * so an assertion can tell which list getIp drew from.
	 */
	private static final String TABLE = "{\"localhost\":{\"u\":[\"127.0.0.2\"]},"
			+ "\"carriers.example\":{\"u\":[\"192.0.2.1\"],\"t\":[\"192.0.2.2\"],\"m\":[\"192.0.2.3\"],\"o\":[\"192.0.2.4\"]}}";

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aFailedRequestIsSentAgainToATableIpAndTheIpFollowsTheCarrier() throws Exception {
		// The table is stored encrypted with the des helper from HttpExecutorTest. commit()
		// finishes the write before the request below starts.
		context.getSharedPreferences("qihoo_hosts_cfg", Context.MODE_PRIVATE).edit()
				.putString("host_cfg", des(TABLE, "CHANGEME")).commit();
		// A one-element array lets the handler lambda pass the Host header it saw back to the
		// test.
		String[] host = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		server.createContext("/", exchange -> {
			host[0] = exchange.getRequestHeaders().getFirst("Host");
			byte[] body = "{\"via\":\"table\"}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/api";
			JSONObject result = new JSONObject(HttpExecutor.create(context).request(url, BODY, null));

			assertEquals("0", result.getString("error_code"));
			assertEquals("table", result.getJSONObject("content").getString("via"));
			// The retry connects by IP, yet the request still carries the original host name in
			// its Host header.
			assertEquals("localhost", host[0]);
		} finally {
			server.stop(0);
		}

		DomainHostManager hosts = DomainHostManager.getInstance(context);
		String carriers = "https://carriers.example/api";
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A connected mobile network with a ready SIM makes the operator code decide the list.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		// Each pair is an operator code and the IP expected for it: 46000 reads the "m" list,
		// 46001 the "u" list and 46003 the "t" list.
		String[][] bySim = { { "46000", "192.0.2.3" }, { "46001", "192.0.2.1" }, { "46003", "192.0.2.2" } };
		for (String[] sim : bySim) {
			shadowOf(telephony).setSimOperator(sim[0]);
			assertEquals(sim[1], hosts.getIp(carriers));
		}
		// On Wi-Fi the test expects IPs from every list, including "o", which no operator code
		// above selects. The 200 calls are taken as enough to see all four.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		List<String> all = List.of("192.0.2.1", "192.0.2.2", "192.0.2.3", "192.0.2.4");
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < 200; i++) {
			seen.add(hosts.getIp(carriers));
		}
		assertEquals(new HashSet<>(all), seen);
	}
}
