package com.example.carepayparoll;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f0f001c;
    }

    public static final class drawable {
        private drawable() { }
        public static int app_logo = 0x7f070078;
        public static int ic_launcher_background = 0x7f07008c;
        public static int ic_launcher_foreground = 0x7f07008d;
    }

    public static final class color {
        private color() { }
        public static int primary_light = 0x7f0502db;
        public static int primary = 0x7f0502d7;
        public static int primary_dark = 0x7f0502d8;
        public static int accent = 0x7f050019;
        public static int accent_blue = 0x7f05001a;
        public static int navy_900 = 0x7f0502d4;
        public static int navy_800 = 0x7f0502d3;
        public static int navy_700 = 0x7f0502d2;
        public static int emerald_600 = 0x7f05005b;
        public static int emerald_500 = 0x7f05005a;
        public static int slate_50 = 0x7f0502ed;
        public static int slate_100 = 0x7f0502eb;
        public static int slate_500 = 0x7f0502ee;
        public static int slate_400 = 0x7f0502ec;
        public static int black = 0x7f050023;
        public static int white = 0x7f0502f9;
        public static int purple_200 = 0x7f0502e2;
        public static int purple_500 = 0x7f0502e3;
        public static int purple_700 = 0x7f0502e4;
        public static int teal_200 = 0x7f0502f5;
        public static int teal_700 = 0x7f0502f6;
    }

    public static final class style {
        private style() { }
        public static int Theme_CarePayparoll = 0x7f100221;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
