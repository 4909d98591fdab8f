package com.jalvovo.privateapp;

public final class R {
  public static final class id {
    public static final int actionbarLayoutId = 0x7f020000;
    public static final int banner = 0x7f020001;
    public static final int banner_content = 0x7f020002;
    public static final int bg_view = 0x7f020003;
    public static final int btn_countdown = 0x7f020004;
    public static final int btn_one = 0x7f020005;
    public static final int btn_parent_view = 0x7f020006;
    public static final int btn_two = 0x7f020007;
    public static final int content_view = 0x7f020008;
    public static final int countdown_container = 0x7f020009;
    public static final int frame = 0x7f02000a;
    public static final int image = 0x7f02000b;
    public static final int image_close = 0x7f02000c;
    public static final int image_only = 0x7f02000d;
    public static final int image_small = 0x7f02000e;
    public static final int imgRichpushBtnBack = 0x7f02000f;
    public static final int imgView = 0x7f020010;
    public static final int img_bottom_close = 0x7f020011;
    public static final int img_top_close = 0x7f020012;
    public static final int margeview = 0x7f020013;
    public static final int popLayoutId = 0x7f020014;
    public static final int pushPrograssBar = 0x7f020015;
    public static final int rlRichpushTitleBar = 0x7f020016;
    public static final int text_content = 0x7f020017;
    public static final int text_title = 0x7f020018;
    public static final int tvRichpushTitle = 0x7f020019;
    public static final int wvPopwin = 0x7f02001a;
  }

  public static final class layout {
    public static final int jpush_banner = 0x7f030000;
    public static final int jpush_full = 0x7f030001;
    public static final int jpush_interstitial = 0x7f030002;
    public static final int jpush_popwin_layout = 0x7f030003;
    public static final int jpush_webview_layout = 0x7f030004;
  }

  public static final class string {
    public static final int jg_channel_name_p_default = 0x7f040000;
    public static final int jg_channel_name_p_high = 0x7f040001;
    public static final int jg_channel_name_p_low = 0x7f040002;
    public static final int jg_channel_name_p_min = 0x7f040003;
  }

  public static final class style {
    public static final int JPushDialogStyle = 0x7f050000;
    public static final int JPushTheme = 0x7f050001;
  }

  public static final class drawable {
    public static final int ic_launcher = 0x7f010000;
    public static final int ic_message_notification = 0x7f010001;
    public static final int jpush_btn_blue_bg = 0x7f010002;
    public static final int jpush_btn_grey_bg = 0x7f010003;
    public static final int jpush_cancel_btn_bg = 0x7f010004;
    public static final int jpush_close = 0x7f010005;
    public static final int jpush_ic_richpush_actionbar_back = 0x7f010006;
    public static final int jpush_ic_richpush_actionbar_divider = 0x7f010007;
    public static final int jpush_interstitial_bg = 0x7f010008;
    public static final int jpush_richpush_btn_selector = 0x7f010009;
    public static final int jpush_richpush_progressbar = 0x7f01000a;
    public static final int xchat_launcher = 0x7f01000b;
  }
}
