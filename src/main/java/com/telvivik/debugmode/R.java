package com.telvivik.debugmode;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_notify_debug_mode=0x7f020000;
    }
    public static final class string {
        public static final int debug_mode=0x7f030000;
        public static final int notify_debug_mode_msg=0x7f030001;
    }
}
