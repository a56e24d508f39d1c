package com.example.decjvers;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int bookmark_1 = 2131886110;
        public static int bookmark_2 = 2131886111;
        public static int channel_description = 2131886125;
        public static int channel_name = 2131886126;
        public static int gcm_defaultSenderId = 2131886137;
        public static int google_api_key = 2131886138;
        public static int google_app_id = 2131886139;
        public static int google_crash_reporting_api_key = 2131886140;
        public static int google_storage_bucket = 2131886141;
        public static int linktext_1 = 2131886145;
        public static int linktext_10 = 2131886146;
        public static int linktext_11 = 2131886147;
        public static int linktext_2 = 2131886148;
        public static int linktext_3 = 2131886149;
        public static int linktext_4 = 2131886150;
        public static int linktext_5 = 2131886151;
        public static int linktext_6 = 2131886152;
        public static int linktext_7 = 2131886153;
        public static int linktext_8 = 2131886154;
        public static int linktext_9 = 2131886155;
        public static int project_id = 2131886261;
        public static int settings = 2131886266;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int blauw = 2131099682;
        public static int colorAccent = 2131099697;
        public static int colorActionBar = 2131099698;
        public static int colorAndroidBalk = 2131099699;
        public static int colorKnoppen = 2131099700;
        public static int colorMenuBalkLinkjes = 2131099701;
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int geel = 2131099750;
        public static int grijs = 2131099751;
        public static int groen = 2131099752;
        public static int lichtblauw = 2131099755;
        public static int orange = 2131100382;
        public static int paars = 2131100383;
        public static int rood = 2131100394;
        public static int underlineColor = 2131100407;
        public static int white = 2131100408;

        private color() {
        }
    }

    public static final class style {
        public static int Base_Theme_DeCJVers = 2131951705;
        public static int CustomCheckbox = 2131951907;
        public static int Theme_DeCJVers = 2131952163;

        private style() {
        }
    }

    public static final class menu {
        public static int bookmark_menu = 2131623936;

        private menu() {
        }
    }


    public static final class mipmap {
        public static int cjvers = 2131689472;
        public static int ic_launcher = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class array {
        public static int days_of_week = 2130903040;

        private array() {
        }
    }

    public static final class drawable {
        public static int button_background = 2131230850;
        public static int checkbox_background = 2131230851;
        public static int checkbox_checked = 2131230852;
        public static int checkbox_unchecked = 2131230853;
        public static int groene_check = 2131230859;
        public static int ic_arrow_back = 2131230860;
        public static int ic_check = 2131230868;
        public static int ic_launcher_background = 2131230872;
        public static int ic_launcher_foreground = 2131230873;
        public static int ic_more_vert = 2131230877;
        public static int ic_notification = 2131230882;
        public static int menu_icon = 2131230906;

        private drawable() {
        }
    }

    public static final class id {
        public static int backButton = 2131296343;
        public static int bookmark10 = 2131296351;
        public static int bookmark11 = 2131296352;
        public static int bookmark2 = 2131296353;
        public static int bookmark3 = 2131296354;
        public static int bookmark4 = 2131296355;
        public static int bookmark5 = 2131296356;
        public static int bookmark6 = 2131296357;
        public static int bookmark7 = 2131296358;
        public static int bookmark8 = 2131296359;
        public static int bookmark9 = 2131296360;
        public static int bookmarkBar = 2131296361;
        public static int bookmarkButton = 2131296362;
        public static int bookmark1 = 2131296350;
        public static int bookmarkScrollView = 2131296363;
        public static int checkbox1 = 2131296383;
        public static int checkbox10 = 2131296384;
        public static int checkbox11 = 2131296385;
        public static int checkbox2 = 2131296386;
        public static int checkbox3 = 2131296387;
        public static int checkbox4 = 2131296388;
        public static int checkbox5 = 2131296389;
        public static int checkbox6 = 2131296390;
        public static int checkbox7 = 2131296391;
        public static int checkbox8 = 2131296392;
        public static int checkbox9 = 2131296393;
        public static int dayOfWeekSpinner = 2131296420;
        public static int enableNotification = 2131296458;
        public static int main = 2131296525;
        public static int notificationText = 2131296600;
        public static int openNotificationSettingsButton = 2131296607;
        public static int openSettingsButton = 2131296608;
        public static int repeatDaily = 2131296646;
        public static int repeatNone = 2131296647;
        public static int repeatOptions = 2131296648;
        public static int repeatWeekly = 2131296649;
        public static int saveButton = 2131296658;
        public static int settingsTitle = 2131296682;
        public static int timePicker = 2131296752;
        public static int webview = 2131296782;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_notification_settings = 2131492893;
        public static int activity_settings = 2131492894;

        private layout() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;

        private xml() {
        }
    }
}
