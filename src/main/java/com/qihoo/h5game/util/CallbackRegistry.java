package com.qihoo.h5game.util;

import com.qihoo.h5game.callback.IDispatcherCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CallbackRegistry {
	private static AtomicLong nextId = new AtomicLong(0);
	private static Map<Long, IDispatcherCallback> callbacks = Collections.synchronizedMap(new HashMap<Long, IDispatcherCallback>());

	// Get an ID number for a callback. If the callback is not null, record it in the callback registry.
	// If it is null, return 0 without adding it to the registry.
	public static long addCallback(IDispatcherCallback callback) {
		long id = 0;
		if (callback != null) {
			id = nextId.incrementAndGet();
			callbacks.put(id, callback);
		}
		return id;
	}

	public static IDispatcherCallback takeCallback(long callbackId) {
		return callbacks.remove(callbackId);
	}

}
