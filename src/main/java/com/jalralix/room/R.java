package com.jalralix.room;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_background = 0x7f020000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_room = 0x7f040000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090000;
    public static int browser_unavailable = 0x7f090001;
    public static int connection_error = 0x7f090002;
    public static int connection_help = 0x7f090003;
    public static int open_browser = 0x7f090004;
    public static int opening_room = 0x7f090005;
    public static int retry = 0x7f090006;
  }

  public static final class style {
    private style() {}

    public static int RoomTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;
  }
}
