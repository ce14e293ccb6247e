package com.dalvavan.microserver;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class id {
        public static final int buttonArpeggio=0x7f050000;
        public static final int buttonDisconnectMS=0x7f050007;
        public static final int buttonDsgba=0x7f050002;
        public static final int buttonGoLoginMS=0x7f050008;
        public static final int buttonSgba=0x7f050003;
        public static final int buttonStartMS=0x7f050005;
        public static final int buttonStopMS=0x7f050006;
        public static final int editText1=0x7f050004;
        public static final int textViewSppState=0x7f050009;
        public static final int webViewLogin=0x7f050001;
    }
    public static final class layout {
        public static final int activity_micro_server_login=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int action_settings=0x7f060003;
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int hello_world=0x7f060004;
        public static final int title_activity_app_link_base=0x7f060006;
        public static final int title_activity_micro_server_login=0x7f060002;
        public static final int title_activity_microserver_vassist=0x7f060005;
    }
}
