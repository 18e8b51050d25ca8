package com.dorlerio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099681;
        public static int ic_launcher_background = 2131099721;
        public static int purple_200 = 2131099745;
        public static int purple_500 = 2131099746;
        public static int purple_700 = 2131099747;
        public static int teal_200 = 2131099760;
        public static int teal_700 = 2131099761;
        public static int white = 2131099766;

        private color() {
        }
    }

    public static final class drawable {
        public static int add_icon = 2131230800;
        public static int app_icon = 2131230802;
        public static int arrow_back = 2131230804;
        public static int arrow_forward = 2131230805;
        public static int beta_logo = 2131230809;
        public static int check_icon = 2131230823;
        public static int check_icon_bold = 2131230824;
        public static int checkin = 2131230825;
        public static int checkinfhunid = 2131230826;
        public static int checkinshunid = 2131230827;
        public static int checkinshunidfr = 2131230828;
        public static int closed_icon = 2131230830;
        public static int copy_icon = 2131230852;
        public static int feature1 = 2131230939;
        public static int feature2 = 2131230940;
        public static int feature3 = 2131230941;
        public static int feature4 = 2131230942;
        public static int glow_logo_pro = 2131230947;
        public static int ic_launcher_background = 2131230957;
        public static int ic_launcher_foreground = 2131230958;
        public static int info_icon_final = 2131230959;
        public static int introduction_screen2 = 2131230961;
        public static int introductionscreen = 2131230962;
        public static int logo = 2131230967;
        public static int logo_clean = 2131230968;
        public static int logo_pro = 2131230969;
        public static int logo_vector = 2131230970;
        public static int notifications_feature = 2131230984;
        public static int notifications_logo = 2131230985;
        public static int opened_icon = 2131230987;
        public static int pro_feature4 = 2131230991;
        public static int pro_feature5 = 2131230992;
        public static int remove_icon = 2131230993;
        public static int timer_feature = 2131231003;
        public static int timer_icon = 2131231004;
        public static int warning_icon = 2131231011;

        private drawable() {
        }
    }

    public static final class font {
        public static int font = 2131296256;
        public static int neuemachina_black = 2131296257;
        public static int neuemachina_bold = 2131296258;
        public static int neuemachina_light = 2131296259;
        public static int neuemachina_medium = 2131296260;
        public static int neuemachina_regular = 2131296261;
        public static int neuemachina_ultrabold = 2131296262;
        public static int neuemachina_ultralight = 2131296263;

        private font() {
        }
    }

    public static final class id {
        public static int invisibleElement = 2131361968;

        private id() {
        }
    }

    public static final class layout {
        public static int frejm = 2131558439;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alex_great_quotes = 2131755008;
        public static int default_quotes = 2131755011;
        public static int empty = 2131755012;
        public static int epictetus_quotes = 2131755013;
        public static int horace_quotes = 2131755014;
        public static int marcus_aurelius_quotes = 2131755015;
        public static int quotes_old = 2131755016;
        public static int seneca_quotes = 2131755017;
        public static int tesla_quotes = 2131755018;
        public static int tomas_bata_quotes = 2131755019;
        public static int tutorial = 2131755020;
        public static int zeno_quotes = 2131755021;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820575;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DorleRio = 2131886389;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017154;

        private xml() {
        }
    }
}
