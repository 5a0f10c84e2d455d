package ir.garmevio.browser;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.apphteam.match3";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 766;
    public static final String VERSION_NAME = "0.0.766";
    public static final String GARMEVIO_STORE = "myket";
}
