package platform;

import android.os.Build;

/**
 * Helper methods for checking the Android SDK version.
 *
 * Example:
 * <pre>
 * if (SdkVersion.isAtLeast(18)) { ...
 * </pre>
 */
public class SdkVersion {

  /** Tests if the device is running a particular SDK version or greater. */
  public static boolean isAtLeast(int targetSdkVersion) {
    // True on the running release and every later one; the bound is inclusive.
    return Build.VERSION.SDK_INT >= targetSdkVersion;
  }
}
