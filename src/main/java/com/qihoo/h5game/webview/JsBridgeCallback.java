package com.qihoo.h5game.webview;

public interface JsBridgeCallback {
	public abstract void showToast(String msg);
	
	public abstract void showTitle(String msg);
	
	public abstract void hideTitle();
	
	public abstract int getNetStatus();
	
	public abstract int getOrientation();
	
	public abstract void refreshStatus();
	
	public abstract void close2();
	
	public abstract String getM2();
	
	public abstract String getPhoneType();
	
	public abstract void goBack();
	
	public abstract void shareInSdk(String gid, String title, String content, String gurl);
	
	public abstract void openGame(String gurl, String gid);
}
