package com.qihoo.h5game.codec;

/**
 * Base64 decoding with android.util.Base64's flags (0 default, 2 no wrap).
 */
public class Base64 {
	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return android.util.Base64.decode(input, flags);
	}
}
