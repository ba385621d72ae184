package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.provider.Settings;

import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.service.GpsLocationListenerService;
import au.com.lorsaro.droidset.service.GpsStatusListenerService;

import java.util.List;
import java.util.Locale;

/**
 * GPS and location helpers: the GPS screen's settings, the GPS services, the su toggle and the
 * texts for the log and notifications.
 */
public final class GpsUtils {
  /**
   * A fix older than this counts as stale when two fixes are compared.
   */
  private static final long TWO_MINUTES = 1000 * 60 * 2;

  /*
   * Settings
   */

  public static boolean isGpsEnabled(Context context) {
    return SystemServices.getLocationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Automatic GPS list: 0 manually, 1 on power, 2 in a car dock, 3 both. Power pairs with 1 and 3.
   */
  public static boolean isGpsLogModeOneOrThree(Context context) {
    int mode = PrefAccessor.getGpsAutoList(context);
    return mode == 1 || mode == 3;
  }

  /**
   * A car dock pairs with 2 and 3.
   */
  public static boolean isGpsLogModeTwoOrThree(Context context) {
    int mode = PrefAccessor.getGpsAutoList(context);
    return mode == 2 || mode == 3;
  }

  /**
   * Location method: 0 not chosen, 1 high accuracy, 2 battery saving, 3 low.
   */
  public static boolean isGpsMethodSet(Context context) {
    int method = PrefAccessor.getGpsMethod(context);
    return method > 0 && method < 4;
  }

  /**
   * The location report runs for report frequencies 1 to 8. 0 is never.
   */
  public static boolean isGpsServiceActive(Context context) {
    int gps = PrefAccessor.getGps(context);
    return gps > 0 && gps < 9;
  }

  /**
   * Report frequency 1 to 8 as milliseconds: 5 s, 15 s, 30 s, 1 min, 2 min, 5 min, 15 min, 30 min.
   * -1 when the report is off.
   */
  public static long getGpsUpdateIntervalMillis(Context context) {
    int gps = PrefAccessor.getGps(context);

    if (gps == 1) {
      return 5000;
    } else if (gps == 2) {
      return 15000;
    } else if (gps == 3) {
      return 30000;
    } else if (gps == 4) {
      return 60000;
    } else if (gps == 5) {
      return 120000;
    } else if (gps == 6) {
      return 300000;
    } else if (gps == 7) {
      return 900000;
    } else if (gps == 8) {
      return 1800000;
    }
    return -1;
  }

  /**
   * The secure setting listing the allowed providers, or "" when it is unset.
   */
  @SuppressWarnings("deprecation")
  public static String getLocationProvidersAllowed(Context context) {
    String providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    return providers != null ? providers : "";
  }

  /*
   * Services
   */

  /**
   * Starts the location report services while the report is on, and stops them otherwise. The
   * location listener gets STOP then START, so a new interval replaces the old alarm. The GPS
   * status listener API exists only up to API 30.
   */
  public static void updateGpsServices(Context context) {
    Intent locationService = new Intent(context, GpsLocationListenerService.class);
    Intent statusService = new Intent(context, GpsStatusListenerService.class);

    locationService.setAction(GpsLocationListenerService.ACTION_STOP);
    context.startService(locationService);

    if (isGpsServiceActive(context)) {
      locationService.setAction(GpsLocationListenerService.ACTION_START);
      context.startService(locationService);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        context.startService(statusService);
      }
    } else {
      context.stopService(statusService);
    }
  }

  /**
   * The su command that switches GPS away from its current state, or null while no location
   * method is chosen.
   */
  public static String buildGpsSettingsCode(Context context, boolean gpsEnabled) {
    if (!isGpsMethodSet(context)) {
      return null;
    }
    return "settings put secure location_providers_allowed " + (gpsEnabled ? "-gps" : "+gps");
  }

  /*
   * Texts
   */

  public static String getGpsServiceStatusText(Context context) {
    return isGpsServiceActive(context) ? context.getString(R.string.gps_service_start)
        : context.getString(R.string.gps_service_stop);
  }

  /**
   * The report line for a frequency position 1 to 8, or null when the report is off.
   */
  public static String getGpsReportText(Context context, int code) {
    String interval = null;

    if (code == 1) {
      interval = "5 " + context.getString(R.string.time_seconds);
    } else if (code == 2) {
      interval = "15 " + context.getString(R.string.time_seconds);
    } else if (code == 3) {
      interval = "30 " + context.getString(R.string.time_seconds);
    } else if (code == 4) {
      interval = "1 " + context.getString(R.string.time_minute);
    } else if (code == 5) {
      interval = "2 " + context.getString(R.string.time_minutes);
    } else if (code == 6) {
      interval = "5 " + context.getString(R.string.time_minutes);
    } else if (code == 7) {
      interval = "15 " + context.getString(R.string.time_minutes);
    } else if (code == 8) {
      interval = "30 " + context.getString(R.string.time_minutes);
    }

    return interval != null ? String.format(context.getString(R.string.gps_report), interval) : null;
  }

