package dev.samat.mess_client;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060047;
  }

  public static final class drawable {
    private drawable() {}

    public static int android12splash = 0x7f08004f;
    public static int background = 0x7f080050;
    public static int ic_launcher_background = 0x7f080077;
    public static int ic_launcher_foreground = 0x7f080078;
    public static int launch_background = 0x7f08007a;
    public static int splash = 0x7f080089;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class plurals {
    private plurals() {}

    public static int notif_new_messages = 0x7f0e0000;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f10004f;
    public static int google_api_key = 0x7f100053;
    public static int google_app_id = 0x7f100054;
    public static int google_crash_reporting_api_key = 0x7f100055;
    public static int google_storage_bucket = 0x7f100056;
    public static int notif_accept = 0x7f100058;
    public static int notif_audio_call = 0x7f100059;
    public static int notif_call_ongoing = 0x7f10005a;
    public static int notif_close = 0x7f10005b;
    public static int notif_decline = 0x7f10005c;
    public static int notif_hangup = 0x7f10005d;
    public static int notif_incoming_call = 0x7f10005e;
    public static int notif_missed_audio_call = 0x7f10005f;
    public static int notif_missed_video_call = 0x7f100060;
    public static int notif_new_signin_body = 0x7f100061;
    public static int notif_new_signin_title = 0x7f100062;
    public static int notif_open = 0x7f100063;
    public static int notif_preview_circle = 0x7f100064;
    public static int notif_preview_file = 0x7f100065;
    public static int notif_preview_message = 0x7f100066;
    public static int notif_preview_photo = 0x7f100067;
    public static int notif_preview_video = 0x7f100068;
    public static int notif_preview_voice = 0x7f100069;
    public static int notif_reply = 0x7f10006a;
    public static int notif_service_text = 0x7f10006b;
    public static int notif_service_title = 0x7f10006c;
    public static int notif_test_delivered = 0x7f10006d;
    public static int notif_test_delivered_body = 0x7f10006e;
    public static int notif_video_call = 0x7f10006f;
    public static int project_id = 0x7f100071;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 0x7f1100a3;
    public static int NormalTheme = 0x7f1100a4;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f130000;
  }
}
