package ru.rustore.sdk.scoring;

public final class R {
  private R() {}

  public static final class layout {
    private layout() {}

    public static final int touch_listener_layout_ts = 2131558843;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 2131886115;
  }
}
