package ru.rustore.unitysdk.settings;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int rustore_PayClientSettings_consoleApplicationId = 2131886505;

    public static final int rustore_PayClientSettings_deeplinkScheme = 2131886506;

    public static final int rustore_PayClientSettings_internalConfigKey = 2131886507;
  }
}
