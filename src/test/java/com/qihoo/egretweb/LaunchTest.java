/*
 * Launching MainActivity is checked to start H5GameActivity with the game-center URL, the source
 * label and MainActivity's own requested orientation. The intent also carries a callback id that
 * must resolve in CallbackRegistry to an ActivityCallback, and MainActivity must then finish. A
 * second test calls QiHooH5GameSdk.openH5GameCenter four times, with one argument null in each,
 * and expects no started activity and no registered callback.
 */
package com.qihoo.egretweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo.h5game.QiHooH5GameSdk;
import com.qihoo.h5game.activity.H5GameActivity;
import com.qihoo.h5game.callback.IDispatcherCallback;
import com.qihoo.h5game.util.CallbackRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * No-op callback, passed wherever openH5GameCenter needs a non-null one.
	 */
	private final IDispatcherCallback ignore = data -> { };

	@Test
	public void launchOpensTheGameCenterWithItsCallbackAndFinishes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();

		assertEquals(H5GameActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://h5.portal.example/?channel=wd100#/index", started.getStringExtra("game_center_url"));
		assertEquals("手机游戏大厅", started.getStringExtra("source"));
		// The fallback 99 makes a missing extra fail the check instead of matching a default
		// orientation.
		assertEquals(main.getRequestedOrientation(), started.getIntExtra("screen_oritation", 99));
		long id = started.getLongExtra("call_back_id", 0);
		// The id is read with 0 as default, so a missing extra makes the lookup fail the
		// instanceof check.
		assertTrue(CallbackRegistry.takeCallback(id) instanceof ActivityCallback);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aNullArgumentStartsAndRegistersNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drains the intent from MainActivity's own launch, so the later null check sees only
		// starts caused by the calls below.
		shadowOf(main).getNextStartedActivity();
		// Registering once here and once at the end brackets the four calls: with ids that step by
		// one, the second id is before + 1 only if none of the calls registered a callback.
		long before = CallbackRegistry.addCallback(ignore);
		QiHooH5GameSdk sdk = QiHooH5GameSdk.getInstance();
		sdk.openH5GameCenter(main, null, new Object(), ignore);
		sdk.openH5GameCenter(main, new Intent(), null, ignore);
		sdk.openH5GameCenter(main, new Intent(), new Object(), null);
		sdk.openH5GameCenter(null, new Intent(), new Object(), ignore);

		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(before + 1, CallbackRegistry.addCallback(ignore));
	}
}
