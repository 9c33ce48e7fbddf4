/*
 * Adapts MainActivity to the SDK's IDispatcherCallback; onNotify discards the data it receives.
 */
package com.qihoo.egretweb;

import com.qihoo.h5game.callback.IDispatcherCallback;

final class ActivityCallback implements IDispatcherCallback{

	final MainActivity activity;
	
	ActivityCallback(MainActivity mainActivity){
		activity = mainActivity;
	}
	@Override
	public final void onNotify(String data) {

	}
}
