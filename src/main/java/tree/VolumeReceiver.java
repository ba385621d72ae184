/*
 * Handles ringer-mode and volume broadcasts. A ringer change that is not the initial sticky
 * broadcast records whether the app window had focus and queues a ModeTask. A volume change is
 * handled when tracking is off or the volume-changed preference is set. The extra key names are
 * found among AudioManager's declared fields, and the stream, new and previous volume are read.
 * Repeats whose value matches that stream's saved volume are dropped, then MultiStatusTask is
 * queued and, once per pending request, StatusTextTask. Any exception on the volume path is
 * logged, not rethrown.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import au.com.lorsaro.droidset.R;

import java.lang.reflect.Field;

/**
 * Receives ringer mode and volume changes; the names of the volume extras are read from
 * AudioManager by reflection.
 */
public final class VolumeReceiver extends BroadcastReceiver
{
    private final String tag = "AudioReceiver";
    /**
     * Loaded by name with Class.forName; its declared fields are scanned for the three names
     * below.
     */
    protected final String audioManagerClass = "android.media.AudioManager";
    protected final String volumeChangedAction = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * These three are field names, not extra keys; the key used on the intent is the value each
     * field holds.
     */
    protected final String streamTypeExtra = "EXTRA_VOLUME_STREAM_TYPE";
    protected final String prevVolumeExtra = "EXTRA_PREV_VOLUME_STREAM_VALUE";
    protected final String volumeExtra = "EXTRA_VOLUME_STREAM_VALUE";

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null)
        {
            if (action.equals("android.media.RINGER_MODE_CHANGED"))
            {
                // The copy of the sticky broadcast delivered on registration is skipped; only
                // later mode changes reach ModeTask.
                if (!isInitialStickyBroadcast())
                {
                    // Records whether the window had focus at the moment the mode changed.
                    AppState.ringerChangedInForeground = AppState.windowFocused;

                    // -1 when the extra is missing.
                    final int currentMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);

                    TaskRunner2.execute(new ModeTask(context, currentMode));
                }
            }
            else if (action.equals(volumeChangedAction))
            {
                try
                {
                    final String codeVolumeChg = context.getString(R.string.code_volume_changed);
                    final boolean volChange = Preferences.getBoolean2(context, codeVolumeChg);

                    // Handled when tracking is off; when tracking is on, only if the
                    // volume-changed preference is true.
                    if (!AppState.volumeTracking || volChange)
                    {
                        Field field;
                        // getDeclaredFields includes non-public fields, and setAccessible below
                        // allows them to be read.
                        final Field[] fields = Class.forName(audioManagerClass).getDeclaredFields();
                        final int length = fields.length;

                        boolean fieldOneFound = false;
                        boolean fieldTwoFound = false;
                        boolean fieldThreeFound = false;

                        String streamType = null;
                        String prevStreamValue = null;
                        String currStreamValue = null;

                        for (int i = 0; i < length; i++)
                        {
                            // The check runs at the top of each pass, so the loop stops one step
                            // after the third name is found. If any name is missing, the whole
                            // array is scanned.
                            if (fieldOneFound && fieldTwoFound && fieldThreeFound)
                            {
                                break;
                            }

                            field = fields[i];

                            // Names are matched ignoring case. The three ifs are separate, so each
                            // field is compared against every name.
                            if (field.getName().equalsIgnoreCase(streamTypeExtra))
                            {
                                field.setAccessible(true);
                                // If the field is static, Field.get ignores its argument and
                                // returns the constant's value, which is the extra's key string.
                                streamType = (String)field.get(field);
                                fieldOneFound = true;
                            }

                            if (field.getName().equalsIgnoreCase(volumeExtra))
                            {
                                field.setAccessible(true);
                                currStreamValue = (String)field.get(field);
                                fieldTwoFound = true;
                            }

                            if (field.getName().equalsIgnoreCase(prevVolumeExtra))
                            {
                                field.setAccessible(true);
                                prevStreamValue = (String)field.get(field);
                                fieldThreeFound = true;
                            }
                        }

                        // All three values default to -1 when their extra is absent.
                        final int currentStream = intent.getIntExtra(streamType, -1);
                        int currentValue = intent.getIntExtra(currStreamValue, -1);
                        final int previousValue = intent.getIntExtra(prevStreamValue, -1);

                        // Ignore a repeated event whose volume matches the stored one for its stream
                        if (previousValue != currentValue)
                        {
                            // A real change - nothing to compare
                        }
                        else if (currentStream == AudioManager.STREAM_ALARM)
                        {
                            // For example, an alarm event with previous and current both 5 and
                            // savedAlarmVolume 5 returns here with no task queued. An event with
                            // previous 4 and current 5 never reaches this test.
                            if (previousValue == AppState.savedAlarmVolume)
                            {
                                return;
                            }
                        }
                        else if (currentStream == AudioManager.STREAM_MUSIC)
                        {
                            if (previousValue == AppState.savedMusicVolume)
                            {
                                return;
                            }
                        }
                        else if (currentStream == AudioManager.STREAM_RING)
                        {
                            if (previousValue == AppState.savedRingVolume)
                            {
                                return;
                            }
                        }
                        else if (currentStream == AudioManager.STREAM_VOICE_CALL)
                        {
                            if (previousValue == AppState.savedVoiceVolume)
                            {
                                return;
                            }
                        }
                        else if (currentStream == AudioManager.STREAM_NOTIFICATION)
                        {
                            if (previousValue == AppState.savedNotificationVolume)
                            {
                                return;
                            }
                        }
                        else if (currentStream == AudioManager.STREAM_SYSTEM)
                        {
                            // STREAM_SYSTEM is the last stream compared. Any other stream type,
                            // including -1 when the extra is missing, goes on to be handled.
                            if (previousValue == AppState.savedSystemVolume)
                            {
                                return;
                            }
                        }

                        // In vibrate mode a volume of 1 is reported as 0
                        if (AudioHelper.getRingerMode2(context) == AudioManager.RINGER_MODE_VIBRATE && currentValue == 1)
                        {
                            // Only currentValue is changed; previousValue still carries the raw
                            // value to StatusTextTask.
                            currentValue = 0;
                        }

                        // Queued while tracking is on or the window lacks focus. With tracking off
                        // and the window focused, only the status text path below can run.
                        if (AppState.volumeTracking || !AppState.windowFocused)
                        {
                            // The six saved volumes are passed as they stand in AppState; this
                            // receiver does not update them.
                            TaskRunner2.execute(new MultiStatusTask(context, currentStream,
                                    currentValue, AppState.savedAlarmVolume, AppState.savedMusicVolume,
                                    AppState.savedNotificationVolume, AppState.savedRingVolume,
                                    AppState.savedSystemVolume, AppState.savedVoiceVolume));
                        }

                        if (AppState.volumeTextPending)
                        {
                            // Cleared before queuing, so only the first handled volume event after
                            // the flag was set produces a status text.
                            AppState.volumeTextPending = false;

                            TaskRunner2.execute(new StatusTextTask(context,
                                    currentStream, currentValue, previousValue));
                        }
                    }
                }
                catch (Exception e)
                {
                    // fillInStackTrace returns the exception itself, so its toString is logged.
                    // Reflection failures such as ClassNotFoundException or IllegalAccessException
                    // also end up here.
                    LogUtil.log("Exception: " + e.fillInStackTrace());
                }
            }
        }
    }
}
