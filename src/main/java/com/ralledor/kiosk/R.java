package com.ralledor.kiosk;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        // IDs — مطابق layout فایل‌ها
        public static int playerView = 2131362242;
        public static int thumbnailRecyclerView = 2131362363;
        public static int btnRepeat = 2131361902;
        public static int viewPager = 2131362394;
        public static int topToolbar = 2131362372;
        public static int toolsToolbar = 2131362369;
        public static int volumeContainer = 2131362405;
        public static int closeContainer = 2131361929;
        public static int embeddedVideoOverlay = 2131361987;
        public static int volumeSeekBar = 2131362406;
        public static int btnInfo = 2131361899;
        public static int btnZoomIn = 2131361905;
        public static int btnZoomOut = 2131361906;
        public static int btnSlideshow = 2131361903;
        public static int btnVolume = 2131361904;
        public static int btnPrev = 2131361901;
        public static int btnNext = 2131361900;
        public static int btnClose = 2131361898;
        public static int playIcon = 2131362241;
        public static int imageView = 2131362092;
        public static int thumbImage = 2131362361;
        public static int thumbBorder = 2131362360;
        public static int thumbPlayIcon = 2131362362;
        public static int novaWebView = 2131362202;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int activity_native_viewer = 2131558429;
        public static int activity_video_player = 2131558430;
        public static int item_media = 2131558459;
        public static int item_thumbnail = 2131558460;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_kiosk_toolbar = 2131230842;
        public static int bg_kiosk_thumb_active = 2131230841;
        public static int kiosk_divider = 2131230972;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
        public static int novagallery_foreground = 2131231105;
        public static int ic_modern_prev = 2131230959;
        public static int ic_modern_pause = 2131230957;
        public static int ic_modern_play = 2131230958;
        public static int ic_modern_next = 2131230956;
        public static int ic_modern_repeat = 2131230960;
        public static int ic_modern_repeat_one = 2131230961;
        public static int ic_modern_volume_up = 2131230963;
        public static int ic_modern_volume_down = 2131230962;
        public static int ic_modern_zoom_in = 2131230964;
        public static int ic_modern_zoom_out = 2131230965;
        public static int ic_modern_info = 2131230955;
        public static int ic_modern_close = 2131230954;
        public static int bg_modern_toolbar = 2131230844;
        public static int bg_modern_circle = 2131230843;
    }

    public static final class font {
        private font() {}
        public static int iranyekan = 2131296256;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
    }

    public static final class color {
        private color() {}
        public static int black = 2131099681;
        public static int white = 2131100619;
        public static int ic_launcher_background = 2131099752;
        public static int novagallery_background = 2131100596;

    }

    public static final class style {
        private style() {}
        public static int Theme_NovaKiosk = 2131886966;
        public static int Base_Theme_NovaKiosk = 2131886207;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        public static int novagallery = 2131689474;
        public static int novagallery_round = 2131689475;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2132017153;
        public static int backup_rules = 2132017152;
    }

}
