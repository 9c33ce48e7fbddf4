package com.qihoo.h5game.callback;

/**
 * Implemented by the host app: receives the game center's notifications as JSON strings.
 */
public interface IDispatcherCallback {
	public abstract void onNotify(String data);
}
