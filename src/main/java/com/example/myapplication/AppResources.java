/*
 * Holds the integer resource ids the app passes to Android lookups such as setContentView,
 * findViewById, setText and colour resolution, grouped into nested holder classes by resource
 * type. Each holder has a private constructor, so none is ever instantiated and each serves only
 * as a namespace of static fields. The values must equal the ids the packaged resources carry: a
 * wrong number shows up only at run time, as a null view, a failed cast or a missing-resource
 * error.
 */
package com.example.myapplication;

/**
 * Resource ids of the app, grouped by resource type.
 */
public final class AppResources {
    /**
     * Private, so the outer class is never instantiated either.
     */
    private AppResources() {}

    /**
     * View ids read in MainActivity.onCreate. The fields they are assigned to fix the expected
     * types: serverButton must be a MaterialButton and cloudStatusText a TextView, or the
     * assignment throws ClassCastException.
     */
    public static final class id {
        private id() {}

        public static int serverTextView = 2131231119;
        public static int ipAddTextView = 2131230952;
        public static int ipAdd = 2131230951;
        public static int logTextView = 2131230968;
        public static int statusIndicator = 2131231153;
        public static int serverButton = 2131231118;
        public static int versionText = 2131231213;
        public static int clearLogBtn = 2131230835;
        public static int ipCopyArea = 2131230953;
        public static int cloudStatusText = 2131230843;
        public static int cloudDetailText = 2131230842;
        public static int cloudButton = 2131230841;
    }

    /**
     * activity_main is the layout MainActivity sets, and every view id above must exist inside it
     * for findViewById to return a view.
     */
    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    /**
     * Text ids used with setText, getString and dialog text. appendLog compares log_empty against
     * the whole log text, and real entries always begin with a bracketed time stamp, so the
     * placeholder must not read like one.
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131689501;
        public static int app_subtitle = 2131689502;
        public static int label_server_status = 2131689549;
        public static int label_ip_address = 2131689546;
        public static int label_activity_log = 2131689544;
        public static int start_server = 2131689674;
        public static int stop_server = 2131689676;
        public static int btn_clear = 2131689514;
        public static int label_port = 2131689548;
        public static int port_value = 2131689663;
        public static int tap_to_copy = 2131689677;
        public static int server_running = 2131689669;
        public static int server_down = 2131689668;
        public static int label_network_info = 2131689547;
        public static int connect_wifi = 2131689534;
        public static int no_wifi_ip = 2131689651;
        public static int ip_copied = 2131689542;
        public static int log_empty = 2131689550;
        public static int notification_title = 2131689656;
        public static int notification_running = 2131689653;
        public static int notification_running_at = 2131689654;
        public static int notification_starting = 2131689655;
        public static int notification_failed = 2131689652;
        public static int perm_required = 2131689662;
        public static int battery_title = 2131689507;
        public static int battery_text = 2131689506;
        public static int battery_allow = 2131689504;
        public static int battery_later = 2131689505;
        public static int sms_perm_title = 2131689673;
        public static int sms_perm_text = 2131689672;
        public static int action_settings = 2131689499;
        public static int label_cloud = 2131689545;
        public static int cloud_off = 2131689531;
        public static int cloud_off_detail = 2131689532;
        public static int cloud_connect = 2131689527;
        public static int cloud_disconnect = 2131689530;
        public static int cloud_dialog_title = 2131689529;
        public static int cloud_dialog_text = 2131689528;
        public static int cloud_server_hint = 2131689533;
        public static int cloud_code_hint = 2131689526;
    }

    /**
     * Colour ids resolved before use as text colours and tints; status_running, primary,
     * text_primary and status_down give showServerState its running and stopped looks.
     */
    public static final class color {
        private color() {}

        public static int primary = 2131034868;
        public static int primary_dark = 2131034869;
        public static int primary_light = 2131034872;
        public static int accent_orange = 2131034139;
        public static int status_running = 2131034886;
        public static int status_down = 2131034885;
        public static int background = 2131034142;
        public static int surface = 2131034887;
        public static int divider = 2131034204;
        public static int text_primary = 2131034894;
        public static int text_secondary = 2131034895;
        public static int log_bg = 2131034211;
        public static int white = 2131034898;
        public static int black = 2131034147;
    }

    public static final class drawable {
        private drawable() {}

        public static int header_bg = 2131165319;
        public static int status_indicator = 2131165414;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_notification = 2131165339;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558402;
        public static int ic_launcher_foreground = 2131558401;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131886081;
        public static int backup_rules = 2131886080;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_MyServer = 2131755128;
        public static int Theme_MyServer = 2131755637;
    }
}
