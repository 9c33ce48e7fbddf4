package com.qihoo.h5game.callback;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Page events that H5GameViewManager hands on from the WebView and its download thread.
 */
public interface WebViewCallback {
	public abstract void onProgressChanged(WebView view, int newProgress);

	public abstract void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

	public abstract void onPageStarted(WebView view, String url, Bitmap favicon);

	public abstract void onPageFinished(WebView view, String url);

	public abstract void onTitleReceived(String title);

	public abstract void onDownloadStatus(int status, String message);
}
