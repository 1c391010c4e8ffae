package com.obrarex.goodyess;

public final class R {
    private R() { }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
        private mipmap() { }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        private style() { }
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() { }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558454;
        public static int title_activity_main = 2131558468;
        public static int title_activity_login = 2131558467;
        public static int package_name = 2131558464;
        private string() { }
    }

    public static final class drawable {
        private drawable(){}
        public static int ic_launcher_foreground = 2131165303;
        public static int ic_launcher_background = 2131165302;
        public static int splash = 2131165318;
    }

    public static final class color {
        private color(){}
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;
    }
}
