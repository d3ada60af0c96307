package com.lanvotro.lite;

public final class R {

    private R() {
    }

    public static final class color {
        public static int wolo_black = 0x7f050066;
        public static int wolo_gold = 0x7f050067;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070072;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int wolo_license_public_key_1 = 0x7f0d0000;
        public static int wolo_license_public_key_2 = 0x7f0d0001;
        public static int wolo_license_public_key_3 = 0x7f0d0002;
        public static int wolo_license_public_key_4 = 0x7f0d0003;
        public static int wolo_license_public_key_5 = 0x7f0d0004;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int customer_email_label = 0x7f0e001f;
        public static int customer_phone_label = 0x7f0e0020;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WoloLite = 0x7f0f010e;

        private style() {
        }
    }
}
