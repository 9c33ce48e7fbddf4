/*
 * Receives one flag when a LoadingDialog closes: true from its cancel listener, false from its
 * dismiss listener.
 */
package com.qihoo.h5game.activity.view;

public interface DismissCallback {
	public abstract void onDismissed(boolean success);
}
