package com.qihoo.egretweb;

public final class R$dimen {
    /**
     * Resource ids; values must match the packaged resource table.
     */
    public static final int activity_horizontal_margin = 2130968576;
    public static final int activity_vertical_margin = 2130968577;
}
