package com.renvovel.android;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_shield = 0x7f0700af;
        public static int ic_stat_vpn = 0x7f0700b0;
        public static int ic_add = 0x7f07009b;
        public static int ic_lifebuoy = 0x7f0700a6;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
}
