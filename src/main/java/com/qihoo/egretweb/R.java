package com.qihoo.egretweb;

public final class R {
    /**
     * Resource id holder with no attribute entries.
     */
    public static final class attr {
    }

    public static final class dimen {
        /**
         * Resource ids; values must match the packaged resource table.
         */
        public static final int activity_horizontal_margin = 2130968576;
        public static final int activity_vertical_margin = 2130968577;
    }

    public static final class drawable {
        /**
         * Resource ids; values must match the packaged resource table.
         */
        public static final int ic_launcher = 2130837504;
        public static final int logo = 2130837505;
    }

    public static final class id {
        /**
         * Resource ids; values must match the packaged resource table.
         */
        public static final int SW_WebView = 2131230721;
        public static final int action_settings = 2131230722;
        public static final int simple_webview_layout = 2131230720;
    }

    public static final class layout {
        /**
         * Resource id; value must match the packaged resource table.
         */
        public static final int activity_main = 2130903040;
    }

    public static final class menu {
        /**
         * Resource id; value must match the packaged resource table.
         */
        public static final int main = 2131165184;
    }

    public static final class string {
        /**
         * Resource ids; values must match the packaged resource table.
         */
        public static final int action_settings = 2131034114;
        public static final int app_name = 2131034112;
        public static final int hello_world = 2131034113;
    }

    public static final class style {
        /**
         * Resource ids; values must match the packaged resource table.
         */
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
        public static final int SplashOverlay = 2131099650;
    }
}
