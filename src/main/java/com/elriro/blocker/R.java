package com.elriro.blocker;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name               = 0x7f090002;
        public static int notification_channel_name = 0x7f090053;
        public static int notification_channel_desc = 0x7f090052;
        public static int notification_title     = 0x7f090055;
        public static int notification_active    = 0x7f090050;
        public static int notification_session_fmt = 0x7f090054;
        public static int notification_blocked_fmt = 0x7f090051;
        public static int vpn_session_name       = 0x7f090063;
        public static int privacy_policy         = 0x7f090056;
        public static int action_stop            = 0x7f090000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Elriro = 0x7f0a000a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_shield          = 0x7f040008;
        public static int ic_launcher_full    = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher        = 0x7f080000;
        public static int ic_launcher_round  = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020008;
    }
}
