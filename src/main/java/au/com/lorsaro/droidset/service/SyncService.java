/*
 * Keeps a sync status observer registered for sync settings changes for as long as the service
 * runs. The observer is created with the instance, registered on each start command, and removed
 * in onDestroy using the handle that registration returned. On newer SDKs the service also runs in
 * the foreground.
 */
package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

import tree.IntegrityChecker;
import tree.NotificationHelper;
import tree.SdkVersion;
import tree.SyncStatusObserver2;

/**
 * A {@link android.app.Service Service} that listens for sync settings changes
 */
public class SyncService extends Service
{
    /**
     * Opaque token returned by ContentResolver.addStatusChangeListener; removal needs exactly this
     * token.
     */
    private Object statusChangeHandle;
    private SyncStatusObserver2 syncObserver;


    {
        // The instance initializer runs before onCreate, so syncObserver is non-null when the
        // first start command arrives.
        syncObserver = new SyncStatusObserver2(this) { };
    }


    /** {@inheritDoc} */
    @Override
    public void onCreate()
    {
        IntegrityChecker.scheduleIntegrityCheck(this);

        super.onCreate();

        if (SdkVersion.isSdkAbove25())
        {
            Notification not = NotificationHelper.buildStatusNotification(this, true);

            if (not != null)
            {
                // Same notification ID, 1971, as the other foreground services here.
                startForeground(1971, not);
            }
        }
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
        if (syncObserver != null)
        {
            // Removing uses the last handle saved in onStartCommand. Both fields are then nulled
            // so a repeated destroy skips this block.
            ContentResolver.removeStatusChangeListener(statusChangeHandle);

            syncObserver = null;
            statusChangeHandle = null;
        }

        super.onDestroy();
    }


    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        super.onStartCommand(intent, flags, startId);

        if (syncObserver != null)
        {
            SyncStatusObserver2.getSettingsObserverType();
            // The returned handle is stored for onDestroy, and each start command stores a new one
            // in place of the old one.
            statusChangeHandle = ContentResolver.addStatusChangeListener(
                    ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, syncObserver);
        }

        // START_STICKY lets the system restart the service and register the observer again after
        // it is killed.
        return START_STICKY;
    }
}
