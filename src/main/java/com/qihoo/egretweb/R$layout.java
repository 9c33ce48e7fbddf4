package com.qihoo.egretweb;

public final class R$layout {
    /**
     * Resource id; value must match the packaged resource table.
     */
    public static final int activity_main = 2130903040;
}
