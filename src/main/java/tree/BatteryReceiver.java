/*
 * Turns the system battery broadcasts into background work. A battery-changed broadcast has its
 * full snapshot read from the intent's extras and handed to a SettingTask. The low and okay
 * broadcasts each queue a SimpleStatusTask carrying a single flag. Each of the three handled
 * actions then calls launchDeviceActivity, which may mark a pending refresh in AppState and
 * restart the device screen.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

public final class BatteryReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // A broadcast with no action is dropped without any work.
        if (action != null)
        {
            if (action.equals("android.intent.action.BATTERY_CHANGED"))
            {
                // Each missing extra falls back to false or -1, so -1 marks an absent reading;
                // EXTRA_TECHNOLOGY gives null when absent.
                final boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                final int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                final String tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

                // The argument order is not the order the extras were read in: status and plugged
                // come before level and maxLevel. It must follow the SettingTask constructor, not
                // the lines above.
                TaskRunner2.execute(new SettingTask(context, present, health, status, plugged, level, maxLevel, tech, temperature, voltage));
                // Called only after the task has been handed to TaskRunner2.
                launchDeviceActivity(context);
            }
            else if (action.equals("android.intent.action.BATTERY_LOW"))
            {
                // 1 is passed for a low battery and 0 for okay, as getLowStateText reads it.
                TaskRunner2.execute(new SimpleStatusTask(context, 1));
                launchDeviceActivity(context);
            }
            else if (action.equals("android.intent.action.BATTERY_OKAY"))
            {
                // 0 is the okay counterpart of the low-battery flag passed above.
                TaskRunner2.execute(new SimpleStatusTask(context, 0));
                launchDeviceActivity(context);
            }
        }
    }

    /**
     * Does nothing unless device refresh is enabled. primaryPending is set even when the screen is
     * not restarted. A restart happens only while the app is visible and DeviceActivity is the
     * current activity.
     */
    private static void launchDeviceActivity(final Context context)
    {
        final boolean refresh = PrefAccessor.isDeviceRefresh(context);

        if (refresh)
        {
            AppState.primaryPending = true;

            // The instance is created only for its simple class name, which is compared with the
            // stored name of the current activity.
            final DeviceActivity device = new DeviceActivity();

            // The null check comes first so equals is never called on a null name; windowFocused
            // must also be true for a restart.
            if (AppState.windowFocused && AppState.currentActivityName != null
                    && AppState.currentActivityName.equals(device.getClass().getSimpleName()))
            {
                // resultPending is set only on the restart path, just before the activity is
                // started.
                AppState.resultPending = true;

                // FLAG_ACTIVITY_NEW_TASK is needed because the context belongs to a receiver, not
                // an activity. code_device_parcel_1 is the extra this receiver sends; the power
                // and Bluetooth receivers send code_device_parcel_2 and code_device_parcel_3.
                final Intent dIntent = new Intent(context, DeviceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(context.getString(R.string.code_task_finish), true)
                .putExtra(context.getString(R.string.code_device_parcel_1), true);

                context.startActivity(dIntent);
            }
        }
    }
}
