package net.p4p.base;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.p4p.chest";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "chest";
    public static final int VERSION_CODE = 72;
    public static final String VERSION_NAME = "2.5.9";
}
