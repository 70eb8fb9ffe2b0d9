package com.ellebex.paulinasource;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int nav_host_fragment = 2131231011;
        public static int navigation_splash = 2131231026;
        public static int navigation_login = 2131231023;
        public static int navigation_dashboard = 2131231021;
        public static int navigation_config = 2131231020;
        public static int navigation_scan_qr = 2131231025;
        public static int navigation_project_selection = 2131231024;
        public static int nav_view = 2131231013;
        public static int etEmail = 2131230889;
        public static int etPassword = 2131230890;
        public static int btnLogin = 2131230814;
        public static int progressBarLogin = 2131231068;
        public static int tvGreeting = 2131231194;
        public static int tvDeviceId = 2131231192;
        public static int tvAppVersion = 2131231190;
        public static int scanner_view = 2131231088;
        public static int btnScanQr = 2131230817;
        public static int btnPermissions = 2131230816;
        public static int cbProject = 2131230822;
        public static int tvProjectName = 2131231197;
        public static int tvProjectId = 2131231196;
        public static int btnUpdateApp = 2131230819;
        public static int btnLogout = 2131230815;
        public static int tvStatusBadge = 2131231199;
        public static int pbSyncing = 2131231061;
        public static int tvSentCount = 2131231198;
        public static int tvFailedCount = 2131231193;
        public static int tvLogs = 2131231195;
        public static int btnSyncContacts = 2131230818;
        public static int tvCurrentProject = 2131231191;
        public static int btnChangeProject = 2131230812;
        public static int projectsContainer = 2131231071;
        public static int etPasteProjectId = 2131230891;
        public static int btnAddPastedProject = 2131230811;
        public static int btnContinue = 2131230813;

        public static int nav_graph = 2131231010;
    }

    public static final class navigation {
        private navigation() {}
        public static int nav_graph = 2131689472;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int fragment_splash = 2131427378;
        public static int fragment_login = 2131427375;
        public static int fragment_config = 2131427373;
        public static int fragment_scan_qr = 2131427377;
        public static int fragment_project_selection = 2131427376;
        public static int item_project_checkbox = 2131427381;
        public static int fragment_dashboard = 2131427374;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int status_connected = 2131820715;
        public static int status_disconnected = 2131820716;
        public static int service_running = 2131820711;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_nav_menu = 2131558400;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
    }

    public static final class color {
        private color() {}
        public static int text_secondary = 2131034891;
        public static int white = 2131034895;
        public static int transparent = 2131034894;
        public static int primary_green = 2131034867;
        public static int error_red = 2131034207;
        public static int accent_orange = 2131034140;

        public static int primary_green_variant = 2131034868;
        public static int black = 2131034148;
        public static int primary_pink = 2131034871;
        public static int surface_dark = 2131034882;
        public static int surface_dark_variant = 2131034883;
        public static int bg_dark = 2131034147;
        public static int text_primary = 2131034890;
        public static int accent_blue = 2131034137;
    }

    public static final class style {
        private style() {}
        public static int Theme_SMS = 2131886706;
        public static int CardViewStyle = 2131886370;
    }
}
