package info.zennerix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int brand = 0x7f050022;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_answer = 0x7f070079;
        public static int btn_decline = 0x7f07007e;
        public static int call_avatar_bg = 0x7f070083;
        public static int call_bg = 0x7f070084;
        public static int ic_call = 0x7f0700a0;
        public static int ic_call_end = 0x7f0700a7;
        public static int ic_launcher_bg = 0x7f0700ab;
        public static int ic_launcher_fg = 0x7f0700ac;
        public static int ic_launcher_logo = 0x7f0700ad;
        public static int ic_stat_logo = 0x7f0700b9;
        public static int ic_stat_zennerix = 0x7f0700ba;
    }

    public static final class id {
        private id() {}
        public static int bar = 0x7f080053;
        public static int btnAnswer = 0x7f08005b;
        public static int btnDecline = 0x7f08005c;
        public static int callAvatar = 0x7f08005e;
        public static int callInitials = 0x7f08005f;
        public static int callName = 0x7f080060;
        public static int callSub = 0x7f080061;
        public static int swipe = 0x7f08018f;
        public static int web = 0x7f0801cd;
    }

    public static final class layout {
        private layout() {}
        public static int activity_call = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001e;
        public static int gcm_defaultSenderId = 0x7f100049;
        public static int google_api_key = 0x7f10004a;
        public static int google_app_id = 0x7f10004b;
        public static int google_crash_reporting_api_key = 0x7f10004c;
        public static int google_storage_bucket = 0x7f10004d;
        public static int project_id = 0x7f1000ba;
    }

    public static final class style {
        private style() {}
        public static int Theme_ZenneRix = 0x7f110275;
        public static int Theme_ZenneRix_Call = 0x7f110276;
    }
}
