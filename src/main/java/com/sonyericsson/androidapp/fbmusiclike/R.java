package com.sonyericsson.androidapp.fbmusiclike;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int facebook_icon=0x7f020000;
        public static final int fbi_facebook_notification=0x7f020001;
    }
    public static final class id {
        public static final int confirm_checkbox=0x7f060000;
    }
    public static final class layout {
        public static final int confirm_dialog=0x7f030000;
    }
    public static final class raw {
        public static final int config=0x7f040000;
    }
    public static final class string {
        public static final int fbservice_fbi_notification_header_txt=0x7f05000b;
        public static final int fbservice_fbi_notification_info_txt=0x7f05000c;
        public static final int media_fbi_music_like_app_name=0x7f05000d;
        public static final int music_fbi_by_txt=0x7f050004;
        public static final int music_fbi_cancel_button_txt=0x7f05000a;
        public static final int music_fbi_like_fail_toast_txt=0x7f050002;
        public static final int music_fbi_like_info_txt=0x7f050007;
        public static final int music_fbi_like_title_txt=0x7f050006;
        public static final int music_fbi_liked_toast_txt=0x7f050000;
        public static final int music_fbi_likes_txt=0x7f050003;
        public static final int music_fbi_never_again_txt=0x7f050008;
        public static final int music_fbi_ok_button_txt=0x7f050009;
        public static final int music_fbi_unknown_txt=0x7f050005;
        public static final int music_fbi_unliked_toast_txt=0x7f050001;
    }
}
