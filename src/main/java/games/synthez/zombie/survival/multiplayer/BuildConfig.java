package games.synthez.zombie.survival.multiplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "games.synthez.zombie.survival.multiplayer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.247803";
  public static final int VERSION_CODE = 247803;
}
