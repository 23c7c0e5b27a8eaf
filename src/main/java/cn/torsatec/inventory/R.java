package cn.torsatec.inventory;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int brand_name = 0x7f040002;
        public static final int app_tagline = 0x7f040001;
    }

    public static final class color {
        public static final int brand_background = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class drawable {
        public static final int ichnaia_mark = 0x7f020014;
        public static final int ichnaia_icon = 0x7f020013;
        public static final int ichnaia_foreground = 0x7f020012;
        public static final int ic_arrow = 0x7f020001;
        public static final int ic_search = 0x7f02000e;
        public static final int ic_out = 0x7f020006;
        public static final int ic_in = 0x7f020003;
        public static final int ic_user = 0x7f020011;
        public static final int ic_key = 0x7f020004;
        public static final int ic_log = 0x7f020005;
        public static final int ic_shield = 0x7f02000f;
        public static final int ic_torch = 0x7f020010;
        public static final int ic_scan = 0x7f02000d;
        public static final int scan = 0x7f020015;
        public static final int ic_pause = 0x7f020008;
        public static final int ic_pin = 0x7f02000a;
        public static final int ic_album = 0x7f020000;
        public static final int ic_person_add = 0x7f020009;
        public static final int ic_print = 0x7f02000b;
        public static final int ic_parcel = 0x7f020007;
        public static final int ic_history = 0x7f020002;
        public static final int ic_reader = 0x7f02000c;
    }

    public static final class style {
        public static final int Torsatec = 0x7f050000;
    }
}
