package com.norvoro.nextview;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int purple_200 = 2131100385;
        public static int purple_500 = 2131100386;
        public static int purple_700 = 2131100387;
        public static int teal_200 = 2131100400;
        public static int teal_700 = 2131100401;
        public static int white = 2131100404;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230842;
        public static int card_background_selector = 2131230851;
        public static int ic_launcher_background = 2131230940;
        public static int ic_launcher_foreground = 2131230941;
        public static int item_background_selector = 2131230950;
        public static int live_indicator_background = 2131230951;
        public static int logo = 2131230952;
        public static int placeholder_image = 2131231025;

        private drawable() {
        }
    }

    public static final class id {
        public static int contentLayout = 2131361904;
        public static int drawer_layout = 2131361938;
        public static int imageView = 2131362042;
        public static int item_logo = 2131362049;
        public static int item_title = 2131362050;
        public static int iv_app_logo = 2131362052;
        public static int list_overlay = 2131362065;
        public static int live_dot = 2131362066;
        public static int live_indicator = 2131362067;
        public static int live_text = 2131362068;
        public static int loadingLayout = 2131362069;
        public static int loading_layout = 2131362070;
        public static int loading_spinner = 2131362071;
        public static int logo = 2131362072;
        public static int nav_item_about = 2131362134;
        public static int nav_item_exit = 2131362135;
        public static int nav_view = 2131362136;
        public static int player_view = 2131362182;
        public static int progressBar = 2131362187;
        public static int recyclerView = 2131362193;
        public static int tabLayout = 2131362260;
        public static int titleTextView = 2131362295;
        public static int tv_app_name = 2131362309;
        public static int tv_app_version = 2131362310;
        public static int tv_build_date = 2131362311;
        public static int tv_company_text = 2131362312;
        public static int versionText = 2131362318;
        public static int viewPager = 2131362320;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131558428;
        public static int activity_exoplayer = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_splash = 2131558431;
        public static int fragment_stream_list = 2131558459;
        public static int item_stream = 2131558460;
        public static int list_item = 2131558461;
        public static int live_indicator = 2131558462;

        private layout() {
        }
    }

    public static final class menu {
        public static int drawer_menu = 2131689472;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int all_categories = 2131886107;
        public static int app_logo = 2131886109;
        public static int app_name = 2131886110;
        public static int cancel = 2131886118;
        public static int channels_url = 2131886119;
        public static int close = 2131886124;
        public static int company_xyz = 2131886125;
        public static int error_fetching_data = 2131886127;
        public static int error_loading_streams = 2131886129;
        public static int exit = 2131886130;
        public static int image_url = 2131886189;
        public static int live = 2131886191;
        public static int loading_streams = 2131886192;
        public static int main_activity_welcome = 2131886209;
        public static int network_error = 2131886294;
        public static int no_streams = 2131886295;
        public static int open = 2131886296;
        public static int server_error = 2131886306;
        public static int stream_image = 2131886310;
        public static int update_available = 2131886311;
        public static int update_message = 2131886312;
        public static int update_now = 2131886313;
        public static int update_url = 2131886314;
        public static int version_format = 2131886315;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApplication = 2131952278;
        public static int Theme_MyApplication_NoActionBar = 2131952279;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }
}
