/*
 * Turns sensor events into screen lock and unlock gestures, and records light levels and
 * orientation flags in AppState. The lock and unlock preferences pick a mode. One mode flips the
 * device face down or up, detected by the accelerometer. Another shakes the device, counted
 * against a strength and an expiry. A third waves over the proximity sensor, debounced by
 * timestamps. All thresholds are read again from preferences on each event. The counters persist
 * between events under the instance lock.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to sensor events and performs the desired action if any.
 */
@SuppressWarnings({"deprecation"})
public final class MotionSensorListener implements SensorEventListener
{
    private Context context;
    private final String tag = "LocalSensorEventListener";

    // Preference values are divided by 1000 to give G, so a stored 1500 means 1.5 G.
    private float lockShakeStrength = 0;
    private float unlockShakeStrength = 0;

    private long lockFaceSensitivity;
    private long lockShakeCount;
    private long lockWaveCount;
    private long lockWaveExpiry;
    private long unlockShakeCount;
    private long unlockWaveCount;
    private long unlockWaveExpiry;
    // A motionStart of 0 means no shake gesture is in progress.
    private long motionStart = 0;
    private int motionCount = 0;
    // The lock and unlock wave paths share stepCount.
    private int stepCount = 0;

    // The low-pass gravity estimate persists across events and starts at zero, so early samples
    // put most of the reading into linear acceleration.
    private float[] gravity = new float[] {0f, 0f, 0f};
    private float[] linearAcceleration = new float[] {0f, 0f, 0f};

    private long lastSampleTime = 0;
    private long unlockFaceSensitivity = 0;

    // The shake count preference is multiplied by 2 to give the number of strong samples needed.
    private final int maxCount = 2;
    private final int minCount = 5;
    // These mode numbers are compared against the screen lock and unlock preference values.
    private final int modeNone = 0;
    private final int modeOne = 1;
    private final int modeTwo = 2;

    // The shake branch runs only while this is non-null; the field is not called here.
    public EventMarker listener;

    public MotionSensorListener(final Context context)
    {
        this.context = context;
    }

