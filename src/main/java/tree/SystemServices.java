/*
 * Wraps Context.getSystemService with one typed accessor per system service, casting the returned
 * object to that service's manager class. Each call does a fresh lookup on the context it is
 * given, and nothing is cached. The window manager is the only one that is looked up on the
 * application context instead of on the context passed in.
 */
package tree;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * This class provides a set of static methods that require a context in order to get system services
 * from the OS to perform common tasks.
 *
 */
public final class SystemServices
{
    /**
     * getSystemService returns null for a service the device does not provide, and casting null
     * succeeds, so that null reaches the caller unchanged.
     */
    public static ActivityManager getActivityManager(final Context context)
    {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static AlarmManager getAlarmManager(final Context context)
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static AudioManager getAudioManager(final Context context)
    {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager(final Context context)
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The annotation only silences the API level lint check; the consumer IR service constant
     * exists only from KitKat on.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static ConsumerIrManager getConsumerIrManager(final Context context)
    {
        return (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }

    public static InputMethodManager getInputMethodManager(final Context context)
    {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static LayoutInflater getLayoutInflater(final Context context)
    {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static LocationManager getLocationManager(final Context context)
    {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static NotificationManager getNotificationManager(final Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static PowerManager getPowerManager(final Context context)
    {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static SensorManager getSensorManager(final Context context)
    {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The lookup is made on whichever context is passed in, whether it is an activity or the
     * application.
     */
    public static TelephonyManager getTelephonyManager(final Context context)
    {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static Vibrator getVibrator(final Context context)
    {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Gets the window manager through the application context.
     *
     * @param context Context object.
     */
    public static WindowManager getWindowManager(final Context context)
    {
        // The second getApplicationContext call works on the application context returned by the
        // first, so the window manager is taken from the application context, not from an
        // activity.
        return (WindowManager) context.getApplicationContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
