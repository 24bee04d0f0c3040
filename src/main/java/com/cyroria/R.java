package com.cyroria;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034219;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165308;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165345;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165346;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296308;
        public static int react_native_inspector_proxy_port = 2131296309;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623965;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689482;

        private style() {
        }
    }

    private R() {
    }
}
