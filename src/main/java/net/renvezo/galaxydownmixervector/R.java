package net.renvezo.galaxydownmixervector;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_launcher_monochrome = 2131165332;

        private drawable() {
        }
    }

    public static final class id {
        public static int about = 2131230734;
        public static int enable = 2131230904;
        public static int eq = 2131230910;
        public static int meter_status = 2131231005;
        public static int meters = 2131231006;
        public static int mute = 2131231043;
        public static int reload = 2131231111;
        public static int reload_status = 2131231112;
        public static int service_status = 2131231145;
        public static int settings_root = 2131231146;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_settings = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131689499;
        public static int about_text = 2131689500;
        public static int app_name = 2131689502;
        public static int connect = 2131689526;
        public static int connected = 2131689527;
        public static int description = 2131689528;
        public static int detail = 2131689529;
        public static int enable = 2131689530;
        public static int eq = 2131689531;
        public static int eq_content = 2131689532;
        public static int eq_example = 2131689533;
        public static int eq_file_failed = 2131689534;
        public static int eq_hint = 2131689535;
        public static int eq_import = 2131689536;
        public static int eq_inherit = 2131689537;
        public static int eq_invalid = 2131689538;
        public static int eq_swap = 2131689539;
        public static int input_mute = 2131689547;
        public static int input_mute_hint = 2131689548;
        public static int licenses = 2131689550;
        public static int link_unavailable = 2131689551;
        public static int meter_accessibility = 2131689598;
        public static int meter_active = 2131689599;
        public static int meter_title = 2131689600;
        public static int meter_unavailable = 2131689601;
        public static int meter_wait = 2131689602;
        public static int profile_bluetooth = 2131689682;
        public static int profile_default = 2131689683;
        public static int profile_speaker = 2131689684;
        public static int profile_usb = 2131689685;
        public static int profile_wired = 2131689686;
        public static int reload = 2131689687;
        public static int reload_loading = 2131689688;
        public static int reload_no_target = 2131689689;
        public static int reload_retry = 2131689690;
        public static int reload_success = 2131689691;
        public static int reload_unsupported = 2131689692;
        public static int save = 2131689693;
        public static int save_failed = 2131689694;
        public static int upstream = 2131689702;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Downmixer = 2131755693;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131886080;

        private xml() {
        }
    }
}
