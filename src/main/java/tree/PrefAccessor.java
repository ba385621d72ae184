/*
 * Typed access to the app's default shared preferences, grouped by feature. Each method looks up
 * its key from a string resource and delegates to Preferences, so a key's stored type is set by
 * the getter and setter that use it. Getters give a per-key default when nothing is stored, and
 * every boolean getter defaults to false through getBoolean2. Setters write through apply, so the
 * in-memory value changes at once and the disk write happens in the background. hasIntegerPref is
 * the only method that reads the preference map directly.
 */
package tree;

import android.content.Context;
import android.content.SharedPreferences;

import au.com.lorsaro.droidset.R;

import java.util.Map;

public final class PrefAccessor {
   
   // Search for an integer preference within shared preferences
   public static boolean hasIntegerPref(SharedPreferences sharedPref, String prefName) {
      // Scans every entry from getAll instead of calling contains, because it must also check the
      // stored value's type. Its cost grows with the number of stored preferences.
      Map<String, ?> prefs = sharedPref.getAll();
      
      for (Map.Entry<String, ?> pref : prefs.entrySet()) {
         String key = pref.getKey();
         Object val = pref.getValue();
         
         // Only an exact Integer counts: a key stored as Long, String or Boolean gives false, and
         // an absent key also gives false. Callers can check this before getInt2, since
         // SharedPreferences.getInt throws ClassCastException when the stored type differs.
         if (key.equals(prefName) && val.getClass().equals(Integer.class)) {
            return true;
         }
      }
      
      return false;
   }
   
   /*
    * Boolean preferences
    */
   
