package com.klarna.ondemand;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296282;
        public static final int activity_vertical_margin = 2131296334;
    }

    public static final class id {
        public static final int webView = 2131624149;
    }

    public static final class layout {
        public static final int activity_webview = 2130968614;
    }

    public static final class menu {
        public static final int menu_webview = 2131689478;
    }

    public static final class string {
        public static final int DISMISS_ALERT_MESSAGE = 2131165236;
        public static final int DISMISS_ALERT_NEGATIVE_BUTTON_TEXT = 2131165237;
        public static final int DISMISS_ALERT_POSITIVE_BUTTON_TEXT = 2131165238;
        public static final int LOADING_SPINNER = 2131165239;
        public static final int TITLE_ACTIVITY_PREFERENCES = 2131165240;
        public static final int TITLE_ACTIVITY_REGISTRATION = 2131165241;
    }
}
