package com.garnevel.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_bg = 0x7f050021;
        public static int icon_bg = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_mark = 0x7f07004f;
        public static int ic_launcher_fg = 0x7f07005e;
        public static int ic_launcher_mono = 0x7f07005f;
        public static int ic_stat_loop = 0x7f070060;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_GarneVel = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
    }
}