   // Notification preference
   public static boolean isNotifyIcon(Context context) {
      // Because the default is false, the icon notification stays off until this preference is
      // saved as true; updateIconNotification cancels it in that case.
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_icon));
   }
   
   /*
    * Boolean preferences
    */
   
   // Utility and Resource preferences
   public static boolean isAppServiceActive(Context context) {
      // buildStatusNotification reads this to add the app-service entry; setAppServiceActive
      // writes the same key.
      return Preferences.getBoolean2(context, context.getString(R.string.code_app_service_active));
   }
   
   public static boolean isDeviceRefresh(Context context) {
      // Like every boolean getter here, it returns false while the key is absent.
      return Preferences.getBoolean2(context, context.getString(R.string.code_device_refresh));
   }
   
   public static boolean isDeviceSave(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_device_save));
   }
   
   public static boolean isDeviceHint(Context context) {
      // An absent key gives false, the same as a stored false, so callers cannot tell the two
      // apart.
      return Preferences.getBoolean2(context, context.getString(R.string.code_device_hint));
   }
   
   public static boolean isGpsChoice(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_gps_choice));
   }
   
   public static boolean isLangAutoChange(Context context) {
      // When true, the persistent notification text gains a language entry.
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_lang_auto_change));
   }
   
   public static boolean isLogAutoSave(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_log_auto_save));
   }
   
   public static boolean isNotifyAll(Context context) {
      // Each notify flag from here on reads its own key and defaults to false.
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_all));
   }
   
   public static boolean isNotifyAutosync(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_autosync));
   }
   
   public static boolean isNotifyBattery(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_battery));
   }
   
   public static boolean isNotifyBluetooth(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_bluetooth));
   }
   
   public static boolean isNotifyDeviceAdmin(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_device_admin));
   }
   
   public static boolean isNotifyFlightMode(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_flight_mode));
   }
   
   public static boolean isNotifyGps(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_gps));
   }
   
   public static boolean isNotifyLang(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_lang));
   }
   
   public static boolean isNotifyMobileNetwork(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_mobile_network));
   }
   
   public static boolean isNotifyPersistentCollapse(Context context) {
      // When true, buildStatusNotification skips the expanded style, so the persistent
      // notification stays on one line.
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_persistent_collapse));
   }
   
   public static boolean isNotifyPower(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_power));
   }
   
   public static boolean isNotifyProcessor(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_processor));
   }
   
   public static boolean isNotifyProfile(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_profile));
   }
   
   public static boolean isNotifyRingerMode(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_ringer_mode));
   }
   
   public static boolean isNotifyScreenBrightness(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_screen_brightness));
   }
   
   public static boolean isNotifyScreenOrientation(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_screen_orientation));
   }
   
   public static boolean isNotifyScreenTimeout(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_screen_timeout));
   }
   
   public static boolean isNotifySecurity(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_security));
   }
   
   public static boolean isNotifyVolume(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_volume));
   }
   
   public static boolean isNotifyUsbTether(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_usb_tether));
   }
   
   public static boolean isNotifyWifi(Context context) {
      return Preferences.getBoolean2(context, context.getString(R.string.code_pref_notify_wifi));
   }
   
   /*
    * Integer preferences
    */
   
   // Utility and Resource preferences
   public static int getAsc(Context context) {
      // Defaults to -1, so a caller can tell an absent key from any stored non-negative value.
      // setAsc writes the same key.
      return Preferences.getInt2(context, context.getString(R.string.code_asc), -1);
   }
   
   /*
    * Integer preferences
    */
   
   public static int getTheme(Context context) {
      // The theme is 0 until setTheme stores another value.
      return Preferences.getInt2(context, context.getString(R.string.code_pref_theme), 0);
   }
   
   /*
    * Telephony preferences
    */
   
   // Auto answer preferences
   public static int getAutoAnswerCall(Context context) {
      // All six auto-answer getters default to 0 when unset.
      return Preferences.getInt2(context, context.getString(R.string.code_auto_answer_call), 0);
   }
   
   public static int getAutoAnswerCallType(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_auto_answer_call_type_selection), 0);
   }
   
   public static int getAutoReject(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_auto_reject), 0);
   }
   
   public static int getAutoRejectTimer(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_auto_reject_timer), 0);
   }
   
   public static int getAutoAnswerSpeaker(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_auto_answer_speaker), 0);
   }
   
   public static int getAutoAnswerTimer(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_auto_answer_timer), 0);
   }
   
   /*
    * Integer preferences
    */
   
   // Battery preference
   public static int getBattery(Context context) {
      // Battery defaults to 0; setBattery writes this key as an int.
      return Preferences.getInt2(context, context.getString(R.string.code_battery), 0);
   }
   
   /*
    * Integer preferences
    */
   
   // Other device preferences
   public static int getDeviceDefault(Context context) {
      // Defaults to -1 like getAsc, marking that no value has been stored.
      return Preferences.getInt2(context, context.getString(R.string.code_device_default), -1);
   }
   
   /*
    * Integer preferences
    */
   
   // Gps preferences
   public static int getGpsAuto(Context context) {
      // The five GPS getters default to 0, and each has a matching setter below.
      return Preferences.getInt2(context, context.getString(R.string.code_gps_auto), 0);
   }
   
   public static int getGpsAutoList(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_gps_auto_list), 0);
   }
   
   public static int getGpsMethod(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_gps_method), 0);
   }
   
   public static int getGpsTimer(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_gps_timer), 0);
   }
   
   public static int getGps(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_gps), 0);
   }
   
   /*
    * Integer preferences
    */
   
   // Help mode default preferences
   public static int getHelpDefault(Context context) {
      // The help default returns -1 until setHelpDefault stores a value.
      return Preferences.getInt2(context, context.getString(R.string.code_help_default), -1);
   }
   
   /*
    * Integer preferences
    */
   
   // Lock preferences
   public static int getScreenLock(Context context) {
      // Screen lock defaults to 0.
      return Preferences.getInt2(context, context.getString(R.string.code_screen_lock), 0);
   }
   
   public static int getLockFaceSensitivity(Context context) {
      // Face sensitivity defaults to 7; getUnlockFaceSensitivity has the same default but reads a
      // separate key, so lock and unlock settings change independently.
      return Preferences.getInt2(context, context.getString(R.string.code_lock_face_sensitivity), 7);
   }
   
   public static int getLockShakeCount(Context context) {
      // The shake count defaults to 2, the same as the wave count and both unlock counts.
      return Preferences.getInt2(context, context.getString(R.string.code_lock_shake_count), 2);
   }
   
   public static int getLockShakeExpiry(Context context) {
      // Defaults to 3000; the unit is left to the caller. The wave and unlock expiries share this
      // default.
      return Preferences.getInt2(context, context.getString(R.string.code_lock_shake_expiry), 3000);
   }
   
   public static int getLockShakeStrength(Context context) {
      // Strength defaults to 1200, the same as getUnlockShakeStrength.
      return Preferences.getInt2(context, context.getString(R.string.code_lock_shake_strength), 1200);
   }
   
   public static int getLockWaveCount(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_lock_wave_count), 2);
   }
   
   public static int getLockWaveExpiry(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_lock_wave_expiry), 3000);
   }
   
   /*
    * Integer preferences
    */
   
   // Log preferences
   public static int getLogAutoDelete(Context context) {
      // All three log getters default to -1 when unset.
      return Preferences.getInt2(context, context.getString(R.string.code_log_auto_delete), -1);
   }
   
   public static int getLogDateOrder(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_log_date_order), -1);
   }
   
   public static int getLogDateSeparator(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_log_date_separator), -1);
   }
   
   /*
    * Notification preferences
    */
   
   public static int getNetworkStateListener(Context context) {
      // Defaults to 0; setNetworkStateListener writes the same key.
      return Preferences.getInt2(context, context.getString(R.string.code_network_state_listener), 0);
   }
   
   public static int getNormalAutoCancel(Context context) {
      // Default 0 makes NotificationHelper.getAutoCancelTimeout return no timeout; stored values
      // 1, 2 and 3 become 10, 15 and 30 seconds.
      return Preferences.getInt2(context, context.getString(R.string.code_pref_notify_normal_auto_cancel), 0);
   }
   
   /*
    * Integer preferences
    */
   
   // Default profile preferences
   public static int getPrefDefault(Context context) {
      // Defaults to -1 and is written by setPrefDefault.
      return Preferences.getInt2(context, context.getString(R.string.code_pref_default), -1);
   }
   
   /*
    * Integer preferences
    */
   
   // Processor and Power preferences
   public static int getCpu(Context context) {
      // CPU defaults to 0.
      return Preferences.getInt2(context, context.getString(R.string.code_cpu), 0);
   }
   
   /*
    * Integer preferences
    */
   
   // Unlock preferences
   public static int getScreenUnlock(Context context) {
      // The unlock getters mirror the lock group, with their own keys and the same defaults.
      return Preferences.getInt2(context, context.getString(R.string.code_screen_unlock), 0);
   }
   
   public static int getUnlockAction(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_action), 0);
   }
   
   public static int getUnlockTry(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_try), 0);
   }
   
   public static int getUnlockFaceSensitivity(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_face_sensitivity), 7);
   }
   
   public static int getUnlockShakeCount(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_shake_count), 2);
   }
   
   public static int getUnlockShakeExpiry(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_shake_expiry), 3000);
   }
   
   public static int getUnlockShakeStrength(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_shake_strength), 1200);
   }
   
   public static int getUnlockWaveCount(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_wave_count), 2);
   }
   
   public static int getUnlockWaveExpiry(Context context) {
      return Preferences.getInt2(context, context.getString(R.string.code_unlock_wave_expiry), 3000);
   }
   
   /*
    * String preferences
    */
   
   // Language preference
   public static String getLang(Context context) {
      // Returns "en_AU" until setLang stores a value.
      return Preferences.getString2(context, context.getString(R.string.code_pref_lang), "en_AU");
   }
   
   /*
    * String preferences
    */
   
   // Utility and Resource preferences
   public static String getLogDate(Context context) {
      // Defaults to null, so callers must handle the case where no log date has been saved.
      return Preferences.getString2(context, context.getString(R.string.code_log_date), null);
   }
   
   /*
    * Setters
    */
   
   // Utility and Resource preferences
   public static void setAppServiceActive(Context context, boolean appServiceActive) {
      // Thanks to apply, a getter called straight after sees the new value, while any disk write
      // failure goes unreported.
      Preferences.putBoolean2(context, context.getString(R.string.code_app_service_active), appServiceActive);
   }
   
   public static void setAsc(Context context, int operatorId) {
      // The value passed as operatorId is stored under the key getAsc reads.
      Preferences.putInt2(context, context.getString(R.string.code_asc), operatorId);
   }
   
   /*
    * Setters
    */
   
   public static void setTheme(Context context, int theme) {
      Preferences.putInt2(context, context.getString(R.string.code_pref_theme), theme);
   }
   
   /*
    * Setters
    */
   
   // Battery preferences
   public static void setBattery(Context context, int battery) {
      // Stored as an int, so reading this key with another typed getter would throw
      // ClassCastException.
      Preferences.putInt2(context, context.getString(R.string.code_battery), battery);
   }
   
   /*
    * Setters
    */
   
   // Other device preferences
   public static void setDeviceDefault(Context context, int deviceDefault) {
      Preferences.putInt2(context, context.getString(R.string.code_device_default), deviceDefault);
   }
   
   /*
    * Setters
    */
   
   // Gps preferences
   public static void setGps(Context context, int gps) {
      Preferences.putInt2(context, context.getString(R.string.code_gps), gps);
   }
   
   public static void setGpsAuto(Context context, int gpsAuto) {
      Preferences.putInt2(context, context.getString(R.string.code_gps_auto), gpsAuto);
   }
   
   public static void setGpsAutoList(Context context, int gpsAutoList) {
      Preferences.putInt2(context, context.getString(R.string.code_gps_auto_list), gpsAutoList);
   }
   
   public static void setGpsMethod(Context context, int gpsMethod) {
      Preferences.putInt2(context, context.getString(R.string.code_gps_method), gpsMethod);
   }
   
   public static void setGpsTimer(Context context, int gpsTimer) {
      Preferences.putInt2(context, context.getString(R.string.code_gps_timer), gpsTimer);
   }
   
   /*
    * Setters
    */
   
   // Help mode default preferences
   public static void setHelpDefault(Context context, int helpDefault) {
      Preferences.putInt2(context, context.getString(R.string.code_help_default), helpDefault);
   }
   
   /*
    * Setters
    */
   
   public static void setNetworkStateListener(Context context, int networkStateListener) {
      Preferences.putInt2(context, context.getString(R.string.code_network_state_listener), networkStateListener);
   }
   
   /*
    * Setters
    */
   
   // Default profile preferences
   public static void setPrefDefault(Context context, int prefDefault) {
      Preferences.putInt2(context, context.getString(R.string.code_pref_default), prefDefault);
   }
   
   /*
    * Setters
    */
   
   // Utility and Resource preferences
   public static void setTimeoutValue(Context context, int timeoutValue) {
      // Stored under code_timeout_value as an int.
      Preferences.putInt2(context, context.getString(R.string.code_timeout_value), timeoutValue);
   }
   
   /*
    * Setters
    */
   
   // Language preference
   public static void setLang(Context context, String lang) {
      // Passing null removes the key, because putString with null acts as remove, and getLang then
      // falls back to "en_AU".
      Preferences.putString2(context, context.getString(R.string.code_pref_lang), lang);
   }
   
   /*
    * Setters
    */
   
   // Utility and Resource preferences
   public static void setLogDate(Context context, String logDate) {
      // Passing null removes the key, and getLogDate then returns its null default.
      Preferences.putString2(context, context.getString(R.string.code_log_date), logDate);
   }
}
