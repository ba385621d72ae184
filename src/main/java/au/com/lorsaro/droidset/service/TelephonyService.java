/*
 * Watches phone call state through an alarm-driven IntentService. ACTION_START sets a repeating
 * elapsed-realtime alarm whose PendingIntent sends ACTION_TIMER back to this service. Each tick
 * then registers a CallStateListener with the TelephonyManager and a TelephonyReceiver for phone
 * state broadcasts, unless they are already set. ACTION_STOP cancels the alarm by rebuilding the
 * same timer PendingIntent and unregisters the receiver. onDestroy releases both registrations,
 * and onTaskRemoved schedules a restart five seconds after the app is swiped away.
 */
package au.com.lorsaro.droidset.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import au.com.lorsaro.droidset.receiver.TelephonyReceiver;

import tree.CallStateListener;
import tree.ClassNames;
import tree.IntegrityChecker;
import tree.LogUtil;
import tree.NotificationHelper;
import tree.ProfileAlarms;
import tree.SdkVersion;
import tree.SystemServices;

/**
 * An {@link android.app.IntentService IntentService} that monitors the phone state on a repeating timer
 */
public class TelephonyService extends IntentService
{
    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String tag = ClassNames.getSimpleClassName(TelephonyService.class);

    public static final String ACTION_START = TelephonyService.class.getName() + ".action.START";
    public static final String ACTION_STOP = TelephonyService.class.getName() + ".action.STOP";

    /**
     * Private action used only by the alarm PendingIntent built in createTimerIntent.
     */
    private static final String ACTION_TIMER = TelephonyService.class.getName() + ".action.TIMER";
    private BroadcastReceiver phoneStateReceiver;
    /**
     * Only non-null after a successful listen call; onDestroy uses it to detach with LISTEN_NONE.
     */
    private CallStateListener phoneStateMonitor;


    /**
     * Create a new {@link au.com.lorsaro.droidset.service.TelephonyService}.
     */
    public TelephonyService()
    {
        super(tag);
    }


    /**
     * Handles the start, stop and timer actions
     *
     * @param billingServiceIntent the intent to handle
     */
    @Override
    protected void onHandleIntent(final Intent billingServiceIntent)
    {
        // Runs on the IntentService worker thread, one intent at a time, so the three branches
        // never run concurrently.
        if (ACTION_START.equals(billingServiceIntent.getAction()))
        {
            // The two 1000 ms values make the alarm fire about once a second, and each firing
            // delivers ACTION_TIMER here.
            ProfileAlarms.setRepeatingAlarm(this, AlarmManager.ELAPSED_REALTIME, 1000L, 1000L,
                    createTimerIntent());
        }
        else if (ACTION_STOP.equals(billingServiceIntent.getAction()))
        {
            // cancelAlarm matches the alarm because createTimerIntent builds an intent with the
            // same component, action and request code 0.
            ProfileAlarms.cancelAlarm(this, createTimerIntent());
            unregisterPhoneStateReceiver();
        }
        else if (ACTION_TIMER.equals(billingServiceIntent.getAction()))
        {
            // The null checks keep one timer tick after another from registering duplicate
            // listeners on the same service instance.
            if (phoneStateMonitor == null)
            {
                try
                {
                    phoneStateMonitor = new CallStateListener(this);
                    SystemServices.getTelephonyManager(this).listen(phoneStateMonitor,
                          PhoneStateListener.LISTEN_CALL_STATE |
                          PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR |
                          PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);
                }
                catch (SecurityException e)
                {
                    LogUtil.log("SecurityException: " + e.fillInStackTrace());
                    // A SecurityException stops the service, but the receiver below is still
                    // registered during this call and released in onDestroy.
                    stopSelf();
                }
            }

            if (phoneStateReceiver == null)
            {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

                phoneStateReceiver = new TelephonyReceiver();

                // Registered on this service's context, so it must be unregistered before the
                // service is destroyed.
                registerReceiver(phoneStateReceiver, intentFilter);
            }
        }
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
                startForeground(1971, not);
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        // Detaching with LISTEN_NONE stops call state callbacks to the listener; a
        // SecurityException here is only logged.
        if (phoneStateMonitor != null)
        {
            try
            {
                SystemServices.getTelephonyManager(this).listen(phoneStateMonitor,
                        PhoneStateListener.LISTEN_NONE);
            }
            catch (SecurityException e)
            {
                LogUtil.log("SecurityException: " + e.fillInStackTrace());
            }

            phoneStateMonitor = null;
        }

        unregisterPhoneStateReceiver();

        super.onDestroy();
    }

    // This call is made when the user swipes the application away from the recents apps list
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);

        // The restart intent names this class with no action, is one-shot, uses request code 1 and
        // fires 5000 ms after the current elapsed realtime.
        if (SdkVersion.isSdkAbove18())
        {
            // Schedule a restart of this service five seconds from now
            final Intent restartServiceIntent = new Intent(
                    getApplicationContext(),
                    this.getClass()
            );
            restartServiceIntent.setPackage(getPackageName());
            restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pendingRestartIntent = PendingIntent.getService(
                    getApplicationContext(),
                    1,
                    restartServiceIntent,
                    PendingIntent.FLAG_ONE_SHOT
            );

            AlarmManager alarmService = SystemServices.getAlarmManager(this);
            alarmService.set(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 5000,
                    pendingRestartIntent
            );
        }
    }


    /** Unregister the phone state receiver if it is set */
    private void unregisterPhoneStateReceiver()
    {
        // Nulling the field after unregistering keeps a second call, such as ACTION_STOP followed
        // by onDestroy, from unregistering twice.
        if (phoneStateReceiver != null)
        {
            unregisterReceiver(phoneStateReceiver);

            phoneStateReceiver = null;
        }
    }


    /**
     * Return an intent for timer operations
     *
     * @return the PendingIntent
     */
    private PendingIntent createTimerIntent()
    {
        final Intent intent = new Intent(this, TelephonyService.class);
        intent.setAction(ACTION_TIMER);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code and
        // intent before returning a new one.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
