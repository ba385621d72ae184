/*
 * Builds a set of sensor listeners from the screen lock and unlock preferences and runs them on a
 * private handler thread. Each start command tears down the previous listeners and thread and then
 * registers fresh ones. The accelerometer, light and proximity listeners are all
 * MotionSensorListener instances. Each one is kept in sensorListeners so that a later start or
 * onDestroy can unregister it. On newer SDKs the service also runs in the foreground with a status
 * notification.
 */
package au.com.lorsaro.droidset.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import tree.EventMarker;
import tree.IntegrityChecker;
import tree.MotionSensorListener;
import tree.NotificationHelper;
import tree.PrefAccessor;
import tree.SdkVersion;
import tree.SensorUtils;
import tree.SystemServices;

/**
 * A {@link android.app.Service Service} that registers sensor listeners according to the screen lock/unlock preferences
 */
public class SensorService extends Service
{
    /**
     * Set to the service itself in onCreate, so it is non-null by the time onStartCommand reads
     * preferences and sensors through it.
     */
    private Context context;
    private SensorManager sensorManager;
    /**
     * Background thread whose looper receives every sensor callback, keeping sensor work off the
     * main thread.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Holds only the most recently registered sensor; the full set of listeners lives in
     * sensorListeners.
     */
    private Sensor sensor;
    private MotionSensorListener sensorListener;
    /**
     * Every listener registered in onStartCommand is added here so unregisterSensorListeners can
     * remove all of them.
     */
    private final List<MotionSensorListener> sensorListeners = new ArrayList<>();

    /** {@inheritDoc} */
    @Override
    public void onCreate()
    {
        IntegrityChecker.scheduleIntegrityCheck(this);

        super.onCreate();
        this.context = this;

        // The foreground notification uses ID 1971 and is only posted when the helper returns a
        // notification.
        if (SdkVersion.isSdkAbove25())
        {
            final Notification status = NotificationHelper.buildStatusNotification(this, true);
            if (status != null)
            {
                startForeground(1971, status);
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }


    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        // Listeners are unregistered before the handler thread is quit, so no callback is
        // delivered to a looper that has stopped.
        unregisterSensorListeners();

        if (sensorManager != null && sensor != null && sensorListener != null)
        {
            sensorManager.unregisterListener(sensorListener);

            sensorManager = null;
            sensor = null;
            sensorListener = null;
        }

        if (handlerThread != null)
        {
            handlerThread.quit();

            handlerThread = null;
        }

        if (handler != null)
        {
            handler = null;
        }

        SensorUtils.releaseWakeLock();

        super.onDestroy();
    }


    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // This must run before sensorManager is reassigned below, because it unregisters through
        // the manager from the previous start. Without it, repeated start commands would stack
        // duplicate listeners.
        unregisterSensorListeners();
        if (handlerThread != null)
        {
            // The old thread is quit but the field is overwritten just below, so only the new
            // thread stays referenced.
            handlerThread.quit();
        }
        this.sensorManager = SystemServices.getSensorManager(this);

        if (sensorManager != null)
        {
            handlerThread = new HandlerThread("sensorsHandlerThread");
            handlerThread.start();

            handler = new Handler(handlerThread.getLooper());

            // The mode values shift by one when a proximity sensor is present
            final int lockMode = SensorUtils.getProximitySensor(context)
                                 != null ? 2 : 1;
            final int unlockMode = SensorUtils.getProximitySensor(context)
                                   != null ? 3 : 2;

            // Monitor the accelerometer for lock/unlock
            if (SensorUtils.getAccelerometer(context) != null)
            {
                // Either preference matching lockMode is enough, and only one listener is
                // registered even if both match.
                if (PrefAccessor.getScreenLock(context) == lockMode
                    || PrefAccessor.getScreenUnlock(context) == lockMode)
                {
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                    sensorListener = new MotionSensorListener(context);
                    sensorManager.registerListener(sensorListener, sensor,
                            SensorManager.SENSOR_DELAY_NORMAL, handler);
                    sensorListeners.add(sensorListener);
                }

                // This check is separate from the lockMode check, so two accelerometer listeners
                // can be active at once when one preference picks each mode.
                if (PrefAccessor.getScreenLock(context) == unlockMode
                    || PrefAccessor.getScreenUnlock(context) == unlockMode)
                {
                    sensorListener = new MotionSensorListener(context);
                    // This listener is told apart from the lockMode one by its EventMarker and by
                    // its faster SENSOR_DELAY_UI rate.
                    sensorListener.listener = new EventMarker()
                    {
                    };

                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    sensorManager.registerListener(sensorListener, sensor,
                            SensorManager.SENSOR_DELAY_UI, handler);
                    sensorListeners.add(sensorListener);
                }
            }

            // Monitor the light sensor
            if (SensorUtils.getLightSensor(context) != null)
            {
                // The light sensor is registered whenever the device has one, whatever the lock
                // and unlock preferences are.
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

                sensorListener = new MotionSensorListener(context);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_UI, handler);
                sensorListeners.add(sensorListener);
            }

            // Monitor the proximity sensor for lock/unlock
            if (SensorUtils.getProximitySensor(context) != null
                && (PrefAccessor.getScreenLock(context) == 1
                    || PrefAccessor.getScreenUnlock(context) == 1))
            {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                sensorListener = new MotionSensorListener(context);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL, handler);
                sensorListeners.add(sensorListener);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // start command registers the listeners again.
        return START_STICKY;
    }


    /**
     * Reads sensorManager, so callers must invoke it before replacing or clearing that field. The
     * list is cleared even when no manager exists.
     */
    private void unregisterSensorListeners()
    {
        if (sensorManager != null)
        {
            for (final MotionSensorListener listener : sensorListeners)
            {
                sensorManager.unregisterListener(listener);
            }
        }
        sensorListeners.clear();
    }
}
