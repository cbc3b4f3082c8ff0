package com.privanex.amicalepolicevalence;

public final class R {

    private R() {
    }

    public static final class color {
        public static int Amicale = 2131034112;
        public static int black = 2131034146;
        public static int gray_500 = 2131034218;
        public static int ic_logo_amicale_background = 2131034221;
        public static int purple_200 = 2131034856;
        public static int purple_500 = 2131034857;
        public static int purple_700 = 2131034858;
        public static int teal_200 = 2131034871;
        public static int teal_700 = 2131034872;
        public static int white = 2131034877;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_red = 2131165306;
        public static int bg_card_gradient = 2131165307;
        public static int bg_card_shine = 2131165308;
        public static int bg_status_expired = 2131165309;
        public static int bg_status_rounded = 2131165310;
        public static int bg_status_valid = 2131165311;
        public static int bg_year_valid = 2131165312;
        public static int ic_arrow_left_24 = 2131165350;
        public static int ic_broken_image = 2131165351;
        public static int ic_chevron_right = 2131165358;
        public static int ic_clear = 2131165359;
        public static int ic_expand_less = 2131165362;
        public static int ic_expand_more = 2131165363;
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_logo_amicale = 2131165367;
        public static int ic_logo_amicale_background = 2131165368;
        public static int ic_member_card = 2131165372;
        public static int ic_menu_settings = 2131165373;
        public static int ic_menu_settings_update_available = 2131165374;
        public static int ic_notifications = 2131165379;
        public static int ic_partner_placeholder = 2131165380;
        public static int ic_public = 2131165381;
        public static int ic_refresh = 2131165382;
        public static int splash_background = 2131165458;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_open_settings = 2131230787;
        public static int app_bar_layout = 2131230804;
        public static int btn_clear_search = 2131230824;
        public static int btn_clear_search_partners = 2131230825;
        public static int btn_detail_next_news = 2131230826;
        public static int btn_detail_prev_news = 2131230827;
        public static int btn_first_page = 2131230828;
        public static int btn_last_page = 2131230829;
        public static int btn_next_page = 2131230830;
        public static int btn_prev_page = 2131230831;
        public static int btn_save_gallery = 2131230832;
        public static int btn_send_bug = 2131230833;
        public static int btn_visit_website_small = 2131230834;
        public static int button_login = 2131230836;
        public static int button_send_recovery = 2131230837;
        public static int card_logo = 2131230841;
        public static int container_actions = 2131230868;
        public static int content_changelog = 2131230871;
        public static int content_how = 2131230872;
        public static int content_security = 2131230873;
        public static int content_who = 2131230874;
        public static int detail_content = 2131230898;
        public static int detail_info = 2131230899;
        public static int detail_loading_progress = 2131230900;
        public static int detail_main_container = 2131230901;
        public static int detail_partner_content = 2131230902;
        public static int detail_partner_loading_horizontal = 2131230903;
        public static int detail_partner_logo = 2131230904;
        public static int detail_partner_title = 2131230905;
        public static int detail_partner_views = 2131230906;
        public static int detail_scroll_view = 2131230907;
        public static int detail_thumbnail = 2131230908;
        public static int detail_webview = 2131230909;
        public static int edit_bug_description = 2131230932;
        public static int edit_bug_email = 2131230933;
        public static int edit_bug_email_layout = 2131230934;
        public static int edit_text_email_recovery = 2131230936;
        public static int edit_text_login = 2131230938;
        public static int edit_text_password = 2131230939;
        public static int fab_member_card = 2131230949;
        public static int forgot_password_container = 2131230964;
        public static int icon_close = 2131230987;
        public static int item_news_info = 2131231003;
        public static int item_news_thumbnail = 2131231004;
        public static int item_news_title = 2131231005;
        public static int iv_qrcode = 2131231007;
        public static int layout_notifications = 2131231012;
        public static int link_forgot_password = 2131231021;
        public static int loading_horizontal_partners = 2131231024;
        public static int loading_progress_bar = 2131231025;
        public static int login_progress_bar = 2131231026;
        public static int logo_toolbar = 2131231027;
        public static int main_container = 2131231029;
        public static int member_card = 2131231055;
        public static int news_recycler_view = 2131231100;
        public static int no_results_partners = 2131231103;
        public static int no_results_text = 2131231104;
        public static int option_about = 2131231128;
        public static int option_acces_site = 2131231129;
        public static int option_actualites = 2131231130;
        public static int option_bug = 2131231131;
        public static int option_carte_adherent = 2131231132;
        public static int option_login = 2131231133;
        public static int option_maj = 2131231134;
        public static int option_parametres = 2131231135;
        public static int option_partenaires = 2131231136;
        public static int pagination_bar = 2131231141;
        public static int partner_logo = 2131231147;
        public static int partner_summary = 2131231148;
        public static int partner_title = 2131231149;
        public static int partner_views = 2131231150;
        public static int partners_container = 2131231151;
        public static int pb_loading_card = 2131231155;
        public static int progress_bug = 2131231163;
        public static int recovery_progress_bar = 2131231169;
        public static int recycler_partners = 2131231171;
        public static int search_box = 2131231195;
        public static int search_box_partners = 2131231196;
        public static int seekbar_news_limit = 2131231205;
        public static int settings_app_container = 2131231209;
        public static int shimmer_view_container = 2131231212;
        public static int skeleton_info = 2131231218;
        public static int skeleton_thumbnail = 2131231219;
        public static int skeleton_title_line1 = 2131231220;
        public static int skeleton_title_line2 = 2131231221;
        public static int swipe_refresh_detail = 2131231254;
        public static int swipe_refresh_layout = 2131231255;
        public static int swipe_refresh_partner_detail = 2131231256;
        public static int swipe_refresh_partners = 2131231257;
        public static int switch_force_light_theme = 2131231258;
        public static int switch_notifications = 2131231259;
        public static int text_input_layout_email_recovery = 2131231283;
        public static int text_input_layout_login = 2131231284;
        public static int text_input_layout_password = 2131231285;
        public static int text_news_limit_value = 2131231287;
        public static int title_changelog = 2131231297;
        public static int title_how = 2131231298;
        public static int title_security = 2131231299;
        public static int title_who = 2131231301;
        public static int toolbar = 2131231303;
        public static int toolbar_about = 2131231304;
        public static int toolbar_bug = 2131231305;
        public static int toolbar_detail = 2131231306;
        public static int toolbar_forgot = 2131231307;
        public static int toolbar_partners = 2131231308;
        public static int toolbar_settings = 2131231309;
        public static int toolbar_settings_app = 2131231310;
        public static int toolbar_title = 2131231311;
        public static int tv_card_status = 2131231324;
        public static int tv_card_subtitle = 2131231325;
        public static int tv_detail_news_status = 2131231326;
        public static int tv_expiry_warning = 2131231327;
        public static int tv_member_exercice = 2131231328;
        public static int tv_member_id = 2131231329;
        public static int tv_member_name = 2131231330;
        public static int tv_page_status = 2131231331;
        public static int user_display = 2131231337;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_bug_report = 2131427357;
        public static int activity_detail = 2131427358;
        public static int activity_forgot_password = 2131427359;
        public static int activity_login = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_member_card = 2131427362;
        public static int activity_news_detail = 2131427363;
        public static int activity_partner_detail = 2131427364;
        public static int activity_partners = 2131427365;
        public static int activity_resultat = 2131427366;
        public static int activity_settings = 2131427367;
        public static int activity_settings_app = 2131427368;
        public static int item_news = 2131427387;
        public static int item_news_skeleton = 2131427388;
        public static int item_partner = 2131427389;

