package com.garvivo.skyislands;

public final class R {
    public static final class array {
        public static final int auroraOptions=0x7f050004;
        public static final int auroraValues=0x7f050005;
        public static final int bgOptions=0x7f050000;
        public static final int bgValues=0x7f050001;
        public static final int dayOptions=0x7f050002;
        public static final int dayValues=0x7f050003;
        public static final int durationOptions=0x7f050008;
        public static final int durationValues=0x7f050009;
        public static final int sundownOptions=0x7f050006;
        public static final int sundownValues=0x7f050007;
        public static final int weatherValues=0x7f05000b;
        public static final int wheatherOptions=0x7f05000a;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ic_living7=0x7f020001;
        public static final int preview=0x7f020002;
        public static final int res_large=0x7f020003;
        public static final int res_normal=0x7f020004;
        public static final int res_small=0x7f020005;
        public static final int res_xlarge=0x7f020006;
    }
    public static final class id {
        public static final int buttonBuy=0x7f080008;
        public static final int buttonStep1=0x7f080005;
        public static final int buttonStep2=0x7f080007;
        public static final int defaultButton=0x7f080000;
        public static final int seekBar1=0x7f080002;
        public static final int textView1=0x7f080003;
        public static final int textView2=0x7f080004;
        public static final int textView3=0x7f080006;
        public static final int valueText=0x7f080001;
    }
    public static final class layout {
        public static final int numeric_slider_dialog=0x7f030000;
        public static final int unlock_dialog=0x7f030001;
    }
    public static final class string {
        public static final int fb_app_id=0x7f060005;
        public static final int pick_wallpaper_install_picker_suggestion=0x7f060004;
        public static final int pick_wallpaper_picker_not_installed=0x7f060003;
        public static final int pick_wallpaper_suggestion=0x7f060002;
        public static final int wallpaper_description=0x7f060001;
        public static final int wallpaper_name=0x7f060000;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int res_large=0x7f040001;
        public static final int res_normal=0x7f040002;
        public static final int res_small=0x7f040003;
        public static final int res_xlarge=0x7f040004;
        public static final int wallpaper=0x7f040005;
    }
}
