package com.qihoo.egretweb;

public final class R$drawable {
    /**
     * Resource ids; values must match the packaged resource table.
     */
    public static final int ic_launcher = 2130837504;
    public static final int logo = 2130837505;
}
