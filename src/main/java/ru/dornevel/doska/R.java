package ru.dornevel.doska;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_blue = 0x7f040002;
        public static int ic_launcher_background = 0x7f040010;
        public static int window_background = 0x7f040015;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f06001b;
        public static int ic_launcher_foreground = 0x7f06001c;
        public static int ic_mic = 0x7f06001d;
        public static int ic_notification = 0x7f06001e;
        public static int ic_pause = 0x7f06001f;
        public static int ic_photo = 0x7f060020;
        public static int ic_play = 0x7f060021;
        public static int ic_stop = 0x7f060022;
        public static int logo_brand = 0x7f060023;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int doska_notify_chat = 0x7f0b0000;
        public static int doska_notify_order = 0x7f0b0001;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;
        public static int gcm_defaultSenderId = 0x7f0c0023;
        public static int google_api_key = 0x7f0c0024;
        public static int google_app_id = 0x7f0c0025;
        public static int google_crash_reporting_api_key = 0x7f0c0026;
        public static int google_storage_bucket = 0x7f0c0027;
        public static int project_id = 0x7f0c006e;

        private string() {}
    }

    public static final class style {
        public static int Theme_Dornevel = 0x7f0d0009;

        private style() {}
    }
}