  /**
   * The report line for the stored frequency.
   */
  public static String getGpsUpdateIntervalText(Context context) {
    return getGpsReportText(context, PrefAccessor.getGps(context));
  }

  public static String getGpsEnableText(Context context) {
    return isGpsEnabled(context) ? context.getString(R.string.gps_state_on)
        : context.getString(R.string.gps_state_off);
  }

  public static String getLocationFeatureText(Context context) {
    return FeatureCheck.hasLocation(context) ? context.getString(R.string.location_available) : null;
  }

  public static String getGpsFeatureText(Context context) {
    return FeatureCheck.hasGpsFeature(context) ? context.getString(R.string.gps_available) : null;
  }

  public static String getNetworkFeatureText(Context context) {
    return FeatureCheck.hasNetworkLocation(context) ? context.getString(R.string.location_network_available) : null;
  }

  /**
   * Text for a GPS status event. Satellite status comes every second or so and gives no text.
   */
  @SuppressWarnings("deprecation")
  public static String getGpsEventText(Context context, int event) {
    if (event == GpsStatus.GPS_EVENT_STARTED) {
      return context.getString(R.string.gps_state_on);
    } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
      return context.getString(R.string.gps_state_off);
    } else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
      return context.getString(R.string.gps_first_fix);
    }
    return null;
  }

  /**
   * The location mode that the enabled providers make: GPS and network is high accuracy, network
   * alone battery saving, GPS alone low. It is asked only while GPS is on. Label and mode are
   * joined by the log separator.
   */
  public static String getGpsModeDescription(Context context) {
    LocationManager locationManager = SystemServices.getLocationManager(context);
    boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    String mode;
    if (gps && network) {
      mode = context.getString(R.string.gps_method_high);
    } else if (network) {
      mode = context.getString(R.string.gps_method_saving);
    } else {
      mode = context.getString(R.string.gps_method_low);
    }

    return context.getString(R.string.gps) + AppState.logSeparator + mode;
  }

  /**
   * Text for a provider status as LocationListener.onStatusChanged reports it.
   */
  @SuppressWarnings("deprecation")
  public static String getLocationStatusText(Context context, int status) {
    String text;

    if (status == LocationProvider.AVAILABLE) {
      text = context.getString(R.string.service_state_in_service);
    } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
      text = context.getString(R.string.not_available);
    } else if (status == LocationProvider.OUT_OF_SERVICE) {
      text = String.format(context.getString(R.string.service_state_out_of_service), "").trim();
    } else {
      text = context.getString(R.string.unknown);
    }

    return context.getString(R.string.gps) + ": " + text;
  }

  /*
   * Location and address
   */

  /**
   * The best last known fix over the providers this app may use, or null when there is none.
   */
  @SuppressLint("MissingPermission")
  public static Location getBestLastKnownLocation(Context context) {
    LocationManager locationManager = SystemServices.getLocationManager(context);
    Location best = null;

    for (String provider : locationManager.getProviders(true)) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && isBetterLocation(location, best)) {
        best = location;
      }
    }

    return best;
  }

  /**
   * Whether the location is a better fix than the current best: newer by more than two minutes
   * wins, older by more than two minutes loses, otherwise the more accurate wins, and a newer one
   * of the same provider that is not much less accurate.
   */
  public static boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      return true;
    }

    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
    boolean isNewer = timeDelta > 0;

    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) {
      return false;
    }

    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    boolean isFromSameProvider = location.getProvider() == null
        ? currentBestLocation.getProvider() == null
        : location.getProvider().equals(currentBestLocation.getProvider());

    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }
    return false;
  }

  /**
   * The address at the coordinates from the geocoder, its lines joined by the separator. "" when
   * the geocoder finds none or fails.
   */
  @SuppressWarnings("deprecation")
  public static String lookupLocationDetails(Context context, double latitude, double longitude) {
    StringBuilder address = new StringBuilder();

    try {
      List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
      if (addresses != null && !addresses.isEmpty()) {
        Address found = addresses.get(0);
        for (int i = 0; i <= found.getMaxAddressLineIndex(); i++) {
          if (i > 0) {
            address.append(AppState.separator);
          }
          address.append(found.getAddressLine(i));
        }
      }
    } catch (Exception e) {
      LogUtil.log("Exception: " + e.fillInStackTrace());
    }

    return address.toString();
  }

  /**
   * Offline there is no address lookup, so the position itself is given, in degrees, minutes and
   * seconds.
   */
  public static String getAddressFromLocation(Context context, Location location) {
    return Location.convert(location.getLatitude(), Location.FORMAT_SECONDS) + AppState.separator
        + Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
  }

  /**
   * Appended to the address: the latitude and longitude in decimal degrees.
   */
  public static String getLocationDescription(Context context, Location location) {
    return AppState.separator + context.getString(R.string.gps_latitude) + ": " + location.getLatitude()
        + AppState.separator + context.getString(R.string.gps_longitude) + ": " + location.getLongitude();
  }
}
