package de.fensafen.app;

/**
 * R-Klasse (normalerweise AutomatischZeugs).
 */
public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_chevron_left = 0x7f040000;
        public static int ic_chevron_right = 0x7f040001;
        public static int ic_settings = 0x7f040002;
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_notification = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        private string() {}
    }

    public static final class style {
        public static int Theme_Fensafen = 0x7f0a000a;
        private style() {}
    }
}
