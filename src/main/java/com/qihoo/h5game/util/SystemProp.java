/*
 * Reads Android system properties by reflection on the hidden SystemProperties class. The class
 * and its methods are looked up on first use and cached in static fields.
 */
package com.qihoo.h5game.util;

import java.lang.reflect.Method;

public class SystemProp {
	private static Class systemPropsClass = null;
	private static Method getMethod = null;
	private static Method getIntMethod = null;

	public static String getProperty(String key) {
		initReflection();
		String value = null;
		try {
			// Any failure returns null, including a failed lookup that left getMethod null. The
			// method is static, so the receiver is ignored.
			Object ret = getMethod.invoke(systemPropsClass, key);
			value = (String) ret;
		} catch (Throwable th) {

		}
		return value;
	}

	private static void initReflection() {
		try {
			if (systemPropsClass == null) {
				systemPropsClass = Class.forName("android.os.SystemProperties");
				getMethod = systemPropsClass.getDeclaredMethod("get", String.class);
				getMethod.setAccessible(true);
				getIntMethod = systemPropsClass.getDeclaredMethod("getInt", String.class, int.class);
				getIntMethod.setAccessible(true);
			}
		} catch (Throwable th) {

		}
	}
}
