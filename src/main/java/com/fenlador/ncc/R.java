package com.fenlador.ncc;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;

        public static int navigation_bar = 2130837509;

        public static int status_bar = 2130837514;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296256;

        public static int asset_statements = 2131296257;

        public static int launch_url = 2131296262;
    }
}
