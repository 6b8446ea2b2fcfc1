// Build constants of the store build, as the build would generate them.
package yuku.mp3recorder.full;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.hiqrecorder.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "market";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final yuku.mp3recorder.smartpass.SmartpassShim SMARTPASS_SHIM = new yuku.mp3recorder.smartpass.SmartpassShim();
}
