/*
 * Helpers that load, reload, go back in and destroy a WebView. The navigation helpers first load a
 * javascript: URL that sets the global searchBoxJavaBridge_ to an empty string. They then post the
 * real action as a task, so it runs later from the view's message queue. All of them catch and
 * drop exceptions.
 */
package com.qihoo.h5game.webview;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.h5game.util.Logger;

public class WebViewUtil {

	public static void destroyWebView(WebView webView) {
		Logger.debug("", "WebViewUtil", "destroy webView");
		try {
			if (webView == null) {
				return;
			}

			// The view is detached from its parent first, so the layout no longer holds it.
			// destroy comes last because the view can't be used after it.
			ViewGroup vg = (ViewGroup) webView.getParent();
			if (vg != null) {
				vg.removeView(webView);
			}

			webView.removeAllViews();
			webView.clearHistory();
			webView.destroy();
		} catch (Exception e) {
		}

	}

	public static void loadUrl(WebView webView, final String url) {
		String viewString = webView == null ? "null" : webView.toString();
		Logger.debug("", "WebViewUtil", "webView=" + viewString);
		Logger.debug("", "WebViewUtil", "loadUrl=" + url);
		try {
			if (null == webView || TextUtils.isEmpty(url)) {
				return;
			}

			webView.loadUrl("javascript:searchBoxJavaBridge_=\"\";void(0)");

			webView.post(new LoadUrlTask(webView, url));
		} catch (Exception e) {
		}
	}

	public static void reloadWebView(WebView webView) {
		try {
			webView.loadUrl("javascript:searchBoxJavaBridge_=\"\";void(0)");

			webView.post(new ReloadTask(webView));
		} catch (Exception e) {
		}
	}

	public static void goBackWebView(WebView webView) {
		try {
			webView.loadUrl("javascript:searchBoxJavaBridge_=\"\";void(0)");

			webView.post(new GoBackTask(webView));
		} catch (Exception e) {
		}
	}
}
