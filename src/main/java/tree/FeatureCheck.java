/*
 * Answers whether the device declares a given hardware or platform feature, each static method
 * passing one PackageManager feature constant to hasSystemFeature on the supplied context's
 * package manager. The methods share no state and can be called in any order, and each call
 * queries the package manager afresh. A true result only says the device declares the feature, not
 * that it is switched on or that the app holds permission to use it.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

/*
 * Determine what features are available on the device
 */
public class FeatureCheck {
  private static final String LOG_TAG = ClassNames.getSimpleClassName(FeatureCheck.class);

  @SuppressLint ("InlinedApi")
  public static boolean hasBluetooth(Context context) {
    // FEATURE_BLUETOOTH: device includes a bluetooth component
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasDeviceAdmin(Context context) {
    // FEATURE_DEVICE_ADMIN: device includes support for DevicePolicyManager
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasLocation(Context context) {
    // FEATURE_LOCATION: device supports reporting its current location
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasGpsFeature(Context context) {
    // Narrower than hasLocation: true only when a GPS receiver is declared, so a device may report
    // location support while this returns false.
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasNetworkLocation(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasAccelerometer(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasLightSensor(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
  }

  public static boolean hasProximitySensor(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
  }

  @SuppressLint ("InlinedApi")
  public static boolean hasWifi(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
  }
}