    @Override
    @SuppressLint("NewApi")
    public final void onSensorChanged(final SensorEvent event)
    {
        // Holding the instance lock keeps the counters and sample times consistent if events
        // arrive concurrently.
        synchronized (this)
        {
            // Retrieve user stored sensitivity levels.
            lockFaceSensitivity = PrefAccessor.getLockFaceSensitivity(context);
            // Thresholds are read on every event, so preference changes take effect on the next
            // sample.
            lockShakeCount = PrefAccessor.getLockShakeCount(context);
            lockShakeStrength = PrefAccessor.getLockShakeStrength(context) / 1e3f;
            lockWaveCount = PrefAccessor.getLockWaveCount(context);
            lockWaveExpiry = PrefAccessor.getLockWaveExpiry(context);

            unlockFaceSensitivity = PrefAccessor.getUnlockFaceSensitivity(context);
            unlockShakeCount = PrefAccessor.getUnlockShakeCount(context);
            unlockShakeStrength = PrefAccessor.getUnlockShakeStrength(context) / 1e3f;
            unlockWaveCount = PrefAccessor.getUnlockWaveCount(context);
            unlockWaveExpiry = PrefAccessor.getUnlockWaveExpiry(context);

            // Locking - Face (Flip Down) / Unlocking - Face (Flip Up).
            if (SensorUtils.getAccelerometer(context) != null &&
                event.sensor.getType() == SensorUtils.getAccelerometer(context).getType())
            {
                final float x = event.values[0];
                final float y = event.values[1];
                final float z = event.values[2];
                // The upside-down flag blocks the proximity wave gestures further down.
                AppState.isUpsideDown = y < 0;
                // For example, with a face sensitivity of 8, a flip down needs positive x and y
                // and z below -8.
                AppState.isFlipDown = x > 0 && y > 0 && z < -1f * lockFaceSensitivity;
                // -0 equals 0 for floats, so this is simply x < 0.
                AppState.isFlipUp = x < -0 && y > 0 && z > 1f * unlockFaceSensitivity;
                // With a proximity sensor, the flip mode is 2 and the shake mode is 3, leaving 1
                // for the proximity wave. Without one, flip is 1 and shake is 2.
                final int proximityOnly = SensorUtils.getProximitySensor(context) != null ? modeTwo : modeOne;
                final int dualSensors = SensorUtils.getProximitySensor(context) != null ? modeOne + modeTwo : modeTwo;

                // Single Sensors (Proximity / Accelerometer).
                if (PrefAccessor.getScreenLock(context) == proximityOnly &&
                    AppState.isFlipDown &&
                    PowerState.isScreenOn2(context))
                {
                    // Lock.
                    LockScreenManager.lockScreen(context);
                }
                else if (PrefAccessor.getScreenUnlock(context) == proximityOnly &&
                         AppState.isFlipUp &&
                         !PowerState.isScreenOn2(context))
                {
                    // Unlock.
                    SensorUtils.acquireWakeLock(context);
                }
                // Dual Sensors (Accelerometer + Proximity) - Shake/Wave.
                else if ((PrefAccessor.getScreenLock(context) == dualSensors ||
                          PrefAccessor.getScreenUnlock(context) == dualSensors) &&
                         listener != null)
                {
                    // Convert the accelerometer values to G.
                    final float xG = x / SensorManager.GRAVITY_EARTH;
                    // Scaling by GRAVITY_EARTH gives G, so a device at rest reads a magnitude of
                    // about 1.
                    final float yG = y / SensorManager.GRAVITY_EARTH;
                    final float zG = z / SensorManager.GRAVITY_EARTH;

                    final float combinedAcceleration = (float) Math.sqrt(xG * xG + yG * yG + zG * zG);

                    // Each update keeps 80% of the old gravity estimate and adds 20% of the
                    // reading. From zero, a reading of 9.8 gives gravity 1.96 and a linear value
                    // of 7.84.
                    final float alpha = 0.8f;

                    // Isolate the force of gravity with the low-pass filter.
                    gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                    gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                    gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
                    linearAcceleration[0] = event.values[0] - gravity[0];
                    linearAcceleration[1] = event.values[1] - gravity[1];
                    linearAcceleration[2] = event.values[2] - gravity[2];

                    // The maximum is taken over signed values, so only a positive spike on some
                    // axis can pass the threshold.
                    float maxLinearAcceleration = linearAcceleration[0];

                    // Get the maximum acceleration value of the 3 axes.
                    if (linearAcceleration[1] > maxLinearAcceleration) { maxLinearAcceleration = linearAcceleration[1]; }
                    if (linearAcceleration[2] > maxLinearAcceleration) { maxLinearAcceleration = linearAcceleration[2]; }

                    // Samples with at most 5 m/s² of linear acceleration are ignored and do not
                    // advance the gesture.
                    if (maxLinearAcceleration > 5)
                    {
                        final long currentSampleTime = System.currentTimeMillis();

                        if (motionStart == 0)
                        {
                            // A new Gesture.
                            motionStart = currentSampleTime;
                        }

                        // delta is how long the current gesture has been running, in milliseconds.
                        final long delta = currentSampleTime - motionStart;

                        // Establish expiry.
                        long expiry = 1000;

                        // One of the preferences equals the shake mode in this branch, so the 1000
                        // ms default is always replaced. The lock expiry is checked first.
                        if (PrefAccessor.getScreenLock(context) == dualSensors)
                        {
                            expiry = PrefAccessor.getLockShakeExpiry(context);
                        }
                        else if (PrefAccessor.getScreenUnlock(context) == dualSensors)
                        {
                            expiry = PrefAccessor.getUnlockShakeExpiry(context);
                        }

                        // Ensure that if expired we reset.
                        if (delta > expiry)
                        {
                            // An expired gesture is dropped without counting this sample; the next
                            // strong sample starts a new one.
                            resetMotion();
                        }
                        // Ensure that we have a continuous gesture.
                        else if (PrefAccessor.getScreenLock(context) == dualSensors &&
                                 PowerState.isScreenOn2(context))
                        {
                            if (combinedAcceleration >= lockShakeStrength)
                            {
                                motionCount++;

                                // For example, a lock shake count of 3 needs 6 samples at or above
                                // the strength, all within the expiry.
                                if (motionCount >= (maxCount * lockShakeCount))
                                {
                                    // Lock.
                                    LockScreenManager.lockScreen(context);
                                    // The gesture is reset after locking so the next shake starts
                                    // again from zero.
                                    resetMotion();
                                }
                            }
                        }
                        else if (PrefAccessor.getScreenUnlock(context) == dualSensors &&
                                 !PowerState.isScreenOn2(context))
                        {
                            if (combinedAcceleration >= unlockShakeStrength)
                            {
                                motionCount++;

                                if (motionCount >= (maxCount * unlockShakeCount))
                                {
                                    // Unlock.
                                    SensorUtils.acquireWakeLock(context);
                                    // The gesture is reset after waking the screen so the next
                                    // shake starts again from zero.
                                    resetMotion();
                                }
                            }
                        }
                    }
                }
            }

            // Brightness.
            if (SensorUtils.getLightSensor(context) != null &&
                event.sensor.getType() == SensorUtils.getLightSensor(context).getType())
            {
                // The light sensor's first value is the ambient level in lux.
                AppState.lightValue = event.values[0];
            }

            // Utilise the proximity sensor to wake and lock the device, either side or face.
            if (SensorUtils.getProximitySensor(context) != null &&
                event.sensor.getType() == SensorUtils.getProximitySensor(context).getType() &&
                Math.floor(event.values[0]) == 0.0d)
            {
                if (PrefAccessor.getScreenLock(context) == modeOne &&
                    PowerState.isScreenOn2(context) &&
                    !AppState.isUpsideDown)
                {
                    if (isWithinInterval(lockWaveExpiry))
                    {
                        // Debounce logic.
                        stepCount++;

                        // Reaching the count. With a wave count of 2, it takes three near readings,
                        // each within lockWaveExpiry ms of the last. The first only sets the time,
                        // because lastSampleTime starts at 0.
                        if (stepCount >= lockWaveCount)
                        {
                            // Lock.
                            LockScreenManager.lockScreen(context);
                            // The count restarts after locking, so another full wave sequence is
                            // needed.
                            stepCount = 0;
                        }
                    }
                    else
                    {
                        // A gap longer than the expiry drops the count. isWithinInterval has
                        // already stored this time, so this reading starts the next window.
                        stepCount = 0;
                    }
                }
                else if (PrefAccessor.getScreenUnlock(context) == modeOne &&
                        !PowerState.isScreenOn2(context) &&
                        !AppState.isUpsideDown)
                {
                    // As in the lock path, a near reading later than unlockWaveExpiry ms after the
                    // last starts the count again.
                    if (isWithinInterval(unlockWaveExpiry))
                    {
                        // The unlock path shares stepCount with the lock path.
                        stepCount++;

                        if (stepCount >= unlockWaveCount)
                        {
                            SensorUtils.acquireWakeLock(context);
                            stepCount = 0;
                        }
                    }
                    else
                    {
                        stepCount = 0;
                    }
                }
            }
        }
    }

    // Accuracy changes are ignored.
    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy)
    {
    }

    /**
     * Ensure debounce or debounce with period count.
     *
     * @param period Period within which the gesture takes place.
     * @return true if less than the period has passed since the previous sample.
     */
    private boolean isWithinInterval(final long period)
    {
        final long currentSampleTime = System.currentTimeMillis();
        // For example, with a period of 500, a previous sample at 1000 and now 1400, the gap is
        // 400, which is under 500, so the result is true.
        final boolean isWithinInterval = currentSampleTime - lastSampleTime < period;
        // The time is stored whether or not the check passed, so each call measures from the call
        // before it.
        lastSampleTime = currentSampleTime;
        return isWithinInterval;
    }

    /**
     * Resets the current gesture state.
     */
    private void resetMotion()
    {
        // The gravity estimate is deliberately left as is, so filtering continues smoothly across
        // gestures.
        motionStart = 0;
        motionCount = 0;
    }
}
