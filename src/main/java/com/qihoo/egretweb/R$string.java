package com.qihoo.egretweb;

public final class R$string {
    /**
     * Resource ids; values must match the packaged resource table.
     */
    public static final int action_settings = 2131034114;
    public static final int app_name = 2131034112;
    public static final int hello_world = 2131034113;
}
