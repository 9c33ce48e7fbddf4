/*
 * Lets one thread wait, with a timeout, until another thread calls release or cancel. Every method
 * locks the same object.
 */
package com.qihoo.h5game.util;

public class SyncFlag {
	private boolean pending = false;
	private boolean cancelled;

	public synchronized void await(long timeout) {
		while (pending) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				Logger.error("ThreadSync", "", e);
			} finally {
				// The finally clears pending, so the loop waits at most once; a timeout, an
				// interrupt or a notify each end it.
				pending = false;
			}
		}
	}

	public synchronized boolean isPending() {
		return pending;
	}

	public synchronized void markPending() {
		pending = true;
	}

	public synchronized void release() {
		pending = false;
		notifyAll();
	}

	public synchronized void cancel() {
		pending = false;
		cancelled = true;
		notifyAll();
	}
}
