/*
 * Checks that ResourceLoader serves drawables by id: the bitmap it picks follows the screen
 * density set through DensityDrawableLoader.setupDensity, nine-patch padding comes through,
 * bitmaps are reused, and state backgrounds switch on pressed. setupDensity runs before each test
 * and again whenever a test changes the qualifiers, because the loader reads density from it.
 * centre samples the middle pixel, so colour checks ignore edges and alpha.
 */
package com.qihoo.h5game.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.qihoo.h5game.graphics.DensityDrawableLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * A fresh loader reference per test instance, taken from the shared singleton.
	 */
	private final ResourceLoader loader = ResourceLoader.getInstance(context);

	@Before
	public void densityOfThisScreen() {
		DensityDrawableLoader.setupDensity(context);
	}

	private static int centre(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// Masking with 0xFFFFFF drops the alpha byte, so an opaque green reads as 0x5CB85C. The
		// cast means only BitmapDrawable results can be sampled.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
	}

	@Test
	public void bucketAndEntryFollowTheScreenDensity() {
		// Qualifiers change first and setupDensity runs second; the reverse order would leave the
		// old density in place.
		RuntimeEnvironment.setQualifiers("xhdpi");
		DensityDrawableLoader.setupDensity(context);
		try {
			Drawable entry4 = loader.getDrawable(0x05000003);
			assertEquals(0x5CB85C, centre(entry4));
			// At xhdpi this drawable comes back 30 pixels wide.
			assertEquals(30, ((BitmapDrawable) entry4).getBitmap().getWidth());
			assertEquals(0x5CB85C, centre(loader.getDrawable(GSR.check)));
			Bitmap title = ((BitmapDrawable) loader.getDrawable(GSR.success_title)).getBitmap();
			assertEquals(40, title.getWidth());
		} finally {
			// mdpi and the matching density are restored even on failure, so later tests start
			// from the default.
			RuntimeEnvironment.setQualifiers("mdpi");
			DensityDrawableLoader.setupDensity(context);
		}
	}

	@Test
	public void ninePatchPaddingCacheAndStates() {
		Drawable background = loader.getDrawable(GSR.qihoo_pup_bg);
		assertTrue(background instanceof NinePatchDrawable);
		Rect padding = new Rect();
		background.getPadding(padding);
		// The nine-patch reports 5 pixels of padding on each side.
		assertEquals(new Rect(5, 5, 5, 5), padding);

		Drawable back = loader.getDrawable(GSR.h5_game_goback);
		// The same Bitmap instance for two lookups of one id shows the loader returns a cached
		// bitmap.
		assertSame(((BitmapDrawable) back).getBitmap(),
				((BitmapDrawable) loader.getDrawable(GSR.h5_game_goback)).getBitmap());

		View close = new View(context);
		loader.setStateBackground(close, GSR.btn_close_normal, GSR.btn_close_press, 0);
		Drawable states = close.getBackground();
		// With pressed in the state set, the press drawable is shown. With enabled alone, the
		// normal drawable is shown.
		states.setState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled });
		assertEquals(0x8E1F1B, centre(states.getCurrent()));
		states.setState(new int[] { android.R.attr.state_enabled });
		assertEquals(0xD9534F, centre(states.getCurrent()));
	}
}
