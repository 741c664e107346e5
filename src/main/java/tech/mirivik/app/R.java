package tech.mirivik.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bad = 2131034145;

        public static int brand = 2131034146;

        public static int brand_dark = 2131034147;

        public static int brand_soft = 2131034148;

        public static int card = 2131034157;

        public static int line = 2131034210;

        public static int nav_item = 2131034862;

        public static int ok = 2131034865;

        public static int page_bg = 2131034866;

        public static int text = 2131034887;

        public static int text_hint = 2131034888;

        public static int text_sub = 2131034889;

        public static int warn = 2131034892;

        public static int warn_bg = 2131034893;

        public static int warn_line = 2131034894;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_brand = 2131165305;

        public static int chip_current = 2131165314;

        public static int chip_tag = 2131165315;

        public static int ic_logo_bolt = 2131165325;

        public static int ic_tab_job = 2131165334;

        public static int ic_tab_me = 2131165335;

        public static int ic_tab_resume = 2131165336;

        public static int logo_box = 2131165337;

        public static int panel_soft = 2131165409;

        public static int progress_line = 2131165410;

        public static int splash_bg = 2131165411;

        public static int tabbar_bg = 2131165412;
    }

    public static final class id {
        private id() {}

        public static int bar = 2131230807;

        public static int btnBack = 2131230819;

        public static int btnGo = 2131230820;

        public static int btnLogout = 2131230821;

        public static int btnMore = 2131230822;

        public static int btnNew = 2131230823;

        public static int btnSave = 2131230824;

        public static int btnSwitch = 2131230825;

        public static int container = 2131230852;

        public static int empty = 2131230902;

        public static int etName = 2131230907;

        public static int etPass = 2131230908;

        public static int etUser = 2131230909;

        public static int form = 2131230927;

        public static int list = 2131230970;

        public static int nav = 2131231033;

        public static int nav_job = 2131231034;

        public static int nav_me = 2131231035;

        public static int nav_resume = 2131231036;

        public static int progress = 2131231091;

        public static int refresh = 2131231097;

        public static int rowPrivacy = 2131231105;

        public static int rowVip = 2131231106;

        public static int splash = 2131231148;

        public static int tilPass = 2131231200;

        public static int tilUser = 2131231201;

        public static int tvActive = 2131231218;

        public static int tvAdvice = 2131231219;

        public static int tvCount = 2131231220;

        public static int tvJobSub = 2131231221;

        public static int tvName = 2131231222;

        public static int tvPct = 2131231223;

        public static int tvPlan = 2131231224;

        public static int tvTag = 2131231225;

        public static int tvTime = 2131231226;

        public static int tvTodo = 2131231227;

        public static int tvUser = 2131231228;

        public static int tvVersion = 2131231229;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 2131427356;

        public static int activity_main = 2131427357;

        public static int activity_resume_edit = 2131427358;

        public static int fragment_job = 2131427375;

        public static int fragment_me = 2131427376;

        public static int fragment_resume_list = 2131427377;

        public static int item_resume = 2131427378;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

        public static int app_version_name = 2131755037;

        public static int base_url = 2131755039;

        public static int schema_url = 2131755163;

        public static int tab_job = 2131755171;

        public static int tab_me = 2131755172;

        public static int tab_resume = 2131755173;
    }

    public static final class style {
        private style() {}

        public static int Text_Hint = 2131820947;

        public static int Text_PageTitle = 2131820948;

        public static int Text_Section = 2131820949;

        public static int Text_Sub = 2131820950;

        public static int Theme_ZhiJian = 2131821173;

        public static int Widget_ZhiJian_Button = 2131821665;
    }
}
