package com.belranix.belranix;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int gold = 0x7f06005f;
        public static int purple_200 = 0x7f0602fa;
        public static int purple_500 = 0x7f0602fb;
        public static int purple_700 = 0x7f0602fc;
        public static int teal_200 = 0x7f060309;
        public static int teal_700 = 0x7f06030a;
        public static int white = 0x7f06030d;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_input_field = 0x7f08007a;
        public static int bg_outline_botton = 0x7f08007b;
        public static int ic_fingerprint = 0x7f080094;
        public static int ic_launcher_background = 0x7f080096;
        public static int ic_launcher_foreground = 0x7f080097;
        public static int logo = 0x7f0800a1;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnFingerprint = 0x7f090062;
        public static int btnLogin = 0x7f090063;
        public static int btnNavCall = 0x7f090064;
        public static int btnNavLogin = 0x7f090065;
        public static int btnNavSignup = 0x7f090066;
        public static int btnNavWhatsapp = 0x7f090067;
        public static int btnNavWhatsappOrder = 0x7f090068;
        public static int btnRetry = 0x7f090069;
        public static int etOtp = 0x7f0900bc;
        public static int etPassword = 0x7f0900bd;
        public static int etPhone = 0x7f0900be;
        public static int ivLogo = 0x7f0900f5;
        public static int logo = 0x7f090102;
        public static int logoCard = 0x7f090103;
        public static int offlineLayout = 0x7f090153;
        public static int progressBar = 0x7f090176;
        public static int splashLogo = 0x7f0901ac;
        public static int swipeRefresh = 0x7f0901c2;
        public static int topImage = 0x7f0901e7;
        public static int tvForgotPassword = 0x7f0901f5;
        public static int tvPasswordLabel = 0x7f0901f6;
        public static int tvPhoneLabel = 0x7f0901f7;
        public static int tvSubtitle = 0x7f0901f8;
        public static int tvTitle = 0x7f0901f9;
        public static int tvWelcomeBack = 0x7f0901fa;
        public static int webView = 0x7f090209;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0c001c;
        public static int activity_main = 0x7f0c001d;
        public static int activity_splash = 0x7f0c001e;
        public static int activity_web_view = 0x7f0c001f;
        public static int layout_offline = 0x7f0c0033;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int call_text = 0x7f10002b;
        public static int email_hint = 0x7f100032;
        public static int email_label = 0x7f100033;
        public static int fingerprint_icon_desc = 0x7f10003f;
        public static int forgot_password_text = 0x7f100041;
        public static int full_name_label = 0x7f100042;
        public static int login_link_text = 0x7f100049;
        public static int login_text = 0x7f10004a;
        public static int logo_desc = 0x7f10004b;
        public static int name_hint = 0x7f1000b0;
        public static int otp_hint = 0x7f1000b1;
        public static int password_hint = 0x7f1000b2;
        public static int password_label = 0x7f1000b3;
        public static int phone_hint = 0x7f1000b9;
        public static int phone_label = 0x7f1000ba;
        public static int register_button_text = 0x7f1000bb;
        public static int register_title = 0x7f1000bc;
        public static int signup_text = 0x7f1000c3;
        public static int top_background_desc = 0x7f1000c5;
        public static int welcome_back = 0x7f1000c6;
        public static int whatsapp_text = 0x7f1000c7;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Belranix = 0x7f110221;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {
        }
    }
}
