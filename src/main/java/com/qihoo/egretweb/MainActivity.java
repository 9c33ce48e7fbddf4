/*
 * Launcher activity that hands off to the SDK's game center. It initialises the SDK, then opens
 * the game center with address and source extras, then finishes itself. Non-null placeholder
 * objects are passed because openH5GameCenter launches nothing if any argument is null.
 */
package com.qihoo.egretweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.h5game.QiHooH5GameSdk;

public class MainActivity extends Activity 
{
	 @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);

	        QiHooH5GameSdk qiHooH5GameSdk = QiHooH5GameSdk.getInstance();
	        ///初始化接口
	        qiHooH5GameSdk.initH5GameCenter(this, new Intent(), new Object());
	        
	        Intent intent = new Intent();
	        ///游戏中心地址
	        intent.putExtra("game_center_url", "http://h5.portal.example/?channel=wd100#/index");
	        ///接入方信息
	        intent.putExtra("source", "手机游戏大厅");
	        /**
	         *	开启游戏中心接口, 最后一个参数为回调接口
	         **/

	        qiHooH5GameSdk.openH5GameCenter(this, intent, new Object(), 
	        		new ActivityCallback(this));
	        // Finishing right after the launch closes this screen, while the game activity started
	        // above stays open.
	        finish();
	    }
}
