package com.gardaza.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;

        public static int terminal_cyan = 0x7f050283;

        public static int terminal_dim = 0x7f050284;

        public static int terminal_gray = 0x7f050285;

        public static int terminal_green = 0x7f050286;

        public static int terminal_red = 0x7f050287;

        public static int white = 0x7f05028a;
    }

    public static final class id {
        private id() {}

        public static int gestureHints = 0x7f0800ad;

        public static int hologramChatBubble = 0x7f0800b7;

        public static int hologramView = 0x7f0800b8;

        public static int keyboardInput = 0x7f0800cb;

        public static int lineText = 0x7f0800d2;

        public static int micStatus = 0x7f0800f0;

        public static int rootLayout = 0x7f08013e;

        public static int settingConnection = 0x7f080166;

        public static int settingCwd = 0x7f080167;

        public static int settingExtra1 = 0x7f080168;

        public static int settingExtra2 = 0x7f080169;

        public static int settingModel = 0x7f08016a;

        public static int settingSession = 0x7f08016b;

        public static int settingsOverlay = 0x7f08016c;

        public static int settingsTitle = 0x7f08016d;

        public static int statusText = 0x7f08018a;

        public static int terminalRecycler = 0x7f08019f;

        public static int titleText = 0x7f0801b3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;

        public static int item_terminal_line = 0x7f0b002e;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;

        public static int auto_install_description = 0x7f0e001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_GardaZa = 0x7f0f0218;
    }

    public static final class xml {
        private xml() {}

        public static int auto_install_service_config = 0x7f110000;

        public static int file_paths = 0x7f110001;

        public static int network_security_config = 0x7f110002;
    }
}
