/*
 * Helpers shared by the activity tests and StartApp. launchedIntent builds MainActivity and
 * returns the intent it started. open builds H5GameActivity from such an intent and idles the main
 * looper. web and bridge reach the RecordingWebView shadow and the object bound as the mWebView
 * JavaScript interface.
 */
package com.qihoo.h5game.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.egretweb.MainActivity;
import com.qihoo.h5game.webview.SDKJsHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * Opens the game-center screen as the app does: MainActivity launched, then the H5GameActivity
 * built from the intent it started.
 */
public final class GameScreens {
	static Intent launchedIntent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return shadowOf(main).getNextStartedActivity();
	}

	public static H5GameActivity open(Intent intent) {
		H5GameActivity activity = Robolectric.buildActivity(H5GameActivity.class, intent).setup().get();
		// Idling runs work posted during setup, such as the first page load and the loading
		// dialog, before the caller asserts.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static H5GameActivity open() {
		return open(launchedIntent());
	}

	static RecordingWebView web(H5GameActivity activity) {
		// Works only in tests that install RecordingWebView through @Config; with another shadow
		// the cast throws.
		return (RecordingWebView) Shadow.extract(activity.webView);
	}

	static SDKJsHandler bridge(H5GameActivity activity) {
		return (SDKJsHandler) web(activity).getJavascriptInterface("mWebView");
	}

	/** The first text in a view tree: a dialog's message. */
	public static CharSequence findText(View view) {
		// Depth-first search: the first TextView found wins, even one with empty text, which ends
		// the search.
		if (view instanceof TextView) {
			return ((TextView) view).getText();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CharSequence text = findText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		// Reached when the subtree holds no TextView.
		return null;
	}
}
