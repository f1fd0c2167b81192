package com.priveto.mercury.android.sdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int color_rayneo_theme_0 = 0x7f05002e;

        public static int color_rayneo_theme_1 = 0x7f05002f;

        public static int color_rayneo_theme_2 = 0x7f050030;

        public static int color_rayneo_theme_3 = 0x7f050031;

        public static int color_rayneo_theme_4 = 0x7f050032;

        public static int color_rayneo_theme_5 = 0x7f050033;

        public static int color_rayneo_theme_6 = 0x7f050034;
    }

    public static final class dimen {
        private dimen() {}

        public static int rayneo_safety_padding_horizontal = 0x7f0602ba;

        public static int rayneo_safety_padding_vertical = 0x7f0602bb;
    }

    public static final class drawable {
        private drawable() {}

        public static int shape_toast = 0x7f0700d9;
    }

    public static final class id {
        private id() {}

        public static int container = 0x7f08006c;

        public static int tag_event_receiver = 0x7f080194;

        public static int tag_snap_helper = 0x7f080199;

        public static int tv_toast = 0x7f0801c1;
    }

    public static final class layout {
        private layout() {}

        public static int priveto_toast = 0x7f0b002d;
    }
}
