package com.branora.branora2;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034229;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165361;
        public static int ic_launcher_foreground = 2131165362;
        public static int ic_stat_logo_rg = 2131165371;
        public static int splash = 2131165447;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427358;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755078;
        public static int default_web_client_id = 2131755079;
        public static int gcm_defaultSenderId = 2131755090;
        public static int google_api_key = 2131755091;
        public static int google_app_id = 2131755092;
        public static int google_crash_reporting_api_key = 2131755093;
        public static int google_storage_bucket = 2131755094;
        public static int package_name = 2131755201;
        public static int project_id = 2131755207;
        public static int title_activity_main = 2131755215;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820554;
        public static int AppTheme_NoActionBar = 2131820555;
        public static int AppTheme_NoActionBarLaunch = 2131820556;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131951617;
        public static int file_paths = 2131951618;
    }
}
