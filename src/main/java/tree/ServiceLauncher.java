/*
 * Builds explicit intents for the app's background services and starts or stops them according to
 * each feature's preference checks. Most start methods test their feature first and do nothing
 * when it is off; several then send a stop action followed by a start action, so a running service
 * receives stop before start. When SdkVersion.isSdkAbove25 is true the intent is passed to
 * startForegroundService and then also to startService. Stop methods call stopService, some only
 * after the feature is turned off, or send a stop action through startService instead.
 * hasAnyEnabledService links the feature checks to PersistentRemoteService.
 */
package tree;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import au.com.lorsaro.droidset.service.AudioService;
import au.com.lorsaro.droidset.service.BatteryService;
import au.com.lorsaro.droidset.service.BluetoothService;
import au.com.lorsaro.droidset.service.DockService;
import au.com.lorsaro.droidset.service.FlightService;
import au.com.lorsaro.droidset.service.GpsService;
import au.com.lorsaro.droidset.service.LocaleService;
import au.com.lorsaro.droidset.service.LogAutoDeleteService;
import au.com.lorsaro.droidset.service.NetworkListenerService;
import au.com.lorsaro.droidset.service.NetworkService;
import au.com.lorsaro.droidset.service.NotificationService;
import au.com.lorsaro.droidset.service.PersistentRemoteService;
import au.com.lorsaro.droidset.service.PowerService;
import au.com.lorsaro.droidset.service.ProcessorService;
import au.com.lorsaro.droidset.service.ProfileService;
import au.com.lorsaro.droidset.service.ScreenBrightnessService;
import au.com.lorsaro.droidset.service.ScreenService;
import au.com.lorsaro.droidset.service.ScreenTimeoutService;
import au.com.lorsaro.droidset.service.SensorService;
import au.com.lorsaro.droidset.service.SyncService;
import au.com.lorsaro.droidset.service.TelephonyService;
import au.com.lorsaro.droidset.service.TetheringService;
import au.com.lorsaro.droidset.service.WifiService;

/**
 * Starts and stops the app's services depending on their settings.
 *
 */
public final class ServiceLauncher {

    /**
     * If any of the services are enabled then the PersistentRemoteService will also be enabled.
     * @return True if at least 1 service is enabled.
     */
    public static boolean hasAnyEnabledService(Context context) {
        // Combines with OR the same eleven checks that gate the start methods for sensor, profile,
        // battery, dock, log auto-delete, network listener, telephony, power, locale, processor
        // and sync services. Compact mode, which gates NotificationService, is not among them.
        return (SensorUtils.isQuietModeActive(context)
                || ProfileAlarms.hasProfiles(context)
                || BatteryInfo.isReportingEnabled(context)
                || GpsUtils.isGpsLogModeTwoOrThree(context)
                || LogAutoDeleteUtils.isLogAutoDeleteEnabled(context)
                || TelephonyNetworkUtils.isNetworkServiceEnabled(context)
                || AutoAnswer.isAutoAnswerEnabled(context)
                || GpsUtils.isGpsLogModeOneOrThree(context)
                || PrefAccessor.isLangAutoChange(context)
                || CpuInfo.isCpuReportEnabled(context)
                || AutoSyncUtils.isAutoSyncModeValid(context)
        );
    }

    /**
     * Each builder returns a new explicit intent on every call, so an action set by one caller
     * never affects the intent another caller gets.
     */
    public static Intent audioIntent(Context context) {
        return new Intent(context, AudioService.class);
    }

    private static Intent batteryIntent(Context context) {
        return new Intent(context, BatteryService.class);
    }

    public static Intent bluetoothIntent(Context context) {
        return new Intent(context, BluetoothService.class);
    }

    private static Intent dockIntent(Context context) {
        return new Intent(context, DockService.class);
    }

    public static Intent flightIntent(Context context) {
        return new Intent(context, FlightService.class);
    }

    public static Intent gpsIntent(Context context) {
        return new Intent(context, GpsService.class);
    }

    private static Intent localeIntent(Context context) {
        return new Intent(context, LocaleService.class);
    }

    private static Intent networkIntent(Context context) {
        return new Intent(context, NetworkService.class);
    }

