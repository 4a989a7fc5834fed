package ai.pelromex.android.sdk;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "ai.pelromex.android.sdk";
    public static final String SDK_VERSION = "android-0.0.4";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
