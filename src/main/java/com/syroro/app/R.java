package com.syroro.app;

/** Resource ID registry for the application. */
public final class R {
    private R() {
    }

    /** Layout resource IDs. */
    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    /** View IDs bound by the main layout. */
    public static final class id {
        public static int browserButton = 2131230786;
        public static int errorMessage = 2131230808;
        public static int errorPanel = 2131230809;
        public static int errorTitle = 2131230810;
        public static int progressBar = 2131230847;
        public static int retryButton = 2131230852;
        public static int swipeRefresh = 2131230882;
        public static int webView = 2131230920;

        private id() {
        }
    }

    /** Color resource IDs. */
    public static final class color {
        public static int syroro_accent = 2131034203;
        public static int syroro_background = 2131034204;

        private color() {
        }
    }

    /** Drawable resource IDs. */
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165277;
        public static int ic_syroro_mark = 2131165278;

        private drawable() {
        }
    }

    /** Launcher icon resource IDs. */
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    /** String resource IDs. */
    public static final class string {
        public static int app_name = 2131558428;
        public static int camera_permission_required = 2131558437;
        public static int download_failed = 2131558442;
        public static int download_started = 2131558443;
        public static int network_error_message = 2131558515;
        public static int network_error_title = 2131558516;
        public static int no_application = 2131558517;
        public static int open_in_browser = 2131558519;
        public static int retry = 2131558522;
        public static int secure_error_message = 2131558524;
        public static int secure_error_title = 2131558525;
        public static int server_error_message = 2131558527;
        public static int server_error_title = 2131558528;

        private string() {
        }
    }

    /** Theme resource IDs. */
    public static final class style {
        public static int Theme_SyroRo = 2131624206;

        private style() {
        }
    }

    /** XML resource IDs. */
    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;

        private xml() {
        }
    }
}
