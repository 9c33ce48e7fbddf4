/*
 * Process-wide singleton that launches H5GameActivity. openH5GameCenter registers the caller's
 * callback, then passes the returned id, the caller's requested orientation and all of the
 * caller's extras to the new activity.
 */
package com.qihoo.h5game;

import android.app.Activity;
import android.content.Intent;

import com.qihoo.h5game.activity.H5GameActivity;
import com.qihoo.h5game.callback.IDispatcherCallback;
import com.qihoo.h5game.util.CallbackRegistry;

public class QiHooH5GameSdk
{
	private static final QiHooH5GameSdk h5GameSdk = new QiHooH5GameSdk();
	
	public static final QiHooH5GameSdk getInstance()
	{
		return h5GameSdk;
	}
	
	private QiHooH5GameSdk()
	{
	}
	
	public void initH5GameCenter(Activity activity, Intent initParams, Object initSuccess)
	{
	}
	
	private long mCallbackId;
	
	public void openH5GameCenter(Activity activity, Intent initParams, Object initSuccess, IDispatcherCallback callback)
	{
		// Any null argument aborts silently, with no callback registered and nothing started.
		if(activity == null || initParams == null || initSuccess == null || callback == null)
		{
			return;
		}
		
		// Each call overwrites this id, so the field holds only the latest registration.
		mCallbackId = CallbackRegistry.addCallback(callback);
		
		Intent intent = new Intent(activity, H5GameActivity.class);
		intent.putExtra("call_back_id", mCallbackId);
		intent.putExtra("screen_oritation", activity.getRequestedOrientation());
		intent.putExtras(initParams.getExtras());
		activity.startActivity(intent);
	}
}
