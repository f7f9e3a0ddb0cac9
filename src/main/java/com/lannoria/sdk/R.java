package com.lannoria.sdk;

public final class R {

    public static final class color {
        public static final int black = 2130968577;
        public static final int darkgrey = 2130968579;
        public static final int green = 2130968580;
        public static final int lightgrey = 2130968578;
        public static final int white = 2130968576;
    }

    public static final class dimen {
        public static final int BasicTextSize = 2131034115;
        public static final int ConversationItemHeight = 2131034118;
        public static final int LargeAvatarSize = 2131034119;
        public static final int LargeTextSize = 2131034116;
        public static final int SmallTextSize = 2131034114;
        public static final int TitleTextSize = 2131034117;
        public static final int activity_horizontal_margin = 2131034112;
        public static final int activity_vertical_margin = 2131034113;
        public static final int avatar_frame_size = 2131034123;
        public static final int avatar_frame_width_size = 2131034124;
        public static final int avatar_image_size = 2131034120;
        public static final int avatar_overlay_size = 2131034121;
        public static final int avatar_overlay_width_size = 2131034122;
        public static final int register_edit_margin = 2131034125;
        public static final int shadow_width = 2131034127;
        public static final int side_width = 2131034126;
    }

    public static final class drawable {
        public static final int bg_dlg_push = 2130837505;
        public static final int bg_main = 2130837506;
        public static final int bg_pop = 2130837507;
        public static final int bg_trans = 2130837508;
        public static final int bg_white = 2130837509;
        public static final int btn_delete = 2130837510;
        public static final int btn_delete_normal = 2130837511;
        public static final int btn_delete_pressed = 2130837512;
        public static final int btn_dropdown = 2130837513;
        public static final int btn_dropdown_normal = 2130837514;
        public static final int btn_dropdown_pressed = 2130837515;
        public static final int btn_edit_tiny = 2130837516;
        public static final int btn_edit_tiny_normal = 2130837517;
        public static final int btn_edit_tiny_pressed = 2130837518;
        public static final int btn_finish_game_normal = 2130837519;
        public static final int btn_finish_game_pressed = 2130837520;
        public static final int btn_finish_game_style = 2130837521;
        public static final int btn_game_style = 2130837522;
        public static final int btn_green = 2130837523;
        public static final int btn_green_normal = 2130837524;
        public static final int btn_green_pressed = 2130837525;
        public static final int btn_red = 2130837526;
        public static final int btn_red_normal = 2130837527;
        public static final int btn_red_pressed = 2130837528;
        public static final int btn_title_finish = 2130837529;
        public static final int btn_title_finish_normal = 2130837530;
        public static final int btn_title_finish_pressed = 2130837531;
        public static final int del = 2130837532;
        public static final int dropdown_btn_normal = 2130837533;
        public static final int edit_focused = 2130837534;
        public static final int edit_normal = 2130837535;
        public static final int et_sdk = 2130837536;
        public static final int history_drop_down = 2130837537;
        public static final int icon = 2130837538;
        public static final int iv_game_title = 2130837539;
        public static final int list_selector = 2130837540;
        public static final int logo = 2130837541;
        public static final int mm_listitem_normal = 2130837542;
        public static final int mm_listitem_pressed = 2130837543;
        public static final int poster = 2130837544;
        public static final int select_o = 2130837545;
        public static final int shadow = 2130837546;
        public static final int shadow_right = 2130837547;
        public static final int sms_btn_negative = 2130837548;
        public static final int sms_btn_negative_selected = 2130837549;
        public static final int sms_btn_negative_selector = 2130837550;
        public static final int sms_btn_positive = 2130837551;
        public static final int sms_btn_positive_selected = 2130837552;
        public static final int sms_btn_positive_selector = 2130837553;
    }

