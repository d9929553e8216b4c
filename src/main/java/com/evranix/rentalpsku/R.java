package com.evranix.rentalpsku;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 0x7f05001d;
        public static int background_gradient_end = 0x7f050020;
        public static int background_gradient_start = 0x7f050021;
        public static int default_background = 0x7f05002e;
        public static int fastlane_background = 0x7f050035;
        public static int search_opaque = 0x7f050088;
        public static int selected_background = 0x7f05008d;
        public static int white = 0x7f050096;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_banner = 0x7f070056;
        public static int app_icon_your_company = 0x7f070057;
        public static int btn_danger = 0x7f07005c;
        public static int btn_gold = 0x7f07005d;
        public static int btn_ok = 0x7f07005e;
        public static int btn_outline = 0x7f07005f;
        public static int btn_warn = 0x7f070064;
        public static int card_background = 0x7f070065;
        public static int dash_bg = 0x7f070066;
        public static int dash_card = 0x7f070067;
        public static int dash_card_hero = 0x7f070068;
        public static int dash_chip = 0x7f070069;
        public static int dash_dot = 0x7f07006a;
        public static int default_background = 0x7f07006b;
        public static int edit_text_background = 0x7f07006c;
        public static int gaming_bg_tv = 0x7f07006d;
        public static int header_gradient = 0x7f07006e;
        public static int hotel_bg = 0x7f07006f;
        public static int hotel_glow = 0x7f070070;
        public static int hotel_gold_line = 0x7f070071;
        public static int ic_lock_gamepad = 0x7f070078;
        public static int ic_lock_mic = 0x7f070079;
        public static int ic_lock_tv = 0x7f07007a;
        public static int ic_notification = 0x7f07007b;
        public static int movie = 0x7f0700ae;
        public static int neon_badge_bg = 0x7f0700af;
        public static int neon_border_box = 0x7f0700b0;
        public static int neon_button_bg = 0x7f0700b1;
        public static int neon_timer_hud_alert_bg = 0x7f0700b2;
        public static int neon_timer_hud_bg = 0x7f0700b3;
        public static int text_background = 0x7f0700c1;

        private drawable() {
        }
    }

    public static final class id {
        public static int activateButton = 0x7f09004b;
        public static int appName = 0x7f090058;
        public static int cardContainer = 0x7f090081;
        public static int closeButton = 0x7f09008f;
        public static int closeSplashButton = 0x7f090090;
        public static int commandsScroll = 0x7f090094;
        public static int copyrightText = 0x7f0900a3;
        public static int details_fragment = 0x7f0900b2;
        public static int displayImage = 0x7f0900c4;
        public static int displayText = 0x7f0900c5;
        public static int dividerLine = 0x7f0900c6;
        public static int durationBadge = 0x7f0900d0;
        public static int errorMessage = 0x7f0900d9;
        public static int exitButton = 0x7f0900db;
        public static int headerBadge = 0x7f090109;
        public static int hotelCard = 0x7f09010f;
        public static int hotelFooter = 0x7f090110;
        public static int hotelGlow = 0x7f090111;
        public static int hotelGreeting = 0x7f090112;
        public static int hotelHeader = 0x7f090113;
        public static int hotelLineBottom = 0x7f090114;
        public static int hotelLineTop = 0x7f090115;
        public static int hotelMessage = 0x7f090116;
        public static int hotelName = 0x7f090117;
        public static int hotelSparkles = 0x7f090118;
        public static int hotelSubtitle = 0x7f090119;
        public static int ipAddressText = 0x7f09012a;
        public static int licenseCodeInput = 0x7f090153;
        public static int licenseCodeText = 0x7f090154;
        public static int licenseText = 0x7f090155;
        public static int licenseTitle = 0x7f090156;
        public static int lockBadge = 0x7f09015c;
        public static int lockBars = 0x7f09015d;
        public static int lockBill = 0x7f09015e;
        public static int lockBillTitle = 0x7f09015f;
        public static int lockBrand = 0x7f090160;
        public static int lockClock = 0x7f090161;
        public static int lockContent = 0x7f090162;
        public static int lockCustomer = 0x7f090163;
        public static int lockDivider = 0x7f090164;
        public static int lockFit = 0x7f090165;
        public static int lockFooter = 0x7f090166;
        public static int lockGlowA = 0x7f090167;
        public static int lockGlowB = 0x7f090168;
        public static int lockIcon = 0x7f090169;
        public static int lockIconText = 0x7f09016a;
        public static int lockInfo = 0x7f09016b;
        public static int lockLabel = 0x7f09016c;
        public static int lockLogo = 0x7f09016d;
        public static int lockMessage = 0x7f09016e;
        public static int lockNote = 0x7f09016f;
        public static int lockRoot = 0x7f090170;
        public static int lockRows = 0x7f090171;
        public static int lockShopName = 0x7f090172;
        public static int lockSweep = 0x7f090173;
        public static int lockTagline = 0x7f090174;
        public static int lockTopBar = 0x7f090175;
        public static int lockTotal = 0x7f090176;
        public static int lockTotalLine = 0x7f090177;
        public static int lockTotalRow = 0x7f090178;
        public static int neonTitle = 0x7f090191;
        public static int overlayText = 0x7f0901a0;
        public static int permissionButton = 0x7f0901ac;
        public static int popupText = 0x7f0901b3;
        public static int portsText = 0x7f0901b4;
        public static int refreshLicenseButton = 0x7f0901bc;
        public static int remoteIdText = 0x7f0901bd;
        public static int remoteKeyButton = 0x7f0901be;
        public static int remoteKeyRow = 0x7f0901bf;
        public static int remoteKeyText = 0x7f0901c0;
        public static int remotePairButton = 0x7f0901c1;
        public static int remotePairCodeText = 0x7f0901c2;
        public static int remotePairHintText = 0x7f0901c3;
        public static int remoteRotateButton = 0x7f0901c4;
        public static int remoteStatusText = 0x7f0901c5;
        public static int removeApiInstructions = 0x7f0901c6;
        public static int revokeLicenseButton = 0x7f0901c8;
        public static int serverStatusText = 0x7f0901e5;
        public static int sleepApiInstructions = 0x7f0901ee;
        public static int sleepDelayApiInstructions = 0x7f0901ef;
        public static int splashBgImage = 0x7f0901f2;
        public static int splashBgOverlay = 0x7f0901f3;
        public static int splashFooter = 0x7f0901f4;
        public static int splashLogo = 0x7f0901f5;
        public static int splashMessage = 0x7f0901f6;
        public static int splashSubtitle = 0x7f0901f7;
        public static int statusDot = 0x7f090207;
        public static int testWelcomeButton = 0x7f09021b;
        public static int textApiInstructions = 0x7f09021e;
        public static int threeDTitle = 0x7f090221;
        public static int timerApiInstructions = 0x7f090224;
        public static int timerContainer = 0x7f090225;
        public static int timerHeader = 0x7f090226;
        public static int timerText = 0x7f090227;
        public static int wakeApiInstructions = 0x7f090242;
        public static int webSocketText = 0x7f090243;
        public static int welcomeRoot = 0x7f090244;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_details = 0x7f0c001c;
        public static int activity_license = 0x7f0c001d;
        public static int activity_main = 0x7f0c001e;
        public static int image_display_layout = 0x7f0c0020;
        public static int lock_splash_layout = 0x7f0c005e;
        public static int overlay_text = 0x7f0c006e;
        public static int popup_layout = 0x7f0c006f;
        public static int timer_layout = 0x7f0c0074;
        public static int timer_with_text_layout = 0x7f0c0075;
        public static int welcome_hotel_layout = 0x7f0c0077;
        public static int welcome_splash_layout = 0x7f0c0078;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int browse_title = 0x7f0f001d;
        public static int buy_1 = 0x7f0f001e;
        public static int buy_2 = 0x7f0f001f;
        public static int dismiss_error = 0x7f0f0027;
        public static int error_fragment = 0x7f0f0028;
        public static int error_fragment_message = 0x7f0f0029;
        public static int grid_view = 0x7f0f002a;
        public static int movie = 0x7f0f0051;
        public static int personal_settings = 0x7f0f0053;
        public static int related_movies = 0x7f0f0054;
        public static int rent_1 = 0x7f0f0055;
        public static int rent_2 = 0x7f0f0056;
        public static int watch_trailer_1 = 0x7f0f0059;
        public static int watch_trailer_2 = 0x7f0f005a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApplication = 0x7f100132;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin_policies = 0x7f130000;
        public static int network_security_config = 0x7f130001;

        private xml() {
        }
    }
}
