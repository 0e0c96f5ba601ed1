package app.whereabouts;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String CFG_FEED = "";
    public static final String CFG_HOSTS = "";
    public static final String CFG_RELAY = ""; // masked hex
    public static final String CFG_STARTER = "";  // masked hex

    public static final String CFG_SWISH = "";
    public static final String CFG_VIPPS = "";

    public static final String VERSION_NAME = "1.1";

    public static final int VERSION_CODE = 2;

    public static final String APPLICATION_ID = "app.whereabouts";
    public static final String BUILD_TYPE = "debug";
}
