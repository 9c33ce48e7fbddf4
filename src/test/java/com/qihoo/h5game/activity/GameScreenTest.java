/*
 * Exercises H5GameActivity as opened through GameScreens. It covers the layout and WebView
 * settings, the empty-URL case, the title-bar buttons and back key, and the WebChromeClient and
 * WebViewClient callbacks that drive LoadingDialog, the title bar, toasts and external links. It
 * also covers the pause and resume page calls, the SDKJsHandler methods reached through the
 * JavaScript interface named mWebView, and network status codes. The last tests cover sharing
 * relayed to the host's callback as JSON, and openGame opening a second screen.
 * LoadingDialog.INSTANCE is shared by all screens, so tests show or dismiss it explicitly before
 * checking its state.
 */
package com.qihoo.h5game.activity;

import static com.qihoo.h5game.activity.GameScreens.bridge;
import static com.qihoo.h5game.activity.GameScreens.launchedIntent;
import static com.qihoo.h5game.activity.GameScreens.open;
import static com.qihoo.h5game.activity.GameScreens.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.qihoo.egretweb.MainActivity;
import com.qihoo.h5game.QiHooH5GameSdk;
import com.qihoo.h5game.activity.view.LoadingDialog;
import com.qihoo.h5game.callback.IDispatcherCallback;
import com.qihoo.h5game.util.DeviceUtils;
import com.qihoo.h5game.webview.SDKJsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GameScreenTest {
	/**
	 * The URL MainActivity puts in its launch intent; the page is expected to load it.
	 */
	private static final String URL = "http://h5.portal.example/?channel=wd100#/index";
	/**
	 * Toast expected only for the load-error codes treated as network failures.
	 */
	private static final String NETWORK_TOAST = "您的网络环境异常，请检查网络。";

	@Test
	public void opensTheGameCenterPage() throws Exception {
		H5GameActivity activity = open();

		assertEquals(View.VISIBLE, activity.titleBar.getVisibility());
		assertSame(activity.titleBar, activity.backButton.getParent());
		assertSame(activity.titleBar, activity.titleTv.getParent());
		assertSame(activity.titleBar, activity.refreshButton.getParent());
		// The title bar and the WebView are siblings in one layout.
		assertSame(activity.titleBar.getParent(), activity.webView.getParent());
		WebSettings settings = activity.webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getUserAgentString().endsWith(",h5gamesdk"));
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());
		assertTrue(bridge(activity) instanceof SDKJsHandler);
		// Right after opening, no progress has been reported, so the loading dialog is still up.
		assertTrue(LoadingDialog.INSTANCE.isShowing());
		assertEquals("加载中...", GameScreens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		assertTrue(web(activity).urls.contains(URL));
	}

	@Test
	public void anEmptyUrlClosesTheScreen() {
		// An empty URL finishes the screen at once with a configuration toast.
		H5GameActivity activity = open(launchedIntent().putExtra("game_center_url", ""));

		assertTrue(activity.isFinishing());
		assertEquals("请配置游戏中心", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void titleBarButtonsAndTheBackKey() {
		H5GameActivity activity = open();
		RecordingWebView web = web(activity);
		// Dismissed first so that the later isShowing check proves the refresh button showed the
		// dialog again.
		LoadingDialog.INSTANCE.dismiss();

		activity.refreshButton.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, web.getReloadInvocations());
		assertTrue(LoadingDialog.INSTANCE.isShowing());

		// While the WebView reports history, the back button and the back key each call goBack
		// instead of finishing, hence two goBack calls.
		web.setCanGoBack(true);
		activity.backButton.performClick();
		ShadowLooper.idleMainLooper();
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// Without history the back button finishes the screen.
		web.setCanGoBack(false);
		activity.backButton.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());

		// A fresh screen's WebView reports no history, so the back key finishes it.
		H5GameActivity other = open();
		other.onBackPressed();
		assertTrue(other.isFinishing());
	}

	@Test
	public void pageEventsDriveTheLoadingDialogAndTheErrorTitle() {
		H5GameActivity activity = open();
		WebChromeClient chrome = web(activity).getWebChromeClient();
		WebViewClient client = web(activity).getWebViewClient();

		// Progress 49 keeps the dialog and 50 dismisses it, so 50 is the threshold.
		chrome.onProgressChanged(activity.webView, 49);
		assertTrue(LoadingDialog.INSTANCE.isShowing());
		chrome.onProgressChanged(activity.webView, 50);
		assertFalse(LoadingDialog.INSTANCE.isShowing());

		// Shown again so that the timer started by onPageStarted can be observed.
		LoadingDialog.INSTANCE.show(activity, "加载中...");
		client.onPageStarted(activity.webView, URL, null);
		// The dialog is still up 4 s after onPageStarted and gone 2 s later, so a time-out between
		// 4 and 6 s closes it.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(LoadingDialog.INSTANCE.isShowing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(LoadingDialog.INSTANCE.isShowing());

		// The title is hidden first so that its return on a load error can be seen.
		bridge(activity).hideTitle();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.titleBar.getVisibility());
		ShadowToast.reset();
		// Codes -1 and -15 raise no toast, but still restore the title bar with both buttons and
		// the failure title.
		client.onReceivedError(activity.webView, -1, "failed", URL);
		client.onReceivedError(activity.webView, -15, "failed", URL);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(View.VISIBLE, activity.titleBar.getVisibility());
		assertEquals(View.VISIBLE, activity.backButton.getVisibility());
		assertEquals(View.VISIBLE, activity.refreshButton.getVisibility());
		assertEquals("加载失败", activity.titleTv.getText().toString());
		// Codes -2 and -14 each show the network toast; the toast is reset before each one so
		// every code proves it on its own.
		for (int code : new int[] { -2, -14 }) {
			ShadowToast.reset();
			client.onReceivedError(activity.webView, code, "failed", URL);
			ShadowLooper.idleMainLooper();
			assertEquals(NETWORK_TOAST, ShadowToast.getTextOfLatestToast());
		}

		// An http link stays in the WebView (false) and starts nothing. A weixin: link is handed
		// to the system as ACTION_VIEW and reported as handled.
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://h5.portal.example/next"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, "weixin://wap/pay?id=1"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("weixin://wap/pay?id=1"), outside.getData());
		// checkActivities(true) makes Robolectric throw when no activity resolves an intent; the
		// call below still returns true, so that failure is caught inside the client.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, "weixin://wap/pay?id=2"));
	}

	@Test
	public void pauseAndResumeCallThePage() {
		ActivityController<H5GameActivity> controller =
				Robolectric.buildActivity(H5GameActivity.class, launchedIntent()).setup();
		RecordingWebView web = web(controller.get());
		// Cleared so that only the lifecycle calls remain to be checked.
		web.urls.clear();

		controller.pause();
		ShadowLooper.idleMainLooper();
		assertTrue(web.urls.contains("javascript:onWebViewPause()"));
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertTrue(web.urls.contains("javascript:onWebViewResume()"));
		// Resuming sends the page call but does not reload.
		assertEquals(0, web.getReloadInvocations());
	}

	@Test
	public void bridgeMethods() throws Exception {
		H5GameActivity activity = open();
		SDKJsHandler js = bridge(activity);

		// The toast is checked without idling the looper, so showToast shows it on the calling
		// thread.
		js.showToast("hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		js.hideTitle();
		ShadowLooper.idleMainLooper();
		js.showTitle("My game");
		// An empty title leaves the previous title in place.
		js.showTitle("");
		ShadowLooper.idleMainLooper();
		assertEquals("My game", activity.titleTv.getText().toString());
		assertEquals(View.VISIBLE, activity.titleBar.getVisibility());
		js.hideTitle();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.titleBar.getVisibility());

		LoadingDialog.INSTANCE.dismiss();
		// refreshStatus both reloads the page and shows the loading dialog again.
		js.refreshStatus();
		ShadowLooper.idleMainLooper();
		assertTrue(LoadingDialog.INSTANCE.isShowing());
		assertEquals(1, web(activity).getReloadInvocations());

		// getM2 returns 32 lowercase hex characters, and getPhoneType reports the same value as
		// device_id.
		String key = js.getM2();
		assertTrue(key.matches("[0-9a-f]{32}"));
		JSONObject phone = new JSONObject(js.getPhoneType());
		assertEquals(Build.MODEL, phone.getString("device_model"));
		assertEquals(Build.BRAND, phone.getString("device_brand"));
		assertEquals(key, phone.getString("device_id"));

		activity.setRequestedOrientation(1);
		// getOrientation reports the activity's requested orientation.
		assertEquals(1, js.getOrientation());

		assertTrue(js.copyTextToClipBoard("code-123"));
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code-123", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Empty text is not copied and returns false.
		assertFalse(js.copyTextToClipBoard(""));
		assertFalse(js.isSupportAlipayWithSDK());

		// With history, the bridge's goBack steps back without finishing, while close finishes the
		// screen.
		web(activity).setCanGoBack(true);
		js.goBack();
		ShadowLooper.idleMainLooper();
		assertEquals(1, web(activity).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		js.close();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void netStatusCodes() {
		H5GameActivity activity = open();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[][] cases = { // type, subtype, expected code; the extra info is "cmwap" on mobile
				{ ConnectivityManager.TYPE_WIFI, 0, 1 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, 4 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, 2 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, 0 } };
		for (int[] c : cases) {
			// Each case installs a connected NetworkInfo of the given type and subtype as the
			// active network; the expected codes are wifi 1, GPRS 4, UMTS 2, NR 0, and 0 with no
			// active network.
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], c[1],
					true, NetworkInfo.State.CONNECTED);
			shadowOf(info).setExtraInfo("cmwap");
			shadowOf(manager).setActiveNetworkInfo(info);
			assertEquals(c[2], bridge(activity).getNetStatus());
		}
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(0, bridge(activity).getNetStatus());
	}

	@Test
	public void shareReachesTheHostAppsCallback() throws Exception {
		MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The intent from the host's own launch is drained, so the next started activity is the
		// one from openH5GameCenter, which carries the list-collecting callback.
		shadowOf(host).getNextStartedActivity();
		List<String> notified = new ArrayList<>();
		QiHooH5GameSdk.getInstance().openH5GameCenter(host, new Intent().putExtra("game_center_url", URL),
				new Object(), notified::add);
		H5GameActivity activity = open(shadowOf(host).getNextStartedActivity());

		// The host callback is expected to run before shareInSdk returns, with JSON holding Type 1
		// and errorNo 200. Its dataInfo is itself a JSON string, so it is parsed a second time to
		// read title, message, url and picUrl.
		bridge(activity).shareInSdk("2048", "Join me", "http://h5.portal.example/2048", "http://h5.portal.example/2048.png");

		JSONObject note = new JSONObject(notified.get(0));
		assertEquals(1, note.getInt("Type"));
		assertEquals(200, note.getInt("errorNo"));
		JSONObject data = new JSONObject(note.getString("dataInfo"));
		assertEquals("2048", data.getString("title"));
		assertEquals("Join me", data.getString("message"));
		assertEquals("http://h5.portal.example/2048", data.getString("url"));
		assertEquals("http://h5.portal.example/2048.png", data.getString("picUrl"));
	}

	@Test
	public void openGameStartsTheNextScreenThenReloadsOrClosesThisOne() {
		ActivityController<H5GameActivity> controller =
				Robolectric.buildActivity(H5GameActivity.class, launchedIntent()).setup();
		H5GameActivity activity = controller.get();
		// The host's callback is kept so the test can check that openGame passes the same object
		// on to the next screen.
		IDispatcherCallback host = activity.dispatcherCallback;
		String game = "http://h5.portal.example/2048";

		// Options that are not JSON start nothing.
		bridge(activity).openGame(game, "not json");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Single-quoted keys are accepted. With closeRefer false this screen stays open. The
		// orientation and titleVisible values reach the new screen, which loads the game URL and
		// shares the same dispatcherCallback.
		bridge(activity).openGame(game, "{'orientation':0,'closeRefer':false,'titleVisible':false}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(H5GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(game, intent.getStringExtra("game_center_url"));
		assertFalse(activity.isFinishing());
		H5GameActivity next = open(intent);
		assertEquals(0, next.getRequestedOrientation());
		assertEquals(View.GONE, next.titleBar.getVisibility());
		assertSame(host, next.dispatcherCallback);
		assertTrue(web(next).urls.contains(game));

		// Once the opened game has started, the first pause and resume reloads this page; the
		// second does not, so the reload happens only once.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, web(activity).getReloadInvocations());
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, web(activity).getReloadInvocations());

		// closeRefer true finishes this screen, and titleVisible true reaches the new intent as
		// the title_visible extra.
		bridge(activity).openGame(game, "{'orientation':1,'closeRefer':true,'titleVisible':true}");
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("title_visible", false));
		assertTrue(activity.isFinishing());
	}
}
