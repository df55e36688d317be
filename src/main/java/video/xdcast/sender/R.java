package video.xdcast.sender;

public final class R {
    private R() { }

    public static final class color {
        public static int xdcast_icon_background = 0x7f010000;

        private color() { }
    }

    public static final class drawable {
        public static int ic_xdcast = 0x7f020000;

        public static int ic_xdcast_foreground = 0x7f020001;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() { }
    }
}
