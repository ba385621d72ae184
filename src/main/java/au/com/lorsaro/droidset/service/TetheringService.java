/*
 * Registers a broadcast receiver for tethering, USB and mass storage connection changes while the
 * service runs. The receiver is created on the first start command only and unregistered in
 * onDestroy. START_NOT_STICKY means the system does not recreate the service, and so does not
 * register the receiver again, after killing it.
 */
package au.com.lorsaro.droidset.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import tree.ClassNames;
import tree.IntegrityChecker;
import tree.TetherReceiver;

/**
 * A {@link android.app.Service Service} that listens for tethering and USB state changes
 */
public class TetheringService extends Service
{
    private static final String tag = ClassNames.getSimpleClassName(TetheringService.class);
    /**
     * Non-null exactly while the receiver is registered; the null check in onStartCommand keeps
     * repeated starts from registering it twice.
     */
    private BroadcastReceiver tetherReceiver;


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
        if (tetherReceiver != null)
        {
            // The field is cleared after unregistering, so a second destroy call does not
            // unregister it again.
            unregisterReceiver(tetherReceiver);

            tetherReceiver = null;
        }

        super.onDestroy();
    }


    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if (tetherReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter();
            // The actions are given as plain strings, and any of the four intents reaches the same
            // TetherReceiver.
            intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
            intentFilter.addAction("android.hardware.usb.action.USB_STATE");
            intentFilter.addAction("android.intent.action.UMS_CONNECTED");
            intentFilter.addAction("android.intent.action.UMS_DISCONNECTED");

            tetherReceiver = new TetherReceiver();

            registerReceiver(tetherReceiver, intentFilter);
        }

        return START_NOT_STICKY;
    }
}