        private layout() {
        }
    }

    public static final class menu {
        public static int toolbar_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int ic_logo_amicale = 2131623938;
        public static int ic_logo_amicale_foreground = 2131623939;
        public static int ic_logo_amicale_round = 2131623940;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about_changelog = 2131820572;
        public static int about_how = 2131820573;
        public static int about_security = 2131820574;
        public static int about_title_changelog = 2131820575;
        public static int about_title_how = 2131820576;
        public static int about_title_security = 2131820577;
        public static int about_title_who = 2131820578;
        public static int about_who = 2131820579;
        public static int api_site_url = 2131820581;
        public static int app_name = 2131820582;
        public static int close_button_description = 2131820601;
        public static int description_logo = 2131820624;
        public static int detail_error_decode = 2131820625;
        public static int detail_news_info_format = 2131820626;
        public static int gcm_defaultSenderId = 2131820634;
        public static int google_api_key = 2131820635;
        public static int google_app_id = 2131820636;
        public static int google_crash_reporting_api_key = 2131820637;
        public static int google_storage_bucket = 2131820638;
        public static int loading_error = 2131820644;
        public static int news_image_description = 2131820803;
        public static int news_pagination = 2131820804;
        public static int news_pagination_status = 2131820805;
        public static int no_news_found = 2131820806;
        public static int no_result = 2131820807;
        public static int page_number = 2131820809;
        public static int page_status = 2131820810;
        public static int project_id = 2131820816;
        public static int title_params = 2131820833;
        public static int user_display_name = 2131820836;

        private string() {
        }
    }

    public static final class style {
        public static int AboutContentStyle = 2131886080;
        public static int AboutDividerStyle = 2131886081;
        public static int AboutTitleStyle = 2131886082;
        public static int SplashTheme = 2131886498;
        public static int Theme_AmicalePoliceValence = 2131886619;
        public static int Theme_AmicalePoliceValence_PopupMenu = 2131886620;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int network_security_config = 2132017154;

        private xml() {
        }
    }
}
