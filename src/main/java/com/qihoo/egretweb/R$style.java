package com.qihoo.egretweb;

public final class R$style {
    /**
     * Resource ids; values must match the packaged resource table.
     */
    public static final int AppBaseTheme = 2131099648;
    public static final int AppTheme = 2131099649;
    public static final int SplashOverlay = 2131099650;
}
