package com.gardaza.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int terminal_cyan = 2131034748;
        public static int terminal_dim = 2131034749;
        public static int terminal_gray = 2131034750;
        public static int terminal_green = 2131034751;
        public static int terminal_red = 2131034752;
        public static int white = 2131034755;

        private color() {}
    }

    public static final class drawable {
        public static int seeli_logo = 2131165401;

        private drawable() {}
    }

    public static final class id {
        public static int gestureHints = 2131230893;
        public static int hologramChatBubble = 2131230903;
        public static int hologramView = 2131230904;
        public static int keyboardInput = 2131230921;
        public static int lineText = 2131230928;
        public static int micStatus = 2131230958;
        public static int rootLayout = 2131231036;
        public static int settingConnection = 2131231076;
        public static int settingCwd = 2131231077;
        public static int settingExtra1 = 2131231078;
        public static int settingExtra2 = 2131231079;
        public static int settingModel = 2131231080;
        public static int settingSession = 2131231081;
        public static int settingsOverlay = 2131231082;
        public static int settingsTitle = 2131231083;
        public static int statusText = 2131231112;
        public static int terminalRecycler = 2131231131;
        public static int titleLogo = 2131231151;
        public static int titleText = 2131231155;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_terminal_line = 2131427373;

        private layout() {}
    }

    public static final class raw {
        public static int module_beep = 2131623936;
        public static int module_error = 2131623937;
        public static int project_done = 2131623938;
        public static int project_needs_you = 2131623939;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int auto_install_description = 2131689502;

        private string() {}
    }

    public static final class style {
        public static int Theme_GardaZa = 2131755544;

        private style() {}
    }

    public static final class xml {
        public static int auto_install_service_config = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {}
    }
}
