/*
 * Each loadUrl call, including javascript: calls, is recorded in order and then passed to
 * ShadowWebView so its own tracking keeps working; tests clear the list to observe only later
 * calls.
 */
package com.qihoo.h5game.activity;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * ShadowWebView that keeps every URL loaded, not only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	public final List<String> urls = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		urls.add(url);
		super.loadUrl(url);
	}
}
