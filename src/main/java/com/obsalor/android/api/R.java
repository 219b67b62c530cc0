package com.obsalor.android.api;

// Aapt generated file (do not modify)

public final class R {


    public static final class drawable {
        public static final int ic_richpush_actionbar_back = 2130837655;
        public static final int ic_richpush_actionbar_divider = 2130837656;
        public static final int richpush_btn_selector = 2130837662;
    }
    public static final class id {
        public static final int actionbarLayoutId = 2131625156;
        public static final int fullWebView = 2131625161;
        public static final int imgRichpushBtnBack = 2131625158;
        public static final int imgView = 2131625159;
        /// @brief the layout id of the window
        public static final int popLayoutId = 2131625154;
        public static final int rlRichpushTitleBar = 2131625157;
        /// @brief title text view
        public static final int tvRichpushTitle = 2131625160;
        /// @brief the web view in the window
        public static final int wvPopwin = 2131625155;
    }
    public static final class layout {
        public static final int jpush_popwin_layout = 2130968624;
        public static final int jpush_webview_layout = 2130968625;
    }
    public static final class raw {
        public static final int keep = 2131099648;
    }
    public static final class style {
        public static final int MyDialogStyle = 2131296457;
    }
}
