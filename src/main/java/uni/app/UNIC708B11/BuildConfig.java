package uni.app.UNIC708B11;

public final class BuildConfig {
    public static final String APPLICATION_ID = "uni.app.UNIC708B11";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "43373038423131";
    public static final int VERSION_CODE = 10123;
    public static final String VERSION_NAME = "1.01.23";
}
