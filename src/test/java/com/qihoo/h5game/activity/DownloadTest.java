/*
 * Drives the DownloadListener of H5GameActivity's WebView against a local HttpServer that serves
 * the same package bytes in several ways: plain, gzip-encoded, chunked with no length, or as a
 * 404. Each test calls onDownloadStart, then polls the main looper until the expected toast or
 * page call shows up. It then checks the file saved under external storage (named by the URL's
 * md5), the install intent, or the downloadStatus JavaScript call a failure sends to the page.
 */
package com.qihoo.h5game.activity;

import static com.qihoo.h5game.activity.GameScreens.open;
import static com.qihoo.h5game.activity.GameScreens.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;

import com.qihoo.h5game.util.DeviceUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DownloadTest {
	/**
	 * Bytes served by the contexts below; saved files are compared with them byte for byte.
	 */
	private final byte[] apk = "PK game package bytes".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		// A more specific context path wins over "/", so /gzip/, /chunked/ and /missing/ URLs
		// reach their own handlers.
		server.createContext("/gzip/", exchange -> {
			ByteArrayOutputStream gzip = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
				out.write(apk);
			}
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			exchange.sendResponseHeaders(200, gzip.size());
			exchange.getResponseBody().write(gzip.toByteArray());
			exchange.close();
		});
		server.createContext("/chunked/", exchange -> {
			// A response length of 0 makes HttpServer use chunked encoding, so the client gets no
			// Content-Length and must read to the end of the stream.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.createContext("/missing/", exchange -> {
			// Length -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s). Each round idles the main looper so toasts
	 * and page calls posted from the download thread run. If the condition is still false at the
	 * end, the test fails.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void apkLinkDownloadsAndInstalls() throws Exception {
		H5GameActivity activity = open();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/games/2048.apk";

		web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/vnd.android.package-archive", apk.length);
		ShadowLooper.idleMainLooper();
		// The start toast appears as soon as the main looper idles; the success toast follows only
		// when the background download ends.
		assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
		await(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));

		File file = saved(url);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// The install request is ACTION_VIEW with the package MIME type on a file Uri of the saved
		// file.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(file), install.getData());
	}

	private static File saved(String url) {
		// Mirrors the save path: the md5 of the full URL plus ".apk", so the gzip and chunked URLs
		// below map to different files.
		return new File(Environment.getExternalStorageDirectory(),
				"360gamecentersdk-h5/download/" + DeviceUtils.md5(url) + ".apk");
	}

	@Test
	public void gzipAndUnsizedBodiesAreSavedWhole() throws Exception {
		H5GameActivity activity = open();
		for (String path : new String[] {"/gzip/2048.apk", "/chunked/2048.apk"}) {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
			// Reset so the success toast from the previous round cannot satisfy this round's wait.
			ShadowToast.reset();
			// With an empty MIME type and a length of 0, only the .apk path marks these as
			// packages. The body must still be saved whole: decompressed for gzip, read to the end
			// for chunked.
			web(activity).getDownloadListener().onDownloadStart(url, "agent", "", "", 0);
			await(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
			assertArrayEquals(apk, Files.readAllBytes(saved(url).toPath()));
		}
	}

	@Test
	public void aFailedDownloadReachesThePage() throws Exception {
		H5GameActivity activity = open();
		DownloadListener listener = web(activity).getDownloadListener();
		int closed;
		// The socket is closed at once, leaving a port with no listener, so the download's
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}

		listener.onDownloadStart("http://127.0.0.1:" + closed + "/games/2048.apk", "agent", "", "", 0);
		// Both a refused connection and a 404 are expected to reach the page as the same
		// downloadStatus call with status 1, and no install starts.
		await(() -> web(activity).urls.contains("javascript:downloadStatus('1','不可预料的请求结果');"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Cleared so the second wait cannot match the first failure's call.
		web(activity).urls.clear();
		listener.onDownloadStart("http://127.0.0.1:" + server.getAddress().getPort() + "/missing/2048.apk", "agent", "", "", 0);
		await(() -> web(activity).urls.contains("javascript:downloadStatus('1','不可预料的请求结果');"));

		ShadowToast.reset();
		// A .zip URL is not taken up as a download: no toast follows.
		listener.onDownloadStart("http://127.0.0.1:" + server.getAddress().getPort() + "/page.zip", "agent", "", "", 0);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