    public static final class id {
        public static final int action_settings = 2131099708;
        public static final int btn_cancel = 2131099680;
        public static final int btn_clear = 2131099657;
        public static final int btn_content_1st = 2131099676;
        public static final int btn_content_2nd = 2131099677;
        public static final int btn_dropdown = 2131099658;
        public static final int btn_edit_password = 2131099663;
        public static final int btn_finish = 2131099683;
        public static final int btn_login = 2131099666;
        public static final int btn_ok = 2131099681;
        public static final int btn_ok_single = 2131099678;
        public static final int btn_okay = 2131099688;
        public static final int btn_register = 2131099665;
        public static final int btn_submit = 2131099669;
        public static final int button1 = 2131099706;
        public static final int button2 = 2131099707;
        public static final int center = 2131099653;
        public static final int content = 2131099682;
        public static final int content_mid = 2131099685;
        public static final int dialog_bottom_1st = 2131099670;
        public static final int dialog_bottom_2nd = 2131099679;
        public static final int et_1st = 2131099673;
        public static final int et_1st_tip = 2131099674;
        public static final int et_2nd = 2131099675;
        public static final int et_login_account = 2131099656;
        public static final int et_login_password = 2131099662;
        public static final int et_register_account = 2131099667;
        public static final int et_register_password = 2131099668;
        public static final int fragment_left = 2131099648;
        public static final int fragment_right = 2131099649;
        public static final int iv_delete = 2131099693;
        public static final int iv_icon = 2131099686;
        public static final int iv_poster = 2131099690;
        public static final int iv_selected = 2131099691;
        public static final int lv_popup = 2131099694;
        public static final int rel_account = 2131099655;
        public static final int rel_cancel = 2131099687;
        public static final int rel_main = 2131099652;
        public static final int rel_password = 2131099661;
        public static final int right = 2131099654;
        public static final int textView1 = 2131099705;
        public static final int tv_account = 2131099692;
        public static final int tv_bind_mobile = 2131099664;
        public static final int tv_content = 2131099671;
        public static final int tv_content_tips = 2131099672;
        public static final int tv_edit_account = 2131099659;
        public static final int tv_forget_password = 2131099660;
        public static final int tv_tips = 2131099689;
        public static final int tv_title = 2131099684;
        public static final int ui_left = 2131099650;
        public static final int ui_right = 2131099651;
        public static final int ys_btn_negative = 2131099699;
        public static final int ys_btn_positive = 2131099701;
        public static final int ys_layout_root = 2131099695;
        public static final int ys_pb_show = 2131099703;
        public static final int ys_tv_bottom = 2131099702;
        public static final int ys_tv_subtop = 2131099698;
        public static final int ys_tv_timer = 2131099704;
        public static final int ys_tv_title = 2131099696;
        public static final int ys_tv_top = 2131099697;
        public static final int ys_v_tmp = 2131099700;
    }

    public static final class layout {
        public static final int activity_login = 2130903040;
        public static final int activity_register = 2130903041;
        public static final int dialog_365style = 2130903042;
        public static final int dialog_game = 2130903043;
        public static final int dialog_game_exit = 2130903044;
        public static final int fragment_left = 2130903045;
        public static final int fragment_right = 2130903046;
        public static final int layout_title = 2130903047;
        public static final int popup_list_item = 2130903048;
        public static final int popup_window = 2130903049;
        public static final int sms_sms_dialog = 2130903050;
        public static final int sms_sms_progress = 2130903051;
        public static final int ui_left = 2130903052;
        public static final int ui_right = 2130903053;
    }

    public static final class menu {
        public static final int main = 2131296256;
    }

    public static final class string {
        public static final int account = 2131165202;
        public static final int account_edit = 2131165204;
        public static final int account_edit_hint = 2131165206;
        public static final int account_edit_tips = 2131165205;
        public static final int account_tip = 2131165203;
        public static final int action_settings = 2131165185;
        public static final int app_name = 2131165184;
        public static final int avatar = 2131165193;
        public static final int avatar_selection_title = 2131165194;
        public static final int avatars_selection = 2131165195;
        public static final int bind = 2131165201;
        public static final int bind_success_title = 2131165220;
        public static final int cancel = 2131165196;
        public static final int clear = 2131165200;
        public static final int connection_error = 2131165232;
        public static final int exit = 2131165198;
        public static final int hello_world = 2131165186;
        public static final int login = 2131165187;
        public static final int login_account_hint = 2131165190;
        public static final int login_info_error = 2131165227;
        public static final int login_password_hint = 2131165191;
        public static final int mobile_bind = 2131165219;
        public static final int mobile_bind_send_tips = 2131165223;
        public static final int mobile_bind_success = 2131165225;
        public static final int mobile_bind_tips = 2131165222;
        public static final int mobile_bind_tips_2nd = 2131165224;
        public static final int mobile_edit_hint = 2131165221;
        public static final int ok = 2131165197;
        public static final int password = 2131165207;
        public static final int password_edit = 2131165208;
        public static final int password_edit_hint = 2131165209;
        public static final int password_edit_success = 2131165217;
        public static final int password_forget = 2131165210;
        public static final int password_forget_tips = 2131165211;
        public static final int password_reset = 2131165212;
        public static final int password_reset_loading = 2131165215;
        public static final int password_reset_success = 2131165216;
        public static final int password_reset_tip = 2131165214;
        public static final int password_reset_unavailable = 2131165213;
        public static final int password_tip = 2131165218;
        public static final int pay_info_error = 2131165228;
        public static final int pay_order_error = 2131165229;
        public static final int purchase_connection_tip = 2131165230;
        public static final int purchase_failed_tip = 2131165226;
        public static final int register = 2131165188;
        public static final int submit = 2131165199;
        public static final int tips = 2131165189;
        public static final int todo = 2131165192;
        public static final int update_without_sdcard_tip = 2131165231;
        public static final int xml_error = 2131165233;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int BaseText = 2131230727;
        public static final int BasicEditText = 2131230722;
        public static final int Button = 2131230726;
        public static final int PassEditText = 2131230724;
        public static final int PopupWindowControl = 2131230730;
        public static final int SMSDialogStyle = 2131230731;
        public static final int ShadowText = 2131230728;
        public static final int ShadowTitleText = 2131230729;
        public static final int WidthEditText = 2131230723;
        public static final int WrapLayout = 2131230725;
    }
}