    private static Intent networkListenerIntent(Context context) {
        return new Intent(context, NetworkListenerService.class);
    }

    private static Intent notificationIntent(Context context) {
        return new Intent(context, NotificationService.class);
    }

    private static Intent persistentRemoteIntent(Context context) {
        return new Intent(context, PersistentRemoteService.class);
    }

    private static Intent powerIntent(Context context) {
        return new Intent(context, PowerService.class);
    }

    private static Intent processorIntent(Context context) {
        return new Intent(context, ProcessorService.class);
    }

    private static Intent profileIntent(Context context) {
        return new Intent(context, ProfileService.class);
    }

    public static Intent screenIntent(Context context) {
        return new Intent(context, ScreenService.class);
    }

    public static Intent screenBrightnessIntent(Context context) {
        return new Intent(context, ScreenBrightnessService.class);
    }

    private static Intent screenTimeoutIntent(Context context) {
        return new Intent(context, ScreenTimeoutService.class);
    }

    private static Intent sensorIntent(Context context) {
        return new Intent(context, SensorService.class);
    }

    private static Intent syncIntent(Context context) {
        return new Intent(context, SyncService.class);
    }

    private static Intent telephonyIntent(Context context) {
        return new Intent(context, TelephonyService.class);
    }

    public static Intent tetheringIntent(Context context) {
        return new Intent(context, TetheringService.class);
    }

    private static Intent wifiIntent(Context context) {
        return new Intent(context, WifiService.class);
    }

