package com.qihoo.egretweb;

/**
 * Resource id holder with no attribute entries.
 */
public final class R$attr {
}
