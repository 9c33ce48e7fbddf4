/*
 * Runnable that calls goBack on its WebView; WebViewUtil.goBackWebView posts it to the view's
 * message queue.
 */
package com.qihoo.h5game.webview;

import android.webkit.WebView;

final class GoBackTask implements Runnable {
	final WebView webView;

	GoBackTask(WebView webView) {
		this.webView = webView;
	}

	@Override
	public final void run() {
		this.webView.goBack();
	}
}
