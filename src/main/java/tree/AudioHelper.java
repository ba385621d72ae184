/*
 * Static wrappers around the platform audio service that read and change the ringer mode,
 * per-stream volumes, call mode and speakerphone, plus builders of user-facing labels from string
 * resources. Each call fetches the audio service again through SystemServices. The ringer setter
 * records its choice in AppState.lastRingerMode. For the app-defined value 3 it also turns on the
 * system vibrate-when-ringing setting, taking a different route per SDK case: a root shell task, a
 * permission-checked write, or a direct write. adjustVolume and stopRingtone share the static
 * ringtone field, so a sample started by one volume step is stopped before the next.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import au.com.lorsaro.droidset.R;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class AudioHelper {
    private static final String logTag = ClassNames.getSimpleClassName(AudioHelper.class);

    /**
     * Holds the sample most recently looked up by adjustVolume so stopRingtone can stop it. It is
     * null until a sample is looked up, and again whenever a lookup finds nothing.
     */
    private static Ringtone ringtone = null;

    /**
     * ** Ringer **
     **/

    public static int getRingerMode2(Context context) {
        return SystemServices.getAudioManager(context).getRingerMode();
    }

    /**
     * Accepts the three platform ringer modes plus 3. AppState.useInternalLabels picks between two
     * resource sets. Any other value falls through to the not-available string, so a label is
     * returned for every input.
     */
    public static String getRingerModeLabel(Context context, int ringerMode) {
        String label = null;

        switch(ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                label = context.getString(
                        AppState.useInternalLabels ?
                                R.string.ringer_mode_silent : R.string.ringer_mode_silent_external);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                label = context.getString(
                        AppState.useInternalLabels ?
                                R.string.ringer_mode_vibrate : R.string.ringer_mode_vibrate_external);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                label = context.getString(
                        AppState.useInternalLabels ?
                                R.string.ringer_mode_normal : R.string.ringer_mode_normal_external);
                break;
            // 3 lies just past RINGER_MODE_NORMAL (2), so it never collides with a platform mode.
            case 3: // Normal with vibrate
                label = context.getString(
                        AppState.useInternalLabels ?
                                R.string.ringer_mode_normal_vibrate : R.string.ringer_mode_normal_vibrate_external);
                break;
        }

        if(label == null) {
            label = context.getString(R.string.not_available);
        }

        return label;
    }

    /**
     * Silent and vibrate go straight to the platform. Normal and 3 both leave the platform ringer
     * at normal and differ only in the vibrate-when-ringing setting: normal writes 0, and 3 writes
     * 1 when the setting reads 0. Values outside 0 to 3 do nothing. Only normal and 3 update
     * AppState.lastRingerMode.
     */
    public static void setRingerMode(Context context, int ringerMode) {
        AudioManager audioManager = SystemServices.getAudioManager(context);

        switch(ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                // In the isSdkEquals23 case the setting is not written here. Only a rooted device
                // runs the shell task, so an unrooted one gets just the ringer change.
                if(SdkVersion.isSdkEquals23()) {
                    if(AppState.isRooted) {
                        notifyVibrateChange(context);
                    }
                }
                else if(SdkVersion.isSdkAbove22()) {
                    // Without write-settings permission, the user is sent to the system screen and
                    // the setting stays as it was on this call. A rejected write is logged, not
                    // rethrown.
                    if(Settings.System.canWrite(context)) {
                        try {
                            Settings.System.putInt(
                                    context.getContentResolver(),
                                    "vibrate_when_ringing", 0);
                        }
                        catch(IllegalArgumentException e) {
                            LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
                        }
                    }
                    else {
                        // If not already granted, have user toggle it
                        SettingsLauncher.openWriteSettings(context);
                    }
                }
                else {
                    // The oldest SDK case writes without a permission check.
                    Settings.System.putInt(
                            context.getContentResolver(),
                            "vibrate_when_ringing", 0);
                }

                // Recorded even when the vibrate setting could not be written, so it reflects the
                // request rather than the resulting system state.
                AppState.lastRingerMode = AudioManager.RINGER_MODE_NORMAL;

                break;
            case 3: // Normal with vibrate
                // Writes only when the setting reads 0. If it is already on, only the ringer-mode
                // check below runs.
                if(getVibrateWhenRinging(context) == 0) {
                    if(SdkVersion.isSdkEquals23()) {
                        if(AppState.isRooted) {
                            notifyVibrateChange(context);
                        }
                    }
                    else if(SdkVersion.isSdkAbove22()) {
                        if(Settings.System.canWrite(context)) {
                            try {
                                // Because this branch is reached only after the setting read 0,
                                // the ternary yields 1. For example, 0 is read and 1 is written.
                                Settings.System.putInt(
                                        context.getContentResolver(),
                                        "vibrate_when_ringing",
                                        (getVibrateWhenRinging(context) == 1) ? 0 : 1);
                            }
                            catch(IllegalArgumentException e) {
                                LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
                            }
                        }
                        else {
                            // If not already granted, have user toggle it
                            SettingsLauncher.openWriteSettings(context);
                        }
                    }
                    else {
                        Settings.System.putInt(
                                context.getContentResolver(),
                                "vibrate_when_ringing",
                                (getVibrateWhenRinging(context) == 1) ? 0 : 1);
                    }
                }

                // Make sure the actual ringer mode is normal
                if(SystemServices.getAudioManager(context).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }

                // 3 is stored as is, so readers of lastRingerMode must handle a value beyond the
                // platform constants.
                AppState.lastRingerMode = 3;

                break;
        }
    }

    /**
     * Returns the vibrate_when_ringing system value, or 0 when it is absent. Both SDK branches
     * perform the same read.
     */
    @SuppressLint("InlinedApi")
    public static int getVibrateWhenRinging(Context context) {
        if(SdkVersion.isSdkAbove22()) {
            return Settings.System.getInt(
                    context.getContentResolver(),
                    "vibrate_when_ringing", 0);
        }
        else {
            return Settings.System.getInt(
                    context.getContentResolver(),
                    "vibrate_when_ringing", 0);
        }
    }

    /**
     * Called only when AppState.isRooted is set.
     */
    private static void notifyVibrateChange(Context context) {
        // Delegates the change to ShellCommandTask2 through TaskRunner2.execute. The caller
        // neither waits for nor inspects any result.
        TaskRunner2.execute(new ShellCommandTask2(context));
    }

    /**
     * ** Volume **
     **/

    public static int getAlarmMaxVolume(Context context) {
        // Each get*MaxVolume and get*Volume pair reads one stream's upper index and current index.
        // The setters below take indexes in that same range.
        return SystemServices.getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    public static int getAlarmVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamVolume(AudioManager.STREAM_ALARM);
    }

    public static int getMusicMaxVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getMusicVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getNotificationMaxVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public static int getNotificationVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public static int getRingMaxVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public static int getRingVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamVolume(AudioManager.STREAM_RING);
    }

    public static int getSystemMaxVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }

    public static int getSystemVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamVolume(AudioManager.STREAM_SYSTEM);
    }

    public static int getVoiceMaxVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }

    public static int getVoiceVolume(Context context) {
        return SystemServices.getAudioManager(context).getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * ** Set Volume **
     **/

    public static void setAlarmVolume(Context context, int level) {
        // Every setter passes FLAG_REMOVE_SOUND_AND_VIBRATE without FLAG_SHOW_UI. Any queued
        // volume-change sound or vibration is dropped, and no volume panel appears.
        SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_ALARM, level,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public static void setMusicVolume(Context context, int level) {
        SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_MUSIC, level,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * From the isSdkAbove22 case on, the write needs notification-policy access. Without it the
     * user is sent to that settings screen and the volume is unchanged on this call.
     */
    public static void setNotificationVolume(Context context, int level) {
        if(SdkVersion.isSdkAbove22()) {
            if(!NotificationHelper.hasNotificationPolicyAccess(context)) {

                // If not already granted, have user toggle it
                SettingsLauncher.openNotificationPolicySettings(context);
            }
            else {
                SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_NOTIFICATION, level,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
        else {
            SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_NOTIFICATION, level,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public static void setRingVolume(Context context, int level) {
        SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_RING, level,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public static void setSystemVolume(Context context, int level) {
        SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_SYSTEM, level,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public static void setVoiceVolume(Context context, int level) {
        SystemServices.getAudioManager(context).setStreamVolume(AudioManager.STREAM_VOICE_CALL, level,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * ** Volume Format **
     **/

    public static String formatPreviousVolume(Context context, int level) {
        // The level is inserted as text. For example, level 5 fills the template's placeholder
        // with "5".
        return String.format(context.getString(R.string.volume_previous_level), String.valueOf(level));
    }

    /**
     * Reads all six streams live and joins their raw-level texts with AppState.separator, in the
     * order alarm, media, notification, ringtone, system, voice.
     */
    public static String getVolumeSummary(Context context) {
        return String.format(context.getString(R.string.volume_alarm_state),
                String.valueOf(getAlarmVolume(context))) + AppState.separator
                + String.format(context.getString(R.string.volume_media_state),
                String.valueOf(getMusicVolume(context))) + AppState.separator
                + String.format(context.getString(R.string.volume_notification_state),
                String.valueOf(getNotificationVolume(context))) + AppState.separator
                + String.format(context.getString(R.string.volume_ringtone_state),
                String.valueOf(getRingVolume(context))) + AppState.separator
                + String.format(context.getString(R.string.volume_system_state),
                String.valueOf(getSystemVolume(context))) + AppState.separator
                + String.format(context.getString(R.string.volume_voice_state),
                String.valueOf(getVoiceVolume(context)));
    }

    /**
     * isVolumeRawLevel picks the raw template or its external variant, and the int level is
     * formatted into it. The raw templates also receive a String in getVolumeSummary, so their
     * placeholder must accept both. Streams other than these six return null.
     */
    public static String getVolumeStateLabel(Context context, int stream, int level, boolean isVolumeRawLevel) {
        String label = null;

        switch(stream) {
            case AudioManager.STREAM_ALARM:
                label = context.getString(
                        isVolumeRawLevel ?
                                R.string.volume_alarm_state : R.string.volume_alarm_state_external);
                break;
            case AudioManager.STREAM_MUSIC:
                label = context.getString(
                        isVolumeRawLevel ?
                                R.string.volume_media_state : R.string.volume_media_state_external);
                break;
            case AudioManager.STREAM_NOTIFICATION:
                label = context.getString(
                        isVolumeRawLevel ?
                                R.string.volume_notification_state : R.string.volume_notification_state_external);
                break;
            case AudioManager.STREAM_RING:
                label = context.getString(
                        isVolumeRawLevel ?
                                R.string.volume_ringtone_state : R.string.volume_ringtone_state_external);
                break;
            case AudioManager.STREAM_SYSTEM:
                label = context.getString(
                        isVolumeRawLevel ?
                                R.string.volume_system_state : R.string.volume_system_state_external);
                break;
            case AudioManager.STREAM_VOICE_CALL:
                label = context.getString(
                        isVolumeRawLevel ?
                                R.string.volume_voice_state : R.string.volume_voice_state_external);
                break;
        }

        if(label != null) {
            return String.format(label, level);
        }

        return null;
    }

    /**
     * Returns null when no ringtone resolves for the type's default URI. A title containing
     * parentheses is cut to the text between the first "(" and the first ")", so "Default (Chime)"
     * becomes "Chime".
     */
    public static String getDefaultRingtoneTitle(Context context, int ringtoneType)
    {
        String title = null;

        Ringtone r = RingtoneManager.getRingtone(
                context, RingtoneManager.getDefaultUri(ringtoneType));

        if(r != null) {
            title = r.getTitle(context);

            if(title.contains("(")) {
                title = title.substring(title.indexOf("(")+1, title.indexOf(")"));
            }
        }

        return title;
    }

    /**
     * volumeNumeral 4 selects the alarm template, 2 the notification template and 1 the ringtone
     * template. Any other value, or a null label, returns null. The old label fills the first
     * placeholder and the new label the second.
     */
    public static String getVolumeChangedMessage(Context context, boolean isVolumeRawLevel,
                                                 int volumeNumeral, String oldVolumeLabel,
                                                 String newVolumeLabel)
    {
        String template = null;

        if(oldVolumeLabel != null && newVolumeLabel != null) {

            if(volumeNumeral == 4) {
                template = context.getString(isVolumeRawLevel ?
                        R.string.volume_alarm_changed : R.string.volume_alarm_changed_external);
            } else if(volumeNumeral == 2) {
                template = context.getString(isVolumeRawLevel ?
                        R.string.volume_notification_changed : R.string.volume_notification_changed_external);
            } else if(volumeNumeral == 1) {
                template = context.getString(isVolumeRawLevel ?
                        R.string.volume_ringtone_changed : R.string.volume_ringtone_changed_external);
            }
        }

        if(template != null) {

            return String.format(
                    template,
                    oldVolumeLabel,
                    newVolumeLabel);
        }

        return null;
    }

    /**
     * Stops any earlier sample, then steps the stream in direction with flags chosen per stream.
     * If newVolume is above 0 and AppState.playVolumeSample is set, it plays a sample. newVolume
     * is only the caller's expected level: it chooses flags and gates the sample, while the
     * platform sets the actual level.
     */
    public static void adjustVolume(Context context, int stream, int direction, int newVolume) {

        stopRingtone(context);

        // Ring, alarm and notification preview their own default sound. Other streams start with
        // no URI and may fall back to device music below.
        Uri defaultFileUri = null;

        if(stream == AudioManager.STREAM_RING) {
            defaultFileUri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_RINGTONE);
        }
        else if(stream == AudioManager.STREAM_ALARM) {
            defaultFileUri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_ALARM);
        }
        else if(stream == AudioManager.STREAM_NOTIFICATION) {
            defaultFileUri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);
        }

        int flags;

        // Voice, system and music add FLAG_PLAY_SOUND, so the platform plays its own feedback tone
        // for the step.
        if(stream == AudioManager.STREAM_VOICE_CALL
                || stream == AudioManager.STREAM_SYSTEM
                || stream == AudioManager.STREAM_MUSIC)
        {
            flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                    | AudioManager.FLAG_PLAY_SOUND;
        }
        else if(stream == AudioManager.STREAM_RING) {
            // When ring reaches 0, FLAG_ALLOW_RINGER_MODES lets the platform switch the ringer to
            // vibrate or silent. FLAG_VIBRATE makes it vibrate on entering vibrate mode.
            if(newVolume == 0) {
                flags = AudioManager.FLAG_VIBRATE
                        | AudioManager.FLAG_ALLOW_RINGER_MODES;
            }
            else {
                flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
            }
        }
        else if(stream == AudioManager.STREAM_ALARM
                || stream == AudioManager.STREAM_NOTIFICATION) {
            flags = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        }
        else {
            flags = -1;
        }

        SystemServices.getAudioManager(context).adjustStreamVolume(stream, direction, flags);

        if(newVolume > 0) {
            if(AppState.playVolumeSample) {

                // If stream is one we could play with device media files, play
                if(defaultFileUri == null
                        && (stream == AudioManager.STREAM_VOICE_CALL
                        || stream == AudioManager.STREAM_SYSTEM
                        || stream == AudioManager.STREAM_MUSIC)) {

                    // Voice, system and music have no default sound of their own. They get the
                    // media content URI for the music path that MediaQuery reports.
                    defaultFileUri = MediaStore.Audio.Media.getContentUriForPath(
                            new File(MediaQuery.getMusicPath(context)).getAbsolutePath());
                }

                // The shared field is overwritten on each sampled step, even with null, so
                // stopRingtone acts on the latest lookup.
                ringtone = RingtoneManager.getRingtone(context, defaultFileUri);

                if(ringtone == null
                        && (stream == AudioManager.STREAM_VOICE_CALL
                        || stream == AudioManager.STREAM_SYSTEM
                        || stream == AudioManager.STREAM_MUSIC))
                {
                    // Used when the collection URI alone yields no ringtone. Appending
                    // MediaQuery's row id addresses one track; for example, id 42 appends "/42".
                    int rowId = MediaQuery.getMusicId(context);

                    Uri myMusicUri = Uri.withAppendedPath(defaultFileUri, String.valueOf(rowId));

                    if(myMusicUri != null) {
                        ringtone = RingtoneManager.getRingtone(context, myMusicUri);
                    }
                }

                if(ringtone != null) {
                    ringtone.play();
                }
            }
        }
    }

    /**
     * Does nothing for a null context. Otherwise it stops the held sample if it is playing, then
     * asks a fresh RingtoneManager to stop its previous ringtone.
     */
    public static void stopRingtone(Context context) {
        if(context != null) {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }

            RingtoneManager manager = new RingtoneManager(context);

            manager.stopPreviousRingtone();
        }
    }

    /**
     * ** Speaker Phone **
     **/

    public static void enterCallMode(Context context)
    {
        SystemServices.getAudioManager(context).setMode(AudioManager.MODE_IN_CALL);
    }

    public static void setNormalMode(Context context)
    {
        SystemServices.getAudioManager(context).setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * In the isSdkAbove20 case, the speakerphone is switched only if the device reports audio
     * output and, from isSdkAbove22 on, lists a built-in speaker among its outputs. Otherwise the
     * method returns with no change. Below that case the setting is applied without checks.
     */
    public static void setSpeakerphone(Context context, boolean on)
    {
        // Skip when the device reports no audio output or no built-in speaker
        if(SdkVersion.isSdkAbove20()) {
            PackageManager packageManager = context.getPackageManager();
            boolean supportsAudioOutput;

            if(SdkVersion.isSdkAbove20()
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {

                if(SdkVersion.isSdkAbove22()) {
                    supportsAudioOutput = false;

                    // Stops at the first built-in speaker. An empty device list leaves the flag
                    // false.
                    AudioDeviceInfo[] deviceInfo = SystemServices.getAudioManager(context).getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                    for (AudioDeviceInfo device : deviceInfo) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            supportsAudioOutput = true;
                            break;
                        }
                    }
                }
                else {
                    supportsAudioOutput = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
                }
            }
            else {
                supportsAudioOutput = false;
            }

            if(!supportsAudioOutput) {
                return;
            }
        }

        SystemServices.getAudioManager(context).setSpeakerphoneOn(on);
    }

    /**
     * ** Audio Details **
     **/

    public static boolean isBluetoothA2dpConnected(Context context) {
        return SystemServices.getAudioManager(context).isBluetoothA2dpOn();
    }

    public static boolean isBluetoothScoOn2(Context context) {
        return SystemServices.getAudioManager(context).isBluetoothScoOn();
    }

    public static boolean isWiredHeadsetOn2(Context context) {
        return SystemServices.getAudioManager(context).isWiredHeadsetOn();
    }

    /**
     * The result is negative, zero or positive as first is below, equal to or above second; for
     * example, (2, 5) gives a negative value.
     */
    public static int compareInts(int first, int second) {
        return Integer.compare(first, second);
    }
}
