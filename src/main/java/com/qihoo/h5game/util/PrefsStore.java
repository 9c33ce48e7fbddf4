/*
 * Declares an empty class; PrefsUtil keeps a static field of this type.
 */
package com.qihoo.h5game.util;

public class PrefsStore {
}
