package com.talsanor.zs;

public final class R {
    private R(){}
    public static final class string { private string(){}
        public static int app_name = 2131623964, title_activity_main = 2131623996,
            package_name = 2131623993, custom_url_scheme = 2131623990; }
    public static final class drawable { private drawable(){}
        public static int splash = 2131165315, ic_launcher_background = 2131165300; }
    public static final class layout { private layout(){}
        public static int activity_main = 2131427356; }
    public static final class color { private color(){}
        public static int ic_launcher_background = 2131034179; }
    public static final class xml { private xml(){}
        public static int config = 2131820544, file_paths = 2131820545, network_security_config = 2131820546; }
    public static final class mipmap { private mipmap(){}
        public static int ic_launcher = 2131492864, ic_launcher_round = 2131492866, ic_launcher_foreground = 2131492865; }
    public static final class style { private style(){}
        public static int AppTheme_NoActionBarLaunch = 2131689479, AppTheme_NoActionBar = 2131689478, AppTheme = 2131689477; }
}
