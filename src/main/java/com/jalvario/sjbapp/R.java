package com.jalvario.sjbapp;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_apple_logo = 0x7f040019;

    public static int ic_launcher_background = 0x7f040020;

    private drawable() {}
  }

  public static final class font {
    public static int onest_bold = 0x7f050000;

    public static int onest_extrabold = 0x7f050001;

    public static int onest_medium = 0x7f050002;

    public static int onest_regular = 0x7f050003;

    public static int onest_semibold = 0x7f050004;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0003;

    public static int gcm_defaultSenderId = 0x7f0b003f;

    public static int google_api_key = 0x7f0b0040;

    public static int google_app_id = 0x7f0b0041;

    public static int google_crash_reporting_api_key = 0x7f0b0042;

    public static int google_storage_bucket = 0x7f0b0043;

    public static int project_id = 0x7f0b008a;

    private string() {}
  }

  public static final class style {
    public static int Theme_SJBApp = 0x7f0c0008;

    private style() {}
  }
}
