/*
 * Runnable that reloads its WebView; WebViewUtil.reloadWebView posts it to the view's message
 * queue.
 */
package com.qihoo.h5game.webview;

import android.webkit.WebView;

final class ReloadTask implements Runnable {
	final WebView webView;

	ReloadTask(WebView webView) {
		this.webView = webView;
	}

	@Override
	public final void run() {
		this.webView.reload();
	}
}
