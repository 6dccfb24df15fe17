package com.pribeza.ballisticsarc;

/**
 * Resource identifiers for this package
 */
public final class R {

    /**
     * Wrapper class for R.color
     */
    public static final class color {

        public static int primaryColor = 0x7f060305;
        public static int primaryDarkColor = 0x7f060306;
        public static int primaryLightColor = 0x7f060307;

        public static int primaryTextColor = 0x7f060308;
        public static int primary_brand = 0x7f060309;

        public static int secondaryColor = 0x7f060315;
        public static int secondaryDarkColor = 0x7f060316;
        public static int secondaryLightColor = 0x7f060317;
        public static int secondaryTextColor = 0x7f060318;

        private color() {}
    }
    /**
     * Wrapper class for R.drawable
     */
    public static final class drawable {

        public static int background_splash = 0x7f08007c;
        public static int ic_launcher_background = 0x7f0800fc;
        public static int ic_launcher_foreground = 0x7f0800fd;
        public static int launch_screen = 0x7f080108;
        public static int node_modules_reactnativegoogleplacesautocomplete_images_powered_by_google_on_white = 0x7f080190;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080191;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080192;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080193;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080194;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080195;
        public static int rn_edit_text_material = 0x7f0801a7;
        public static int src_img_add = 0x7f0801aa;
        public static int src_img_add_button = 0x7f0801ab;
        public static int src_img_ads_gbaddefaultimage = 0x7f0801ac;
        public static int src_img_angle_button = 0x7f0801ad;
        public static int src_img_angle_button_dark_shadow = 0x7f0801ae;
        public static int src_img_angle_button_outline = 0x7f0801af;
        public static int src_img_arrowright = 0x7f0801b0;
        public static int src_img_bluetooth_gray = 0x7f0801b1;
        public static int src_img_bluetoothdisabled = 0x7f0801b2;
        public static int src_img_bluetoothenabled = 0x7f0801b3;
        public static int src_img_bluetoothmappin = 0x7f0801b4;
        public static int src_img_bulletsouce_barnescopperredfulllogo = 0x7f0801b5;
        public static int src_img_camera_icon = 0x7f0801b6;
        public static int src_img_cart = 0x7f0801b7;
        public static int src_img_check_icon = 0x7f0801b8;
        public static int src_img_checkboxchecked = 0x7f0801b9;
        public static int src_img_checkboxunchecked = 0x7f0801ba;
        public static int src_img_checkedicon = 0x7f0801bb;
        public static int src_img_chevron_arrow = 0x7f0801bc;
        public static int src_img_chevron_arrow_up = 0x7f0801bd;
        public static int src_img_close = 0x7f0801be;
        public static int src_img_close_icon = 0x7f0801bf;
        public static int src_img_compbutton = 0x7f0801c0;
        public static int src_img_copy = 0x7f0801c1;
        public static int src_img_copyicon = 0x7f0801c2;
        public static int src_img_delete = 0x7f0801c3;
        public static int src_img_devices_aceexampleimage = 0x7f0801c4;
        public static int src_img_devices_edope = 0x7f0801c5;
        public static int src_img_devices_edopeexample = 0x7f0801c6;
        public static int src_img_devices_extra_devices_transparent = 0x7f0801c7;
        public static int src_img_devices_extradevicesexample = 0x7f0801c8;
        public static int src_img_devices_fury2example = 0x7f0801c9;
        public static int src_img_devices_geoapplogo = 0x7f0801ca;
        public static int src_img_devices_kestrel = 0x7f0801cb;
        public static int src_img_devices_kestrelexample1 = 0x7f0801cc;
        public static int src_img_devices_kestrelexample2 = 0x7f0801cd;
        public static int src_img_devices_razor4kexample = 0x7f0801ce;
        public static int src_img_devices_razor4kexample_transparent = 0x7f0801cf;
        public static int src_img_devices_razorexample = 0x7f0801d0;
        public static int src_img_devices_razorgeoballistics = 0x7f0801d1;
        public static int src_img_devices_relaydevicesexample = 0x7f0801d2;
        public static int src_img_devices_relaydevicesexample_transparent = 0x7f0801d3;
        public static int src_img_devices_remoteexampleimage = 0x7f0801d4;
        public static int src_img_devices_talonexampleimage = 0x7f0801d5;
        public static int src_img_devices_vortex = 0x7f0801d6;
        public static int src_img_devices_vortexexampleimage = 0x7f0801d7;
        public static int src_img_devices_vortexopticslogo = 0x7f0801d8;
        public static int src_img_devices_weathermeter = 0x7f0801d9;
        public static int src_img_devices_weathermeterexample = 0x7f0801da;
        public static int src_img_direction_button = 0x7f0801db;
        public static int src_img_direction_button_dark_shadow = 0x7f0801dc;
        public static int src_img_direction_button_outline = 0x7f0801dd;
        public static int src_img_dot_black = 0x7f0801de;
        public static int src_img_dot_red = 0x7f0801df;
        public static int src_img_dot_yellow = 0x7f0801e0;
        public static int src_img_download = 0x7f0801e1;
        public static int src_img_dropdownarrow = 0x7f0801e2;
        public static int src_img_edit = 0x7f0801e3;
        public static int src_img_edit_button = 0x7f0801e4;
        public static int src_img_edit_outline = 0x7f0801e5;
        public static int src_img_ellipsis = 0x7f0801e6;
        public static int src_img_email = 0x7f0801e7;
        public static int src_img_email_outline_icon = 0x7f0801e8;
        public static int src_img_emptyrectangle = 0x7f0801e9;
        public static int src_img_facebook = 0x7f0801ea;
        public static int src_img_footer_armory = 0x7f0801eb;
        public static int src_img_footer_devices = 0x7f0801ec;
        public static int src_img_footer_edit_icon = 0x7f0801ed;
        public static int src_img_footer_footer_info = 0x7f0801ee;
        public static int src_img_footer_help_icon = 0x7f0801ef;
        public static int src_img_footer_home = 0x7f0801f0;
        public static int src_img_footer_home_dark = 0x7f0801f1;
        public static int src_img_footer_rangecards = 0x7f0801f2;
        public static int src_img_footer_reticle = 0x7f0801f3;
        public static int src_img_footer_tools_icon = 0x7f0801f4;
        public static int src_img_footer_weather = 0x7f0801f5;
        public static int src_img_geo_eagle = 0x7f0801f6;
        public static int src_img_gifs_acecalstep1 = 0x7f0801f7;
        public static int src_img_gifs_acecalstep2 = 0x7f0801f8;
        public static int src_img_gifs_acecalstep3 = 0x7f0801f9;
        public static int src_img_gifs_talon_cal = 0x7f0801fa;
        public static int src_img_greyclose = 0x7f0801fb;
        public static int src_img_hamburger = 0x7f0801fc;
        public static int src_img_header_account = 0x7f0801fd;
        public static int src_img_header_back = 0x7f0801fe;
        public static int src_img_header_bluetooth = 0x7f0801ff;
        public static int src_img_header_kestrel = 0x7f080200;
        public static int src_img_header_pro_star = 0x7f080201;
        public static int src_img_header_settings = 0x7f080202;
        public static int src_img_header_share = 0x7f080203;
        public static int src_img_header_sort = 0x7f080204;
        public static int src_img_header_vortex = 0x7f080205;
        public static int src_img_header_weatherflow = 0x7f080206;
        public static int src_img_hud_arrow_left_outline = 0x7f080207;
        public static int src_img_hud_arrow_right_outline = 0x7f080208;
        public static int src_img_info_atmosphericswitch = 0x7f080209;
        public static int src_img_info_bdcinfo = 0x7f08020a;
        public static int src_img_info_bdcrangeinfo = 0x7f08020b;
        public static int src_img_info_bulletbuttoninfo = 0x7f08020c;
        public static int src_img_info_button = 0x7f08020d;
        public static int src_img_info_chartinfo = 0x7f08020e;
        public static int src_img_info_chevrondescription = 0x7f08020f;
        public static int src_img_info_circle = 0x7f080210;
        public static int src_img_info_compinfo = 0x7f080211;
        public static int src_img_info_devicebuttoninfo = 0x7f080212;
        public static int src_img_info_hudinfo = 0x7f080213;
        public static int src_img_info_impactdragexample = 0x7f080214;
        public static int src_img_info_impactsourcebuttonexample = 0x7f080215;
        public static int src_img_info_impactswitchsourceexample = 0x7f080216;
        public static int src_img_info_mapinfo = 0x7f080217;
        public static int src_img_info_maxvitalrangedescription = 0x7f080218;
        public static int src_img_info_mvcorrectiondescription = 0x7f080219;
        public static int src_img_info_offsetview = 0x7f08021a;
        public static int src_img_info_opticbuttoninfo = 0x7f08021b;
        public static int src_img_info_preferencesinfo = 0x7f08021c;
        public static int src_img_info_solutionunitsswitch = 0x7f08021d;
        public static int src_img_info_targetinfo = 0x7f08021e;
        public static int src_img_instagram = 0x7f08021f;
        public static int src_img_kestrel = 0x7f080220;
        public static int src_img_learnmore = 0x7f080221;
        public static int src_img_location_button = 0x7f080222;
        public static int src_img_location_button_outline = 0x7f080223;
        public static int src_img_logo = 0x7f080224;
        public static int src_img_lookup_outline = 0x7f080225;
        public static int src_img_manual = 0x7f080226;
        public static int src_img_manual_button = 0x7f080227;
        public static int src_img_map = 0x7f080228;
        public static int src_img_mapbutton = 0x7f080229;
        public static int src_img_mapcrosshair = 0x7f08022a;
        public static int src_img_minus = 0x7f08022b;
        public static int src_img_move_down_arrow = 0x7f08022c;
        public static int src_img_move_up_arrow = 0x7f08022d;
        public static int src_img_nav = 0x7f08022e;
        public static int src_img_overlayhelp = 0x7f08022f;
        public static int src_img_pause = 0x7f080230;
        public static int src_img_phone_outline_icon = 0x7f080231;
        public static int src_img_pin_shooter = 0x7f080232;
        public static int src_img_pin_target = 0x7f080233;
        public static int src_img_play = 0x7f080234;
        public static int src_img_plus = 0x7f080235;
        public static int src_img_rotateicon = 0x7f080236;
        public static int src_img_save_button = 0x7f080237;
        public static int src_img_save_icon_only = 0x7f080238;
        public static int src_img_save_outline = 0x7f080239;
        public static int src_img_search_button = 0x7f08023a;
        public static int src_img_search_icon_only = 0x7f08023b;
        public static int src_img_share_button = 0x7f08023c;
        public static int src_img_share_outline = 0x7f08023d;
        public static int src_img_shooter_pos = 0x7f08023e;
        public static int src_img_sightheight_alignscopetube = 0x7f08023f;
        public static int src_img_sightheight_placepointone = 0x7f080240;
        public static int src_img_sightheight_placepointtwo = 0x7f080241;
        public static int src_img_sightheight_takepicture = 0x7f080242;
        public static int src_img_signal_high = 0x7f080243;
        public static int src_img_signal_low = 0x7f080244;
        public static int src_img_signal_med = 0x7f080245;
        public static int src_img_sort = 0x7f080246;
        public static int src_img_star = 0x7f080247;
        public static int src_img_styled_arrow_left = 0x7f080248;
        public static int src_img_styled_arrow_left_orange = 0x7f080249;
        public static int src_img_styled_arrow_right = 0x7f08024a;
        public static int src_img_styled_arrow_right_orange = 0x7f08024b;
        public static int src_img_sync_fail_icon = 0x7f08024c;
        public static int src_img_target_pos = 0x7f08024d;
        public static int src_img_visibility = 0x7f08024e;
        public static int src_img_visibility_off = 0x7f08024f;
        public static int src_img_vortex_ballisticssourcedisabled = 0x7f080250;
        public static int src_img_vortex_ballisticssourceenabled = 0x7f080251;
        public static int src_img_vortex_ballisticssourcesmalldisabled = 0x7f080252;
        public static int src_img_vortex_ballisticssourcesmallenabled = 0x7f080253;
        public static int src_img_vortex_ballisticssourcesmallhollow = 0x7f080254;
        public static int src_img_vortex_impactcalibration_figure8four = 0x7f080255;
        public static int src_img_vortex_impactcalibration_figure8one = 0x7f080256;
        public static int src_img_vortex_impactcalibration_figure8three = 0x7f080257;
        public static int src_img_vortex_impactcalibration_figure8two = 0x7f080258;
        public static int src_img_vortex_impactcalibration_impactcalibration21 = 0x7f080259;
        public static int src_img_vortex_impactcalibration_impactcalibration22 = 0x7f08025a;
        public static int src_img_vortex_impactcalibration_impactcalibration23 = 0x7f08025b;
        public static int src_img_vortex_impactcalibration_impactcalibration24 = 0x7f08025c;
        public static int src_img_vortex_impactcalibration_impactcalibration25 = 0x7f08025d;
        public static int src_img_vortex_impactcalibration_impactcalibration31 = 0x7f08025e;
        public static int src_img_vortex_impactcalibration_impactcalibration32 = 0x7f08025f;
        public static int src_img_vortex_impactcalibration_impactcalibration33 = 0x7f080260;
        public static int src_img_vortex_impactcalibration_impactcalibration34 = 0x7f080261;
        public static int src_img_vortex_impactcalibration_impactcalibration35 = 0x7f080262;
        public static int src_img_vortex_impactcalibration_impactcalibration43 = 0x7f080263;
        public static int src_img_vortex_impactcalibration_impactcalibration44 = 0x7f080264;
        public static int src_img_vortex_impactcalibration_impactcalibration45 = 0x7f080265;
        public static int src_img_vortex_impactcalibration_impactcalibration46 = 0x7f080266;
        public static int src_img_vortex_impactcalibration_impactcalibration47 = 0x7f080267;
        public static int src_img_vortex_impactcalibration_impactcalibration53 = 0x7f080268;
        public static int src_img_vortex_impactcalibration_impactcalibration54 = 0x7f080269;
        public static int src_img_vortex_impactcalibration_impactcalibration55 = 0x7f08026a;
        public static int src_img_vortex_impactcalibration_impactcalibration56 = 0x7f08026b;
        public static int src_img_vortex_impactcalibration_impactcalibration57 = 0x7f08026c;
        public static int src_img_vortex_relay_icon = 0x7f08026d;
        public static int src_img_vortex_vortexrelaylogogreen = 0x7f08026e;
        public static int src_img_vortex_weathersourcedisabled = 0x7f08026f;
        public static int src_img_vortex_weathersourceenabled = 0x7f080270;
        public static int src_img_vortex_weathersourcesmalldisabled = 0x7f080271;
        public static int src_img_vortex_weathersourcesmallenabled = 0x7f080272;
        public static int src_img_vortex_weathersourcesmallhollow = 0x7f080273;
        public static int src_img_vortex_windsourcedisabled = 0x7f080274;
        public static int src_img_vortex_windsourceenabled = 0x7f080275;
        public static int src_img_vortex_windsourcesmalldisabled = 0x7f080276;
        public static int src_img_vortex_windsourcesmallenabled = 0x7f080277;
        public static int src_img_vortex_windsourcesmallhollow = 0x7f080278;
        public static int src_img_warning_icon = 0x7f080279;
        public static int src_img_wf = 0x7f08027a;
        public static int src_img_wifi = 0x7f08027b;
        public static int src_img_youtube = 0x7f08027c;

