package au.com.lorsaro.droidset.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import tree.BluetoothReceiver;
import tree.IntegrityChecker;

/**
 * A {@link android.app.Service Service} that listens for Bluetooth adapter and device changes
 */
public class BluetoothService extends Service
{
    private BroadcastReceiver bluetoothReceiver;


    /** {@inheritDoc} */
    @Override
    public void onCreate()
    {
        IntegrityChecker.scheduleIntegrityCheck(this);

        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        if (bluetoothReceiver != null)
        {
            unregisterReceiver(bluetoothReceiver);

            bluetoothReceiver = null;
        }

        super.onDestroy();
    }


    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // The null check prevents a second registration when the service is started again.
        if (bluetoothReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
            intentFilter.addAction("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED");
            intentFilter.addAction("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
            intentFilter.addAction("android.bluetooth.adapter.action.REQUEST_ENABLE");
            intentFilter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.CLASS_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.FOUND");
            intentFilter.addAction("android.bluetooth.device.action.NAME_CHANGED");
            intentFilter.addAction("android.bluetooth.device.action.UUID");

            bluetoothReceiver = new BluetoothReceiver();

            registerReceiver(bluetoothReceiver, intentFilter);
        }

        // The service is not recreated after being killed; it waits for the next explicit start.
        return START_NOT_STICKY;
    }
}
