/*
 * Builds MainActivity from a launcher intent, then H5GameActivity from the intent it started, and
 * prints what the screen holds. That covers the title bar's children, the URLs the WebView loaded,
 * its user agent, the object bound as the mWebView JavaScript interface, and the loading dialog's
 * state and text. The activity window and the dialog window are then drawn into one bitmap, with
 * the dialog centred, and the bitmap is saved as a PNG.
 */
package com.qihoo.egretweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.h5game.activity.GameScreens;
import com.qihoo.h5game.activity.H5GameActivity;
import com.qihoo.h5game.activity.RecordingWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, run by the README's start command (not part of the test run): MainActivity
 * launched as the launcher does, then the H5GameActivity it started, from that very intent.
 * Prints what the screen holds and writes target/game-center.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		System.out.println("MainActivity finishing: " + main.isFinishing());
		System.out.println("started: " + started.getComponent().getClassName() + " " + started.getExtras());

		H5GameActivity game = GameScreens.open(started);
		View content = game.findViewById(android.R.id.content);
		// The content frame's first child is taken as the screen layout, with the title bar at
		// index 0 and the WebView at index 1; a change to H5GameActivity's layout breaks these
		// casts.
		ViewGroup screen = (ViewGroup) ((ViewGroup) content).getChildAt(0);
		ViewGroup titleBar = (ViewGroup) screen.getChildAt(0);
		WebView webView = (WebView) screen.getChildAt(1);
		System.out.println("title bar: " + (titleBar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", " + titleBar.getChildCount() + " views");
		for (int i = 0; i < titleBar.getChildCount(); i++) {
			View v = titleBar.getChildAt(i);
			System.out.println("  " + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight()
					+ (v.getBackground() != null ? " with art" : "")
					+ (v instanceof TextView && !(v instanceof Button) ? " \"" + ((TextView) v).getText() + "\"" : ""));
		}
		// urls comes from the RecordingWebView shadow installed by @Config and lists every loadUrl
		// call in order.
		System.out.println("WebView loaded: " + ((RecordingWebView) Shadow.extract(webView)).urls);
		System.out.println("WebView user agent: " + webView.getSettings().getUserAgentString());
		System.out.println("bridge mWebView: " + shadowOf(webView).getJavascriptInterface("mWebView"));
		// The newest dialog is the loading dialog; it lives in its own window, so its decor view
		// is drawn apart from the activity's.
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dialogView = dialog.getWindow().getDecorView();
		System.out.println("loading dialog showing: " + dialog.isShowing() + ", message: \"" + GameScreens.findText(dialogView) + "\"");

		View root = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// The translation centres the dialog over the activity: for a 480x800 window and a 200x100
		// dialog the canvas moves by (140, 350) before the dialog is drawn.
		canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
		dialogView.draw(canvas);
		File png = new File("target/game-center.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so Bitmap.compress ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
