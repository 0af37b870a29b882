package dev.tracker.app;

public final class R {
    private R() {
    }
    
    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f060002;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f050000;
        public static int ic_launcher_round = 0x7f050001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f020003;
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f010000;
        public static int tracker_accent = 0x7f010001;
        public static int tracker_bg = 0x7f010002;
        public static int tracker_muted = 0x7f010003;
        public static int tracker_surface = 0x7f010004;
        public static int tracker_text = 0x7f010005;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f070000;
    }
}
