/*
 * Checks LoadingDialog.INSTANCE and PayDialog on a plain activity. The loading dialog replaces an
 * older one when shown again, lays out an animated spinner above its message, and reports true to
 * its callback on cancel and false on dismiss. PayDialog is checked for its header, where the
 * views on either side cancel, for content padding from dialogPadding, for setTitle hiding those
 * side views, for one dialog on screen at a time, and for calls refused with
 * IllegalArgumentException.
 */
package com.qihoo.h5game.activity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void loadingDialogShowsOneAtATimeAndReportsCancelAndDismiss() {
		List<Boolean> reports = new ArrayList<>();
		LoadingDialog.INSTANCE.show(activity, "first");
		// LoadingDialog is backed by a PayDialog, so the latest dialog is cast to PayDialog.
		PayDialog first = (PayDialog) ShadowDialog.getLatestDialog();
		LoadingDialog.INSTANCE.show(activity, "加载中...");
		PayDialog second = (PayDialog) ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper();

		// Showing a second time closes the first dialog instead of stacking a new one on top.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		// Content layout: child 0 is a group whose child 1 is the spinner, and child 1 is the
		// message.
		TextView message = (TextView) ((ViewGroup) second.contentView).getChildAt(1);
		assertEquals("加载中...", message.getText().toString());
		View spinner = ((ViewGroup) ((ViewGroup) second.contentView).getChildAt(0)).getChildAt(1);
		assertNotNull(spinner.getAnimation());

		// The callback field is set directly for cancel, while dismiss takes its own callback; the
		// list order [true, false] pins cancel to true and dismiss to false.
		LoadingDialog.INSTANCE.callback = reports::add;
		second.cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(LoadingDialog.INSTANCE.isShowing());
		LoadingDialog.INSTANCE.show(activity, "加载中...");
		LoadingDialog.INSTANCE.dismiss(reports::add);
		ShadowLooper.idleMainLooper();
		assertFalse(LoadingDialog.INSTANCE.isShowing());
		assertEquals(List.of(true, false), reports);
	}

	@Test
	public void payDialogHeaderContentAndOneOnScreen() {
		PayDialog dialog = new PayDialog(activity);
		List<String> cancels = new ArrayList<>();
		dialog.setOnCancelListener(d -> cancels.add("cancel"));
		dialog.initialize(0);
		dialog.updateHeader("Pay", 0, true, true);
		View content = new FrameLayout(activity);
		dialog.setContentView(content);
		dialog.show();

		assertEquals("Pay", dialog.header.getChildAt(1) instanceof TextView
				? ((TextView) dialog.header.getChildAt(1)).getText().toString() : null);
		assertEquals(View.VISIBLE, dialog.divider.getVisibility());
		// Content padding is dialogPadding on the left and half of it on top.
		assertEquals(dialog.dialogPadding, content.getPaddingLeft());
		assertEquals(dialog.dialogPadding / 2, content.getPaddingTop());
		dialog.header.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, cancels.size());
		// Shown again because the first header click cancelled the dialog.
		dialog.show();
		dialog.header.getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, cancels.size());
		View replaced = new FrameLayout(activity);
		dialog.setContentView(replaced);
		assertEquals(replaced, dialog.contentView);

		// A title set on its own hides both header side views.
		dialog.setTitle("Title only");
		assertEquals(View.GONE, dialog.header.getChildAt(0).getVisibility());
		assertEquals(View.GONE, dialog.header.getChildAt(2).getVisibility());

		dialog.show();
		PayDialog other = new PayDialog(activity);
		other.initialize(0);
		other.setContentView(new FrameLayout(activity));
		// Showing a second PayDialog hides the first.
		other.show();
		assertFalse(dialog.isShowing());
		assertTrue(other.isShowing());
	}

	@Test
	public void payDialogRefusals() {
		// Before initialize, setContentView and updateHeader are refused; after it, setTitle with
		// a resource id and addContentView are refused.
		PayDialog dialog = new PayDialog(activity);
		refuses(() -> dialog.setContentView(new View(activity)));
		refuses(() -> dialog.updateHeader("Pay", 0, false, false));
		dialog.initialize(0);
		refuses(() -> dialog.setTitle(android.R.string.ok));
		refuses(() -> dialog.addContentView(new View(activity), null));
	}

	/**
	 * Fails if the call returns normally; an exception of any other type propagates and fails the
	 * test.
	 */
	private static void refuses(Runnable call) {
		try {
			call.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}
}
