/*
 * Keeps a single spinner dialog behind one enum instance. show() closes any dialog still open,
 * builds a fresh PayDialog around a reused LoadingView, and then starts the spin through
 * setMessage. The shared callback field is delivered at most once per stored value: whichever
 * listener (cancel or dismiss) runs first reports it and clears it.
 */
package com.qihoo.h5game.activity.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

public enum LoadingDialog {
	INSTANCE;

	private PayDialog dialog;
	private LoadingView loadingView;
	/**
	 * Package-visible and shared by every dialog this instance creates; the listeners read it when
	 * they fire, not when they are registered.
	 */
	DismissCallback callback;

	public final LoadingDialog show(Context cx, CharSequence msg) {
		return show(cx, msg, true);
	}

	public final LoadingDialog show(Context cx, CharSequence msg,
			boolean cancellable) {
		// Closes a dialog that is still showing and passes along the currently stored callback, so
		// it is not lost when a new dialog replaces the old one.
		this.dismiss(callback);

		// A new PayDialog is made on each show. initialize must come before setContentViewSized,
		// which throws while the dialog's divider is null.
		this.dialog = new PayDialog(cx);
		this.dialog.initialize(0xFF01);
		// Dialog.cancel() also dismisses. Because this listener clears the callback, the dismiss
		// listener that follows finds null and does not report a second time.
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (callback != null) {
					callback.onDismissed(true);
					callback = null;
				}
			}
		});
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (callback != null) {
					callback.onDismissed(false);
					callback = null;
				}
			}
		});
		// The LoadingView is built once and reused across shows; getView detaches its root from
		// the previous dialog before it is attached here.
		if (this.loadingView == null) {
			this.loadingView = new LoadingView(this);
		}
		// Drops PayDialog's default 310x190dp minimum so the dialog wraps the spinner row, and a
		// transparent container lets only the row's own background show.
		this.dialog.setFixedSize(false);
		this.dialog.setCancelable(cancellable);
		this.dialog.setContainerColor(0x00000000);
		this.dialog.setContentViewSized(this.loadingView.getView(cx),
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.dialog.show();
		// Runs after setContentViewSized, so getView has already built the spinner; setMessage
		// then sets the text and attaches the rotation.
		this.loadingView.setMessage(msg);
		return INSTANCE;
	}

	/**
	 * The callback is stored only if a dialog is showing. When nothing is showing, the argument is
	 * ignored and the stored callback is kept.
	 */
	public final void dismiss(DismissCallback callback) {
		if (this.isShowing()) {
			this.callback = callback;
			this.loadingView.stopAnimation();
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	/**
	 * true re-uses the stored callback; false stores null, so closing reports nothing.
	 */
	public final void dismiss(boolean success) {
		this.dismiss(success ? callback : null);
	}

	public final boolean isShowing() {
		return (this.dialog != null) && (this.dialog.isShowing());
	}

	public final void dismiss() {
		this.dismiss(false);
	}
}
