/*
 * Host operations that SDKJsHandler forwards page JavaScript calls to, one per bridge method
 * except clipboard copy and the Alipay check. They run on the WebView's JavaScript bridge thread.
 */
package com.qihoo.h5game.webview;

public interface JsBridgeCallback {
	public abstract void showToast(String msg);
	
	public abstract void showTitle(String title);
	
	public abstract void hideTitle();
	
	public abstract int getNetStatus();
	
	public abstract int getOrientation();
	
	public abstract void refreshStatus();
	
	public abstract void close();
	
	public abstract String getM2();
	
	public abstract String getPhoneType();
	
	public abstract void goBack();
	
	public abstract void shareInSdk(String title, String message, String url, String picUrl);
	
	public abstract void openGame(String url, String options);
}
