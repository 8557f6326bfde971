package ke.co.lumentech.workfolio;

/**
 * Reference to every generated resource id, grouped by type.
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main    = 0x7f0b001d;
        public static int activity_connect = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int toolbar            = 0x7f0801e2;
        public static int action_home        = 0x7f08003e;
        public static int action_reload      = 0x7f080045;
        public static int action_switch_server = 0x7f080046;
        public static int action_about       = 0x7f080033;
        public static int action_toggle_source = 0x7f080048;
        public static int webView            = 0x7f080200;
        public static int progress          = 0x7f08016e;
        public static int offlineView        = 0x7f08014a;
        public static int offlineBody        = 0x7f080149;
        public static int retryButton        = 0x7f080175;
        public static int usePortalButton    = 0x7f0801f6;
        public static int switchServerButton = 0x7f0801be;
        public static int swipeRefresh       = 0x7f0801bd;

        public static int addressInput       = 0x7f08004c;
        public static int findButton         = 0x7f0800c4;
        public static int scanButton         = 0x7f080181;
        public static int connectButton      = 0x7f080082;
        public static int onlineButton       = 0x7f08014d;
        public static int cancelButton       = 0x7f08006b;
        public static int status             = 0x7f0801b7;
        public static int serverList         = 0x7f080195;
        private id() {}
    }

    public static final class drawable {
        public static int workfolio_logo = 0x7f0700e5;
        public static int connect_hero   = 0x7f070081;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name           = 0x7f110020;
        public static int about              = 0x7f11001b;
        public static int about_body         = 0x7f11001c;
        public static int offline_title      = 0x7f1100bc;
        public static int offline_body       = 0x7f1100ba;
        public static int offline_body_portal = 0x7f1100bb;
        public static int retry              = 0x7f1100c9;
        public static int switch_server      = 0x7f1100d6;
        public static int use_portal         = 0x7f1100da;
        public static int reload             = 0x7f1100c8;
        public static int go_home            = 0x7f110044;
        public static int switched_to_portal = 0x7f1100d7;
        public static int switched_to_school = 0x7f1100d8;
        public static int unreachable        = 0x7f1100d9;
        public static int use_school_server  = 0x7f1100db;

        public static int connect            = 0x7f110036;
        public static int connect_blurb      = 0x7f110037;
        public static int connect_online     = 0x7f110038;
        public static int address_hint       = 0x7f11001d;
        public static int address_label      = 0x7f11001e;
        public static int checking           = 0x7f110033;
        public static int enter_address_first = 0x7f11003d;
        public static int scan_qr            = 0x7f1100cd;
        public static int scan_needs_camera  = 0x7f1100ca;
        public static int scan_not_address   = 0x7f1100cb;
        public static int scan_prompt        = 0x7f1100cc;
        public static int scan_unreachable_has_portal = 0x7f1100ce;
        public static int online_pick        = 0x7f1100c2;
        public static int online_looking     = 0x7f1100bf;
        public static int online_none        = 0x7f1100c1;
        public static int online_no_internet = 0x7f1100c0;
        public static int online_cancel      = 0x7f1100be;
        public static int on_portal          = 0x7f1100bd;
        public static int not_workfolio      = 0x7f1100b9;
        public static int not_on_wifi        = 0x7f1100b8;
        public static int keep_current_server = 0x7f110048;
        public static int choose_file        = 0x7f110034;
        public static int find_servers       = 0x7f110043;
        public static int no_servers_found   = 0x7f1100b7;
        public static int looking_for_servers = 0x7f110052;
        public static int downloading        = 0x7f11003c;
        public static int download_started   = 0x7f11003b;
        public static int download_failed    = 0x7f11003a;
        private string() {}
    }

    public static final class menu {
        public static int main_menu = 0x7f0d0000;
        private menu() {}
    }

    public static final class color {
        public static int ink     = 0x7f050062;
        public static int rule    = 0x7f0502fe;
        public static int card    = 0x7f05002d;
        public static int muted   = 0x7f0502f1;
        public static int accent  = 0x7f050019;
        public static int navy    = 0x7f0502f2;
        public static int bg      = 0x7f050022;
        private color() {}
    }

    public static final class style {
        public static int WorkfolioPopupMenu = 0x7f12046a;
        public static int WorkfolioPopupItem = 0x7f120469;
        public static int ServerBarSubtitle  = 0x7f120155;
        public static int ServerBarTitle     = 0x7f120156;
        public static int Theme_Workfolio    = 0x7f120276;
        private style() {}
    }


    public static final class xml {
        public static int network_security_config = 0x7f140001;
        public static int file_paths              = 0x7f140000;
        private xml() {}
    }

    public static final class plurals {
        public static int servers_found = 0x7f0f0001;
        private plurals() {}
    }
}
