package online.syvero.agent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_mark = 0x7f040007;
        public static int avatar_editor = 0x7f040008;
        public static int avatar_russia_apps = 0x7f040009;
        public static int avatar_russiafa = 0x7f04000a;
        public static int avatar_tomjerry = 0x7f04000b;
        public static int avatar_syvero = 0x7f04000c;
        public static int ic_add = 0x7f04000d;
        public static int ic_arrow_back = 0x7f04000e;
        public static int ic_attach = 0x7f04000f;
        public static int ic_back = 0x7f040010;
        public static int ic_device_android = 0x7f040017;
        public static int ic_device_linux = 0x7f040018;
        public static int ic_moon = 0x7f040019;
        public static int ic_more = 0x7f04001a;
        public static int ic_more_vert = 0x7f04001b;
        public static int ic_nav_account = 0x7f04001c;
        public static int ic_nav_agents = 0x7f04001d;
        public static int ic_nav_devices = 0x7f04001e;
        public static int ic_nav_groups = 0x7f04001f;
        public static int ic_nav_routines = 0x7f040020;
        public static int ic_nav_studio = 0x7f040021;
        public static int ic_refresh = 0x7f040022;
        public static int ic_search = 0x7f040023;
        public static int ic_send = 0x7f040024;
        public static int ic_send_up = 0x7f040025;
        public static int ic_sun = 0x7f040026;
        public static int ic_theme_moon = 0x7f040027;
        public static int ic_theme_sun = 0x7f040028;
        public static int ic_syvero_background = 0x7f040029;
        public static int ic_syvero_foreground = 0x7f04002a;
        public static int ic_syvero_monochrome = 0x7f04002b;
        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_bold = 0x7f050000;
        public static int vazirmatn_regular = 0x7f050001;
        private font() {}
    }

    public static final class id {
        public static int chat_1 = 0x7f060028;
        public static int chat_2 = 0x7f060029;
        public static int chat_3 = 0x7f06002a;
        public static int chat_4 = 0x7f06002b;
        public static int review_approve = 0x7f06003c;
        public static int review_check = 0x7f06003d;
        public static int review_open = 0x7f06003e;
        public static int review_reject = 0x7f06003f;
        public static int review_reload = 0x7f060040;
        public static int update_check = 0x7f060054;
        public static int update_download = 0x7f060055;
        public static int update_install = 0x7f060056;
        public static int update_open = 0x7f060057;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int media_paths = 0x7f0d0001;
        private xml() {}
    }
}
