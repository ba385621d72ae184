/*
 * Sends Bluetooth adapter and device broadcasts, matched by their action strings, to background
 * tasks run through TaskRunner2. Each branch reads only the extras its action carries. The
 * connection-state and adapter-state actions share DeviceListTask and pass -1 in the slot for the
 * value they do not carry. Bond changes, and the adapter reaching on or off, also call
 * launchDeviceActivity. The UUID action stores the last UUID string in AppState before its task is
 * queued.
 */
package tree;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

public final class BluetoothReceiver extends BroadcastReceiver
{
    @SuppressLint("InlinedApi")
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // A broadcast with no action is dropped without any work.
        if (action != null)
        {
            if (action.equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"))
            {
                // Defaults to -1 when absent. This value fills the first slot of DeviceListTask,
                // while STATE_CHANGED fills the second.
                final int btInt = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);

                // -1 marks the adapter-state slot as unused for this event.
                TaskRunner2.execute(new DeviceListTask(context, btInt, -1));
            }
            else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED"))
            {
                // The three ACL actions differ only in the int given to StringQueryTask: 1 for
                // connected, 2 for disconnect requested, 0 for disconnected.
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The device name is read here in the receiver, so the task gets only the name
                // string, not the device.
                TaskRunner2.execute(new StringQueryTask(context, device.getName(), 1));
            }
            else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED"))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TaskRunner2.execute(new StringQueryTask(context, device.getName(), 2));
            }
            else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED"))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                TaskRunner2.execute(new StringQueryTask(context, device.getName(), 0));
            }
            else if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED"))
            {
                // Both bond states default to -1 when missing; the previous state goes before the
                // current one in the task's arguments.
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final int currState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                TaskRunner2.execute(new ListQueryTask(context, prevState, currState, device.getName()));
                // Bond changes are the only device-level action here that requests a device screen
                // refresh.
                launchDeviceActivity(context);
            }
            else if (action.equals("android.bluetooth.device.action.CLASS_CHANGED"))
            {
                // DeviceTask receives the BluetoothClass object itself along with the device name.
                final BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                TaskRunner2.execute(new DeviceTask(context, btClass, device.getName()));
            }
            else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED"))
            {
                // The two discovery actions pass opposite flag pairs: finished gives (false, true)
                // and started gives (true, false).
                TaskRunner2.execute(new ToggleTask(context, false, true));
            }
            else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED"))
            {
                TaskRunner2.execute(new ToggleTask(context, true, false));
            }
            else if (action.equals("android.bluetooth.device.action.FOUND"))
            {
                final BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // RSSI defaults to -1 when absent and goes to DeviceSetTask with the name and
                // class.
                final int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, -1);

                TaskRunner2.execute(new DeviceSetTask(context, device.getName(), btClass, rssi));
            }
            else if (action.equals("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED"))
            {
                // LOCAL_NAME_CHANGED and NAME_CHANGED share ConfigTask: true marks the local
                // adapter name and false a remote device name.
                final String name = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                TaskRunner2.execute(new ConfigTask(context, true, name));
            }
            else if (action.equals("android.bluetooth.device.action.NAME_CHANGED"))
            {
                final String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                TaskRunner2.execute(new ConfigTask(context, false, name));
            }
            else if (action.equals("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE"))
            {
                // Defaults to 300 seconds when no duration is given. The enable request below
                // passes -1 and true instead.
                final int duration = intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);

                TaskRunner2.execute(new IndexTask(context, duration, false));
            }
            else if (action.equals("android.bluetooth.adapter.action.REQUEST_ENABLE"))
            {
                TaskRunner2.execute(new IndexTask(context, -1, true));
            }
            else if (action.equals("android.bluetooth.adapter.action.SCAN_MODE_CHANGED"))
            {
                // Integer.MIN_VALUE is the default here and for the adapter state, not -1.
                final int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);

                TaskRunner2.execute(new SelectTask(context, scanMode));
            }
            else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
            {
                // MIN_VALUE when absent, so a missing state matches neither STATE_ON nor STATE_OFF
                // below.
                final int btInt = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                // The task is queued for every adapter state, including the turning-on and
                // turning-off steps.
                TaskRunner2.execute(new DeviceListTask(context, -1, btInt));

                // Only the settled states refresh the device screen; STATE_TURNING_ON and
                // STATE_TURNING_OFF do not.
                if (btInt == BluetoothAdapter.STATE_ON || btInt == BluetoothAdapter.STATE_OFF)
                {
                    launchDeviceActivity(context);
                }
            }
            else if (action.equals("android.bluetooth.device.action.UUID"))
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                // Stored in AppState before ParcelTask is created, from the same array the task
                // receives.
                AppState.bluetoothUuids = BluetoothUtil.getLastParcelableString(uuids);

                TaskRunner2.execute(new ParcelTask(context, uuids, device.getName()));
            }
        }
    }

    /**
     * Same rules as the battery version, but it sets secondaryPending and passes the third parcel
     * extra.
     */
    private static void launchDeviceActivity(final Context context)
    {
        final boolean refresh = PrefAccessor.isDeviceRefresh(context);

        if (refresh)
        {
            AppState.secondaryPending = true;

            // Only its simple class name is used, for the comparison with the current activity
            // below.
            final DeviceActivity device = new DeviceActivity();

            if (AppState.windowFocused && AppState.currentActivityName != null
                    && AppState.currentActivityName.equals(device.getClass().getSimpleName()))
            {
                AppState.resultPending = true;

                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
                // context rather than an activity.
                final Intent dIntent = new Intent(context, DeviceActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(context.getString(R.string.code_task_finish), true)
                .putExtra(context.getString(R.string.code_device_parcel_3), true);

                context.startActivity(dIntent);
            }
        }
    }
}
