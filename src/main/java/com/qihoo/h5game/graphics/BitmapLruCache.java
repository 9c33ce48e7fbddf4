package com.qihoo.h5game.graphics;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by key; the budget is in bytes, so an entry weighs its bitmap's byte count.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {
	public BitmapLruCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getByteCount();
	}
}
