package com.obnevia.polis4u;

public final class R {

    private R() {}

    /** Resources of type {@code drawable}. */
    public static final class drawable {
        public static int splash = 2131165315;

        private drawable() {}
    }

    /** Resources of type {@code color}. */
    public static final class color {
        /** {@code @color/ic_launcher_background} */
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    /** Resources of type {@code layout}. */
    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    /** Resources of type {@code mipmap}. */
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {}
    }

    /** Resources of type {@code string}. */
    public static final class string {
        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int gcm_defaultSenderId = 2131623992;
        public static int google_api_key = 2131623993;
        public static int google_app_id = 2131623994;
        public static int google_crash_reporting_api_key = 2131623995;
        public static int google_storage_bucket = 2131623996;
        public static int package_name = 2131623998;
        public static int project_id = 2131623999;
        public static int title_activity_main = 2131624002;

        private string() {}
    }

    /** Resources of type {@code style}. */
    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_IncomingCall = 2131689478;
        public static int AppTheme_NoActionBar = 2131689479;
        public static int AppTheme_NoActionBarLaunch = 2131689480;

        private style() {}
    }

    /** Resources of type {@code xml}. */
    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
