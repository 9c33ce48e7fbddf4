/*
 * Object exposed to page JavaScript: each @JavascriptInterface method becomes callable from
 * script. All but two forward straight to the JsBridgeCallback given at construction.
 * copyTextToClipBoard works locally through the WebView's context, and isSupportAlipayWithSDK
 * answers a constant. Calls arrive on the WebView's bridge thread rather than the UI thread, so
 * the callback must handle its own threading.
 */
package com.qihoo.h5game.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class SDKJsHandler {

	private static final String TAG = "SDKJsHandler";
	private WebView mWebView;
	private JsBridgeCallback mJSProxy = null;

	public SDKJsHandler(WebView webView, JsBridgeCallback jsProxy) {
		this.mWebView = webView;
		this.mJSProxy = jsProxy;
	}

	@JavascriptInterface
	public void close() {
		mJSProxy.close();
	}

	@JavascriptInterface
	@SuppressLint("NewApi")
	public boolean copyTextToClipBoard(String text) {
		try {
			if (null == mWebView || TextUtils.isEmpty(text)) {
				return false;
			}

			Context context = mWebView.getContext();
			if (context == null) {
				return false;
			}

			// API 11 and above use android.content.ClipboardManager. Older releases only provide
			// android.text.ClipboardManager, reached through the same service name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				android.content.ClipboardManager clip = (android.content.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(text);
			} else {
				android.text.ClipboardManager clip = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(text);
			}
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	@JavascriptInterface
	public String getM2() {
		return mJSProxy.getM2();
	}

	@JavascriptInterface
	public int getNetStatus() {
		return mJSProxy.getNetStatus();
	}

	@JavascriptInterface
	public int getOrientation() {
		return mJSProxy.getOrientation();
	}

	@JavascriptInterface
	public String getPhoneType() {
		return mJSProxy.getPhoneType();
	}

	@JavascriptInterface
	public void goBack() {
		mJSProxy.goBack();
	}

	@JavascriptInterface
	public void hideTitle() {
		mJSProxy.hideTitle();
	}

	@JavascriptInterface
	public boolean isSupportAlipayWithSDK() {
		return false;
	}

	@JavascriptInterface
	public void openGame(String url, String options) {
		mJSProxy.openGame(url, options);
	}

	@JavascriptInterface
	public void refreshStatus() {
		mJSProxy.refreshStatus();
	}

	@JavascriptInterface
	public void shareInSdk(String title, String message, String url, String picUrl) {
		mJSProxy.shareInSdk(title, message, url, picUrl);
	}

	@JavascriptInterface
	public void showTitle(String title) {
		mJSProxy.showTitle(title);
	}

	@JavascriptInterface
	public void showToast(String msg) {
		mJSProxy.showToast(msg);
	}

}