    public static void startBatteryService(Context context) {
        if (BatteryInfo.isReportingEnabled(context)) {
            Intent service = batteryIntent(context);

            // The stop action is sent before the start action, so a BatteryService that is already
            // running receives stop and then start.
            service.setAction(BatteryService.ACTION_STOP);
            // On these versions the same intent goes to startForegroundService and then to
            // startService as well, so each action is sent through both calls.
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            // startService runs on every version; on the newer ones it follows the foreground
            // call.
            context.startService(service);
            service.setAction(BatteryService.ACTION_START);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);

        }
    }

    public static void startDockService(Context context) {
        // DockService is gated on isGpsLogModeTwoOrThree and started with no action set.
        if (GpsUtils.isGpsLogModeTwoOrThree(context)) {
            Intent service = dockIntent(context);

            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startLocaleService(Context context) {
        if (PrefAccessor.isLangAutoChange(context)) {
            Intent service = localeIntent(context);

            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startLogAutoDeleteService(Context context) {
        if (LogAutoDeleteUtils.isLogAutoDeleteEnabled(context)) {
            Intent service = new Intent(context, LogAutoDeleteService.class);

            // Same stop-then-start pair as startBatteryService, using the stopAction and
            // startAction strings of LogAutoDeleteService.
            service.setAction(LogAutoDeleteService.stopAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
            service.setAction(LogAutoDeleteService.startAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startNetworkService(Context context) {
        // The intent is built before the check because startService runs regardless; the network
        // auto-sync mode only decides whether startForegroundService is also called.
        Intent service = networkIntent(context);

        if (AutoSyncUtils.isAutoSyncNetworkMode(context)) {
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
        }
        context.startService(service);
    }

    public static void startNetworkListenerService(Context context) {
        if (TelephonyNetworkUtils.isNetworkServiceEnabled(context)) {
            Intent service = networkListenerIntent(context);

            // Same stop-then-start pair, sent only while the network service preference is on.
            service.setAction(NetworkListenerService.stopAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
            service.setAction(NetworkListenerService.startAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startNotificationService(Context context) {
        // NotificationService is restarted only in compact mode, a condition hasAnyEnabledService
        // does not include.
        if (ModeCheckUtils.isCompactMode(context)) {
            Intent service = notificationIntent(context);

            service.setAction(NotificationService.stopAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
            service.setAction(NotificationService.startAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startPersistentRemoteService(Context context) {
        // PersistentRemoteService starts only while at least one feature in hasAnyEnabledService
        // is on; stopPersistentRemoteService stops it with no such check.
        if (hasAnyEnabledService(context)) {
            Intent service = persistentRemoteIntent(context);

            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startPowerService(Context context) {
        // PowerService is gated on isGpsLogModeOneOrThree; when both this and
        // isGpsLogModeTwoOrThree hold, the dock and power services both run.
        if (GpsUtils.isGpsLogModeOneOrThree(context)) {
            Intent service = powerIntent(context);

            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startProcessorService(Context context) {
        if (CpuInfo.isCpuReportEnabled(context)) {
            Intent service = processorIntent(context);

            // Same stop-then-start pair, sent only while CPU reporting is enabled.
            service.setAction(ProcessorService.stopAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
            service.setAction(ProcessorService.startAction);
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startProfileService(Context context) {
        if (ProfileAlarms.hasProfiles(context)) {
            Intent service = profileIntent(context);

            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startScreenTimeoutService(Context context) {
        // Starts ScreenTimeoutService with no preference check, unlike most start methods here.
        Intent service = screenTimeoutIntent(context);

        if (SdkVersion.isSdkAbove25()) {
            context.startForegroundService(service);
        }
        context.startService(service);
    }

    public static void startSensorService(Context context) {
        if (SensorUtils.isQuietModeActive(context)) {
            Intent service = sensorIntent(context);

            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
            context.startService(service);
        }
    }

    public static void startSyncService(Context context) {
        // startService is always called; startForegroundService is added only when
        // isAutoSyncModeValid holds.
        Intent service = syncIntent(context);

        if (AutoSyncUtils.isAutoSyncModeValid(context)) {
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
        }
        context.startService(service);
    }

    public static void startTelephonyService(Context context) {
        if (AutoAnswer.isAutoAnswerEnabled(context)) {
            Intent service = telephonyIntent(context);

            // Where isSdkAbove22 is true nothing is sent unless both READ_CONTACTS and
            // READ_PHONE_STATE are granted; the stop-then-start pair then also uses the foreground
            // call where isSdkAbove25 holds.
            if (SdkVersion.isSdkAbove22()) {
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    service.setAction(TelephonyService.ACTION_STOP);
                    if (SdkVersion.isSdkAbove25()) {
                        context.startForegroundService(service);
                    }
                    context.startService(service);
                    service.setAction(TelephonyService.ACTION_START);
                    if (SdkVersion.isSdkAbove25()) {
                        context.startForegroundService(service);
                    }
                    context.startService(service);
                }
            } else {
                // Older versions skip the permission check and send both actions through
                // startService only.
                service.setAction(TelephonyService.ACTION_STOP);
                context.startService(service);
                service.setAction(TelephonyService.ACTION_START);
                context.startService(service);
            }
        }
    }

    public static void startWifiService(Context context) {
        // Like startSyncService, startService always runs and the Wi-Fi auto-sync mode only adds
        // the foreground call.
        Intent service = wifiIntent(context);

        if (AutoSyncUtils.isAutoSyncWifiMode(context)) {
            if (SdkVersion.isSdkAbove25()) {
                context.startForegroundService(service);
            }
        }
        context.startService(service);
    }

    /**
     * stopService is called with no preference check, as in the other unconditional stops for the
     * bluetooth, flight, GPS, screen, brightness, timeout, sensor, tethering and persistent remote
     * services.
     */
    public static void stopAudioService(Context context) {
        Intent service = audioIntent(context);

        context.stopService(service);
    }

    /**
     * Sends only the stop action, as a start command through startService rather than stopService,
     * and whatever the battery preference; no foreground call is made.
     */
    public static void sendBatteryAction(Context context) {
        Intent service = batteryIntent(context);

        service.setAction(BatteryService.ACTION_STOP);
        context.startService(service);
    }

    public static void stopBluetoothService(Context context) {
        Intent service = bluetoothIntent(context);

        context.stopService(service);
    }

    public static void stopDockService(Context context) {
        // Stops DockService only once its GPS log mode no longer calls for it; otherwise the call
        // does nothing.
        if (!GpsUtils.isGpsLogModeTwoOrThree(context)) {
            Intent service = dockIntent(context);
            context.stopService(service);
        }
    }

    public static void stopFlightService(Context context) {
        Intent service = flightIntent(context);

        context.stopService(service);
    }

    public static void stopGpsService(Context context) {
        Intent service = gpsIntent(context);

        context.stopService(service);
    }

    public static void stopLocaleService(Context context) {
        if (!PrefAccessor.isLangAutoChange(context)) {
            Intent service = localeIntent(context);
            context.stopService(service);
        }
    }

    /**
     * Sends only LogAutoDeleteService's stopAction through startService, with no preference check.
     */
    public static void sendLogAutoDeleteAction(Context context) {
        Intent service = new Intent(context, LogAutoDeleteService.class);

        service.setAction(LogAutoDeleteService.stopAction);
        context.startService(service);
    }

    public static void stopNetworkService(Context context) {
        // Mirrors the foreground condition of startNetworkService: stops only when the network
        // auto-sync mode is off.
        if (!AutoSyncUtils.isAutoSyncNetworkMode(context)) {
            context.stopService(networkIntent(context));
        }
    }

    /**
     * Sends only the stop action through startService, whatever the network service preference.
     */
    public static void sendNetworkListenerAction(Context context) {
        Intent service = networkListenerIntent(context);

        service.setAction(NetworkListenerService.stopAction);
        context.startService(service);
    }

    /**
     * Sends only the stop action through startService, whatever compact mode says.
     */
    public static void sendNotificationAction(Context context) {
        Intent service = notificationIntent(context);

        service.setAction(NotificationService.stopAction);
        context.startService(service);
    }

    public static void stopPersistentRemoteService(Context context) {
        Intent service = persistentRemoteIntent(context);

        context.stopService(service);
    }

    public static void stopPowerService(Context context) {
        // Stops PowerService only when isGpsLogModeOneOrThree no longer holds.
        if (!GpsUtils.isGpsLogModeOneOrThree(context)) {
            context.stopService(powerIntent(context));
        }
    }

    /**
     * Sends only the stop action through startService, whatever the CPU report preference.
     */
    public static void sendProcessorAction(Context context) {
        Intent service = processorIntent(context);

        service.setAction(ProcessorService.stopAction);
        context.startService(service);
    }

    public static void stopProfileService(Context context) {
        // Stops ProfileService only once no profiles remain.
        if (!ProfileAlarms.hasProfiles(context)) {
            context.stopService(profileIntent(context));
        }
    }

    public static void stopScreenService(Context context) {
        Intent service = screenIntent(context);

        context.stopService(service);
    }

    public static void stopScreenBrightnessService(Context context) {
        Intent service = screenBrightnessIntent(context);

        context.stopService(service);
    }

    public static void stopScreenTimeoutService(Context context) {
        Intent service = screenTimeoutIntent(context);

        context.stopService(service);
    }

    public static void stopSensorService(Context context) {
        // Unlike startSensorService, stops without checking quiet mode.
        Intent service = sensorIntent(context);

        context.stopService(service);
    }

    public static void stopSyncService(Context context) {
        // Stops SyncService only when isAutoSyncModeValid no longer holds, the same test
        // startSyncService uses for the foreground call.
        if (!AutoSyncUtils.isAutoSyncModeValid(context)) {
            context.stopService(syncIntent(context));
        }
    }

    public static void sendTelephonyAction(Context context) {
        // Sends the stop action only after auto-answer is disabled, with the same permission test
        // as startTelephonyService where isSdkAbove22 holds; without both permissions nothing is
        // sent.
        if (!AutoAnswer.isAutoAnswerEnabled(context)) {
            Intent service = telephonyIntent(context);

            if (SdkVersion.isSdkAbove22()) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    service.setAction(TelephonyService.ACTION_STOP);
                    context.startService(service);
                }
            } else {
                service.setAction(TelephonyService.ACTION_STOP);
                context.startService(service);
            }
        }
    }

    public static void stopTetheringService(Context context) {
        Intent service = tetheringIntent(context);

        context.stopService(service);
    }

    public static void stopWifiService(Context context) {
        // Stops WifiService only when the Wi-Fi auto-sync mode is off.
        if (!AutoSyncUtils.isAutoSyncWifiMode(context)) {
            context.stopService(wifiIntent(context));
        }
    }
}
