/*
 * Runnable that loads its URL into its WebView; WebViewUtil.loadUrl posts it after loading a
 * javascript: URL.
 */
package com.qihoo.h5game.webview;

import android.webkit.WebView;

final class LoadUrlTask implements Runnable {
	final WebView webView;

	final String url;

	LoadUrlTask(WebView webView, String url) {
		this.webView = webView;
		this.url = url;
	}

	@Override
	public final void run() {
		this.webView.loadUrl(this.url);
	}
}
