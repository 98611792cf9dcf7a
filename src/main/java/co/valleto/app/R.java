package co.valleto.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_background = 0x7f060048;

    public static int notification_accent = 0x7f060055;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f080056;

    public static int app_icon_foreground = 0x7f080057;

    public static int brand_logo_five = 0x7f080058;

    public static int ic_notification = 0x7f0800cf;

    public static int notification_ciel = 0x7f0800d7;

    public static int notification_destino = 0x7f0800d8;

    public static int notification_five = 0x7f0800d9;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int amount = 0x7f110000;

    public static int cancel = 0x7f110001;

    public static int done = 0x7f110002;

    public static int grp5_firebase_api_key = 0x7f11007c;

    public static int grp5_firebase_application_id = 0x7f11007d;

    public static int grp5_firebase_project_id = 0x7f11007e;

    public static int grp5_firebase_sender_id = 0x7f11007f;

    public static int pay_balance = 0x7f110080;
  }

  public static final class style {
    private style() {}

    public static int Theme_GRP5 = 0x7f12012e;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f140000;

    public static int file_paths = 0x7f140001;
  }
}