        private drawable() {}
    }
    /**
     * Wrapper class for R.integer
     */
    public static final class integer {

        public static int react_native_dev_server_port = 0x7f0b0045;

        private integer() {}
    }
    /**
     * Wrapper class for R.layout
     */
    public static final class layout {

        public static int launch_screen = 0x7f0d003f;

        private layout() {}
    }
    /**
     * Wrapper class for R.mipmap
     */
    public static final class mipmap {

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }
    /**
     * Wrapper class for R.raw
     */
    public static final class raw {

        public static int src_videos_razorcalibration_1 = 0x7f110003;
        public static int src_videos_razorcalibration_2 = 0x7f110004;
        public static int src_videos_razorcalibration_3 = 0x7f110005;

        private raw() {}
    }
    /**
     * Wrapper class for R.string
     */
    public static final class string {

        public static int app_name = 0x7f12001d;
        public static int gcm_defaultSenderId = 0x7f1200af;
        public static int google_api_key = 0x7f1200b0;
        public static int google_app_id = 0x7f1200b1;
        public static int google_crash_reporting_api_key = 0x7f1200b2;
        public static int google_storage_bucket = 0x7f1200b3;
        public static int import_rangecard = 0x7f1200b9;
        public static int import_rifle = 0x7f1200ba;
        public static int project_id = 0x7f120133;

        private string() {}
    }
    /**
     * Wrapper class for R.style
     */
    public static final class style {

        public static int AppTheme = 0x7f13000d;
        public static int SplashTheme = 0x7f1301c1;

        private style() {}
    }
    /**
     * Wrapper class for R.xml
     */
    public static final class xml {

        public static int filepaths = 0x7f150001;

        private xml() {}
    }
    private R() {}

}
