package info.done.nios4;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "info.done.reportone";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "reportone";
  public static final int VERSION_CODE = 202;
  public static final String VERSION_NAME = "1.5.2";
  public static final long BUILD_TIMESTAMP = 1634575888481L;
}
