package com.qihoo.egretweb;

public final class R$id {
    /**
     * Resource ids; values must match the packaged resource table.
     */
    public static final int SW_WebView = 2131230721;
    public static final int action_settings = 2131230722;
    public static final int simple_webview_layout = 2131230720;
}
