/*
 * Reacts to the charger being plugged in or unplugged. Each event sets powerChanged, queues a
 * BatteryInfoTask2 with the plugged flag, recomputes auto-sync and may restart the device screen,
 * in that order. With API above 16, GPS log mode one or three and the GPS preference on, plugging
 * into AC with GPS off opens TimerActivity. Unplugging with GPS on queues a ShellCommandTask.
 * refreshAutoSyncState reads live power and network state rather than the broadcast's action.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.TimerActivity;

public final class PowerReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null)
        {
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED"))
            {
                AppState.powerChanged = true;
                postPowerState(context, true);
                refreshAutoSyncState(context);
                launchDeviceActivity(context);

                if (SdkVersion.isSdkAbove16() && GpsUtils.isGpsLogModeOneOrThree(context)
                        && PrefAccessor.isGpsChoice(context))
                {
                    // The plug type comes from BatteryInfo rather than from the broadcast, and
                    // only a value that isAcPlugged accepts starts the timer.
                    if (!GpsUtils.isGpsEnabled(context) && BatteryInfo.isAcPlugged(BatteryInfo.getPluggedState(context)))
                    {
                        final Intent timerIntent = new Intent(context, TimerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(timerIntent);
                    }
                }
            }
            else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED"))
            {
                AppState.powerChanged = true;
                postPowerState(context, false);
                refreshAutoSyncState(context);
                launchDeviceActivity(context);

                if (SdkVersion.isSdkAbove16() && GpsUtils.isGpsLogModeOneOrThree(context)
                        && PrefAccessor.isGpsChoice(context))
                {
                    if (GpsUtils.isGpsEnabled(context))
                    {
                        // GPS state is read a second time here, and this second reading is the
                        // value passed to the task.
                        boolean gpsEnabled = GpsUtils.isGpsEnabled(context);
                        TaskRunner2.execute(new ShellCommandTask(context, gpsEnabled));
                    }
                }
            }
        }
    }

    /**
     * With power connected, sync is enabled for mode 2 when Wi-Fi is on, or for mode 3 when a
     * network is connected. Otherwise the flag is left alone and no task is queued; for example,
     * mode 1 while charging changes nothing. Without power, sync is disabled and a SyncTask is
     * queued whatever the mode.
     */
    private static void refreshAutoSyncState(final Context context)
    {
        if (PowerState.isPowerConnected(context))
        {
            // && binds tighter than ||, so this reads (Wi-Fi on and mode 2) or (network connected
            // and mode 3).
            if (WifiDetails.isWifiEnabled2(context) && AutoSyncUtils.getAutoSyncMode(context) == 2
                    || TelephonyNetworkUtils.isNetworkConnected(context) && AutoSyncUtils.getAutoSyncMode(context) == 3)
            {
                AppState.autoSyncEnabled = true;
                postSyncTask(context);
            }
        }
        else
        {
            AppState.autoSyncEnabled = false;
            postSyncTask(context);
        }
    }

    private static void postPowerState(Context context, boolean plugged)
    {
        TaskRunner2.execute(new BatteryInfoTask2(context, plugged));
    }

    private static void postSyncTask(Context context)
    {
        TaskRunner2.execute(new SyncTask(context));
    }

    private static void launchDeviceActivity(final Context context)
    {
        final boolean refresh = PrefAccessor.isDeviceRefresh(context);

        if (refresh)
        {
            // Set whenever device refresh is on, whether or not the screen is restarted below.
            AppState.primaryPending = true;

            final DeviceActivity device = new DeviceActivity();

            if (AppState.windowFocused && AppState.currentActivityName != null
                    && AppState.currentActivityName.equals(device.getClass().getSimpleName()))
            {
                AppState.resultPending = true;

                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a receiver context.
                // code_device_parcel_2 is the extra this receiver sends, where the battery and
                // Bluetooth receivers send parcel_1 and parcel_3.
                final Intent dIntent = new Intent(context, DeviceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(context.getString(R.string.code_task_finish), true)
                .putExtra(context.getString(R.string.code_device_parcel_2), true);

                context.startActivity(dIntent);
            }
        }
    }
}
