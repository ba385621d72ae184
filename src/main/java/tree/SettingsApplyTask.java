/*
 * Applies a saved settings profile in the background, then reports it. The profile covers Wi-Fi,
 * mobile data, Bluetooth, auto-rotate, ringer mode, volumes, brightness, screen timeout,
 * auto-sync, airplane mode and theme. applySettings works through these groups in a fixed order
 * and re-reads the weakly held context for each group. Switches change only when the requested and
 * current states differ, and numeric values are clamped into range first. It returns one formatted
 * active-profile line, also logged with a UTC timestamp, which onPostExecute posts as a
 * notification when profile notifications are on.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spanned;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingsApplyTask extends AsyncTask {
    private static final String tag = ClassNames.getSimpleClassName(SettingsApplyTask.class);
    /**
     * Used only in the theme step, to reload the activity after the new theme is stored.
     */
    private final ActivityReloader helper = new ActivityReloader();
    protected final WeakReference<Context> contextRef;
    /**
     * title and message only feed the active-profile text; the remaining fields are the requested
     * values, which applySettings clamps in place.
     */
    private String title;
    private String message;
    private int theme;
    private boolean wifiEnabled;
    private boolean dataEnabled;
    private boolean bluetoothEnabled;
    private boolean autoRotate;
    private int ringerMode;
    private int alarmVolume;
    private int mediaVolume;
    private int notificationVolume;
    private int ringVolume;
    private int systemVolume;
    private int callVolume;
    private boolean autoBrightness;
    private int brightnessValue;
    private int sleepTimeout;
    private boolean autoSyncEnabled;
    private boolean airplaneMode;

    /**
     * Takes every requested value as given; out-of-range numbers are corrected only later, in
     * applySettings.
     */
    public SettingsApplyTask(Context context, String title, String message, int theme, boolean wifiEnabled, boolean dataEnabled, boolean bluetoothEnabled, boolean autoRotate, int ringerMode, int alarmVolume, int mediaVolume, int notificationVolume, int ringVolume, int systemVolume, int callVolume, boolean autoBrightness, int brightnessValue, int sleepTimeout, boolean autoSyncEnabled, boolean airplaneMode) {
        this.contextRef = new WeakReference<>(context);
        this.title = title;
        this.message = message;
        this.theme = theme;
        this.wifiEnabled = wifiEnabled;
        this.dataEnabled = dataEnabled;
        this.bluetoothEnabled = bluetoothEnabled;
        this.autoRotate = autoRotate;
        this.ringerMode = ringerMode;
        this.alarmVolume = alarmVolume;
        this.mediaVolume = mediaVolume;
        this.notificationVolume = notificationVolume;
        this.ringVolume = ringVolume;
        this.systemVolume = systemVolume;
        this.callVolume = callVolume;
        this.autoBrightness = autoBrightness;
        this.brightnessValue = brightnessValue;
        this.sleepTimeout = sleepTimeout;
        this.autoSyncEnabled = autoSyncEnabled;
        this.airplaneMode = airplaneMode;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return this.applySettings();
    }

    private ArrayList<CharSequence> applySettings() {
        // Stays empty if the context is already gone, so onPostExecute then does nothing.
        ArrayList<CharSequence> list = new ArrayList<>();
        Context context = this.contextRef.get();
        if (context != null) {
            Context wifiContext = this.contextRef.get();
            if (wifiContext != null) {
                // Wi-Fi is changed only when the requested and current states differ, so an
                // already matching state causes no call.
                if (this.wifiEnabled && !WifiDetails.isWifiEnabled2(wifiContext)) {
                    WifiDetails.enableWifi(wifiContext);
                } else if (!this.wifiEnabled && WifiDetails.isWifiEnabled2(wifiContext)) {
                    WifiDetails.disableWifi(wifiContext);
                }
            }

            Context dataContext = this.contextRef.get();
            if (dataContext != null) {
                // A failure in the data step is logged and does not stop the later steps.
                try {
                    // Above SDK 20, data is touched only when mobileDataControlEnabled is set; at
                    // 20 or below it always may be. In either case a missing SIM leaves data
                    // alone.
                    if (SdkVersion.isSdkAtMost20() || AppState.mobileDataControlEnabled) {
                        if (SdkVersion.isSdkAbove20() && AppState.mobileDataControlEnabled && !TelephonyNetworkUtils.isSimAbsent(dataContext)) {
                            // Toggles only while a SIM is present and the requested and current
                            // mobile-data states differ.
                            if (this.dataEnabled != TelephonyNetworkUtils.isMobileDataEnabled(dataContext)) {
                                TelephonyNetworkUtils.toggleMobileData(dataContext);
                            }
                        } else if (SdkVersion.isSdkAtMost20() && !TelephonyNetworkUtils.isSimAbsent(dataContext) && this.dataEnabled != TelephonyNetworkUtils.isMobileDataEnabled(dataContext)) {
                            TelephonyNetworkUtils.toggleMobileData(dataContext);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception: " + e.fillInStackTrace());
                }
            }

            // Bluetooth needs no context, so this step runs without re-reading the reference.
            if (this.bluetoothEnabled && !BluetoothUtil.isBluetoothEnabled()) {
                BluetoothUtil.enableBluetooth();
            } else if (!this.bluetoothEnabled && BluetoothUtil.isBluetoothEnabled()) {
                BluetoothUtil.disableBluetooth();
            }

            Context rotateContext = this.contextRef.get();
            if (rotateContext != null) {
                // Auto-rotate is toggled rather than set, so the toggle runs only when the
                // requested and current states differ.
                if (this.autoRotate != DisplaySettings.isAutoRotateEnabled(rotateContext)) {
                    DisplaySettings.toggleAutoRotate(rotateContext);
                }
            }

            Context ringerContext = this.contextRef.get();
            if (ringerContext != null) {
                // A ringer mode of 0 or below leaves the ringer alone; values above 4 are replaced
                // by the current mode from getRingerMode2.
                if (this.ringerMode < 0) {
                    this.ringerMode = 0;
                }

                if (this.ringerMode != 0) {
                    if (this.ringerMode > 4) {
                        this.ringerMode = AudioHelper.getRingerMode2(ringerContext);
                    }

                    Context vibratorContext = this.contextRef.get();
                    // With a vibrator, the option is shifted down by one: 1 sets 0, 2 sets 1, 3
                    // sets 2 and 4 sets 3. Without a vibrator, 1 sets 0, 2 sets 2, and 3 or 4 set
                    // nothing.
                    if (vibratorContext != null ? (new VibratorCheck(vibratorContext)).hasVibrator2() : false) {
                        this.ringerMode--;
                        AudioHelper.setRingerMode(ringerContext, this.ringerMode);
                    } else if (this.ringerMode == 1) {
                        AudioHelper.setRingerMode(ringerContext, 0);
                    } else if (this.ringerMode == 2) {
                        AudioHelper.setRingerMode(ringerContext, 2);
                    }
                }
            }

            Context volumeContext = this.contextRef.get();
            if (volumeContext != null) {
                // Each volume is clamped to the range 0 to the stream maximum from AudioHelper
                // before it is set. For example, alarmVolume 20 with a maximum of 7 sets 7, and -3
                // sets 0.
                if (this.alarmVolume < 0) {
                    this.alarmVolume = 0;
                }

                if (this.alarmVolume > AudioHelper.getAlarmMaxVolume(volumeContext)) {
                    this.alarmVolume = AudioHelper.getAlarmMaxVolume(volumeContext);
                }

                AudioHelper.setAlarmVolume(volumeContext, this.alarmVolume);
                if (this.mediaVolume < 0) {
                    this.mediaVolume = 0;
                }

                if (this.mediaVolume > AudioHelper.getMusicMaxVolume(volumeContext)) {
                    this.mediaVolume = AudioHelper.getMusicMaxVolume(volumeContext);
                }

                AudioHelper.setMusicVolume(volumeContext, this.mediaVolume);
                if (this.notificationVolume < 0) {
                    this.notificationVolume = 0;
                }

                if (this.notificationVolume > AudioHelper.getNotificationMaxVolume(volumeContext)) {
                    this.notificationVolume = AudioHelper.getNotificationMaxVolume(volumeContext);
                }

                AudioHelper.setNotificationVolume(volumeContext, this.notificationVolume);
                // Ring and call volumes are set only while a SIM is present; without one they stay
                // at their current level.
                if (!TelephonyNetworkUtils.isSimAbsent(volumeContext)) {
                    if (this.ringVolume < 0) {
                        this.ringVolume = 0;
                    }

                    if (this.ringVolume > AudioHelper.getRingMaxVolume(volumeContext)) {
                        this.ringVolume = AudioHelper.getRingMaxVolume(volumeContext);
                    }

                    AudioHelper.setRingVolume(volumeContext, this.ringVolume);
                    if (this.callVolume < 0) {
                        this.callVolume = 0;
                    }

                    if (this.callVolume > AudioHelper.getVoiceMaxVolume(volumeContext)) {
                        this.callVolume = AudioHelper.getVoiceMaxVolume(volumeContext);
                    }

                    AudioHelper.setVoiceVolume(volumeContext, this.callVolume);
                }

                if (this.systemVolume < 0) {
                    this.systemVolume = 0;
                }

                if (this.systemVolume > AudioHelper.getSystemMaxVolume(volumeContext)) {
                    this.systemVolume = AudioHelper.getSystemMaxVolume(volumeContext);
                }

                // System volume is clamped and set whether or not a SIM is present.
                AudioHelper.setSystemVolume(volumeContext, this.systemVolume);
            }

            Context brightnessContext = this.contextRef.get();
            if (brightnessContext != null) {
                if (this.autoBrightness != DisplaySettings.isAutoBrightness(brightnessContext)) {
                    DisplaySettings.setAutoBrightness(brightnessContext, this.autoBrightness);
                }

                // Manual brightness is written only when the request differs from the current
                // value both as it is and when scaled by 100. For example, a current 0.5 with a
                // request of 50 is left alone. With auto brightness this step is skipped entirely.
                if (!this.autoBrightness && this.brightnessValue != DisplaySettings.getBrightness(brightnessContext) && DisplaySettings.getBrightness(brightnessContext) * 100.0F != (float)this.brightnessValue) {
                    DisplaySettings.setBrightness(brightnessContext, (float)this.brightnessValue);
                }
            }

            Context timeoutContext = this.contextRef.get();
            if (timeoutContext != null) {
                if (this.sleepTimeout < 0) {
                    this.sleepTimeout = 0;
                }

                // 0 or below keeps the current timeout; values above 9 are clamped to 9.
                if (this.sleepTimeout != 0) {
                    if (this.sleepTimeout > 9) {
                        this.sleepTimeout = 9;
                    }

                    // Map the chosen timeout option to milliseconds
                    int timeoutMillis;
                    // Options 2 to 9 map to 15 s, 30 s, and 1, 2, 5, 10, 30 and 60 minutes; option
                    // 1 uses AppState.noScreenTimeout.
                    if (this.sleepTimeout == 1) {
                        timeoutMillis = AppState.noScreenTimeout;
                    } else if (this.sleepTimeout == 2) {
                        timeoutMillis = 15000;
                    } else if (this.sleepTimeout == 3) {
                        timeoutMillis = 30000;
                    } else if (this.sleepTimeout == 4) {
                        timeoutMillis = 60000;
                    } else if (this.sleepTimeout == 5) {
                        timeoutMillis = 120000;
                    } else if (this.sleepTimeout == 6) {
                        timeoutMillis = 300000;
                    } else if (this.sleepTimeout == 7) {
                        timeoutMillis = 600000;
                    } else if (this.sleepTimeout == 8) {
                        timeoutMillis = 1800000;
                    } else if (this.sleepTimeout == 9) {
                        timeoutMillis = 3600000;
                    } else {
                        timeoutMillis = 0;
                    }

                    // Above SDK 16, option 1 sets 86400000 ms, which is 24 hours, on the device,
                    // while the stored preference still receives the option's mapped value.
                    if (SdkVersion.isSdkAbove16() && this.sleepTimeout == 1) {
                        DisplaySettings.setScreenTimeout(timeoutContext, 86400000);
                    } else {
                        DisplaySettings.setScreenTimeout(timeoutContext, timeoutMillis);
                    }

                    PrefAccessor.setTimeoutValue(timeoutContext, timeoutMillis);
                }
            }

            Context syncContext = this.contextRef.get();
            if (syncContext != null) {
                // Turning sync on calls toggleAutoSync and turning it off calls disableAutoSync; a
                // matching state makes neither call.
                if (this.autoSyncEnabled && !AutoSyncUtils.isMasterSyncEnabled()) {
                    AutoSyncUtils.toggleAutoSync(syncContext);
                } else if (!this.autoSyncEnabled && AutoSyncUtils.isMasterSyncEnabled()) {
                    AutoSyncUtils.disableAutoSync(syncContext);
                }
            }

            Context airplaneContext = this.contextRef.get();
            if (airplaneContext != null) {
                // Airplane mode is toggled only on a mismatch, as the last device setting before
                // the result line is built.
                if (this.airplaneMode != AirplaneMode.isAirplaneModeOn(airplaneContext)) {
                    AirplaneMode.toggleAirplaneMode(airplaneContext);
                }
            }

            // The active-profile line is built after all settings are applied, from prof_active
            // with title and message, and it is the only list entry.
            Spanned activeText = LinkOpener.formatHtml(context.getString(R.string.prof_active), this.title, this.message);
            list.add(activeText);
            // The same line goes to the log with a UTC timestamp prefix before any theme reload.
            LogFileManager.writeLogWithHash(context, FormatUtils.utcTimestampPrefix() + activeText);
            Context themeContext = this.contextRef.get();
            if (themeContext != null) {
                // 0 or negative keeps the current theme. Values above 3 are clamped to 3. The spinner
                // position counts "please select" at 0, so the stored theme is position - 1.
                if (this.theme >= 0 && this.theme != 0) {
                    if (this.theme > 3) {
                        this.theme = 3;
                    }

                    PrefAccessor.setTheme(themeContext, this.theme - 1);
                    AppState.layoutDirty = true;
                    AppState.dataDirty = true;
                    // Called last, after the theme and both dirty flags are stored.
                    this.helper.reload(themeContext);
                }
            }
        }

        return list;
    }

    @Override
    protected void onPostExecute(Object result) {
        ArrayList list = (ArrayList)result;
        super.onPostExecute(list);
        Context context = this.contextRef.get();
        if (list != null && !list.isEmpty() && context != null) {
            for (int i = 0; i < list.size(); ++i) {
                // Only the last entry, the active-profile line, is notified, and only when profile
                // notifications are on; notify-all is not checked here.
                if (list.size() - i == 1 && PrefAccessor.isNotifyProfile(context)) {
                    NotificationHelper.showNormalNotification(context, String.valueOf(list.get(i)));
                }
            }

            list.clear();
        }

    }
}
