/*
 * Turns a stored profile row of string columns into a broadcast to ProfileReceiver and schedules
 * it with the alarm service, either once at an exact time or repeating daily, picking the alarm
 * call by SDK case. The row's first column becomes the PendingIntent request code, which keeps one
 * profile's alarm apart from another's. The class also opens the profile database and reports
 * whether it has any profile rows.
 */
package tree;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import au.com.lorsaro.droidset.receiver.ProfileReceiver;

import java.util.List;

public final class ProfileAlarms {

    // Schedules the profile described by the given row; a value of -1 denotes an enabled flag
    public static void scheduleProfile(Context context, List <String> profileRow) {

        // Columns are read by fixed position from 0 to 20, so the row needs at least 21 entries
        // and every column read as a number must parse. Otherwise an exception is thrown before
        // anything is scheduled.
        Intent intent = new Intent(context, ProfileReceiver.class);
        intent.setAction("au.com.lorsaro.droidset.action.PROFILE_RECEIVER");
        intent.putExtra("activate", true);

        // cancelAlarm matches only a PendingIntent built with this same request code and an intent
        // with the same action and receiver class.
        final int rowIndex = Integer.parseInt(profileRow.get(0));

        intent.putExtra("profile", profileRow.get(1));

        final long triggerTime = Long.parseLong(profileRow.get(2));
        intent.putExtra("time", triggerTime);

        final boolean repeatAlarm = (Integer.parseInt(
                profileRow.get(3)) == -1);

        intent.putExtra("theme", Integer.parseInt(profileRow.get(4)));
        intent.putExtra("wifi", Integer.parseInt(profileRow.get(5)) == -1);
        intent.putExtra("network", Integer.parseInt(profileRow.get(6)) == -1);
        intent.putExtra("bluetooth", Integer.parseInt(profileRow.get(7)) == -1);
        intent.putExtra("screenRotation", Integer.parseInt(profileRow.get(8)) == -1);

        intent.putExtra("ringmode", Integer.parseInt(profileRow.get(9)));
        intent.putExtra("volumeAlarm", Integer.parseInt(profileRow.get(10)));
        intent.putExtra("volumeMedia", Integer.parseInt(profileRow.get(11)));
        intent.putExtra("volumeRingtone", Integer.parseInt(profileRow.get(12)));
        intent.putExtra("volumeVoice", Integer.parseInt(profileRow.get(13)));
        intent.putExtra("volumeNotification", Integer.parseInt(profileRow.get(14)));
        intent.putExtra("volumeSystem", Integer.parseInt(profileRow.get(15)));

        int brightness = Integer.parseInt(profileRow.get(16));

        // -1 in this column means automatic, and the current screen brightness is sent alongside
        // so the receiver still gets a level. Any other value, for example 128, is sent as the
        // level with auto off.
        if(brightness == -1) {
            intent.putExtra("screenAutoBrightness", true);
            intent.putExtra("screenBrightness", DisplaySettings.getBrightness(context));
        }
        else {
            intent.putExtra("screenAutoBrightness", false);
            intent.putExtra("screenBrightness", brightness);
        }

        intent.putExtra("screenTimeout", Integer.parseInt(profileRow.get(17)));
        intent.putExtra("system", Integer.parseInt(profileRow.get(18)));

        intent.putExtra("autosync", Integer.parseInt(profileRow.get(19)) == -1);
        intent.putExtra("flight", Integer.parseInt(profileRow.get(20)) == -1);

        // Both use FLAG_UPDATE_CURRENT, which refreshes the extras of an existing intent and keeps
        // the PendingIntent that cancelAlarm matches.
        if(repeatAlarm) {
            // Fires at triggerTime and then every INTERVAL_DAY. RTC_WAKEUP wakes the device at
            // wall-clock time.
            setRepeatingAlarm(context, AlarmManager.RTC_WAKEUP,
                    triggerTime, AlarmManager.INTERVAL_DAY,
                    PendingIntent.getBroadcast(context, rowIndex, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else {
            setExactAlarm(context, AlarmManager.RTC_WAKEUP, triggerTime,
                    PendingIntent.getBroadcast(context, rowIndex, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    @SuppressLint("NewApi")
    public static void setRepeatingAlarm(Context context, int alarmType, long triggerTime,
                                         long interval, PendingIntent pendingIntent) {
        // From the isSdkAbove18 case on, the inexact variant is used, so the platform may shift
        // delivery.
        if(SdkVersion.isSdkAbove18()) {
            SystemServices.getAlarmManager(context).setInexactRepeating(
                    alarmType, triggerTime, interval, pendingIntent);
        }
        else {
            SystemServices.getAlarmManager(context).setRepeating(
                    alarmType, triggerTime, interval, pendingIntent);
        }
    }

    @SuppressLint("NewApi")
    public static void setExactAlarm(Context context, int alarmType, long triggerTime,
                                     PendingIntent pendingIntent) {
        // Uses setExactAndAllowWhileIdle, which also fires during doze, when available, then
        // setExact, then plain set in the oldest case, where set was still exact.
        if(SdkVersion.isSdkAbove22()) {
            SystemServices.getAlarmManager(context).setExactAndAllowWhileIdle(
                    alarmType, triggerTime, pendingIntent);
        }
        else if(SdkVersion.isSdkAbove18()) {
            SystemServices.getAlarmManager(context).setExact(
                    alarmType, triggerTime, pendingIntent);
        }
        else {
            SystemServices.getAlarmManager(context).set(
                    alarmType, triggerTime, pendingIntent);
        }
    }

    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        SystemServices.getAlarmManager(context).cancel(pendingIntent);
    }

    public static ProfileDatabase profileStore(Context context) {

        return new ProfileDatabase(context);
    }

    /**
     * Each call opens a new ProfileDatabase and counts the rows selected from Profiles.
     */
    private static int countProfiles(Context context) {
        return profileStore(context).countRows("SELECT * FROM Profiles;", null, 0);
    }

    public static boolean hasProfiles(Context context) {
        return (countProfiles(context) > 0);
    }
}
