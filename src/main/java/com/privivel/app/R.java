package com.privivel.app;

// Auto-generated resource class
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }
    public static final class style {
        public static int Theme_PriviVel = 0x7f0a000a;

        private style() {}
    }
}
