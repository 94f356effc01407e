package com.dalralor.x1;

public final class R {

  public static final class layout {
    public static final int prepare_activity = 0x7f030000;
  }

  public static final class string {
    public static final int app_name = 0x7f040000;
    public static final int cancel = 0x7f040001;
    public static final int confirm = 0x7f040002;
    public static final int download_fatal_error = 0x7f040003;
    public static final int new_version_title = 0x7f040004;
    public static final int new_version_msg = 0x7f040005;
    public static final int notify_download_error = 0x7f040006;
    public static final int update_apk = 0x7f040007;
    public static final int login_error = 0x7f040008;
    public static final int install_fatal_error = 0x7f040009;
    public static final int install_tips = 0x7f04000a;
  }
  
  public static final class drawable {
    public static final int icon = 0x7f020003;
    public static final int bg = 0x7f020000;
    public static final int gname = 0x7f020002;
  }

  public static final class id {
    public static final int textView2 = 0x7f070002;
    public static final int imageView1 = 0x7f070000;
    public static final int imageView2 = 0x7f070001;
  }

  public static final class color {
    public static final int tips_color = 0x7f050000;
  }
}
