/*
 * Builds a volume status line for one audio stream in the background, then reports it and
 * refreshes the volume screen. The constructor takes a stream type, a volume value and six
 * previous-volume values, one per stream, with -1 meaning none. doInBackground adds a line only
 * when the slot for the given stream holds a previous value. That line is the stream label with
 * the previous volume appended, and before building it the matching AppState saved volume is reset
 * to -1. Otherwise the list stays empty even if a label was built. onPostExecute notifies and
 * appends each line, then refreshes VolumeActivity through the tracker.
 */
package tree;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.VolumeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Retrieves and displays the stream code as a label and volume
 * setting.
 *
 */
public final class MultiStatusTask extends AsyncTask<Object,Integer,ArrayList<String>>
{
    /**
     * code is the stream type and code0 the volume passed to the label lookup. code1 to code6 are
     * previous volumes for the alarm, music, notification, ring, system and voice call streams, in
     * that order, matched by the branches in doInBackground.
     */
    public MultiStatusTask(Context context,
                    int code, int code0, int code1, int code2, int code3,
                    int code4, int code5, int code6)
    {
        contextRef = new WeakReference<Context>(context);
        modeCode = code;
        volumeCode = code0;
        volumeCodeZero = code1;
        volumeCodeOne = code2;
        volumeCodeTwo = code3;
        volumeCodeThree = code4;
        volumeCodeFour = code5;
        volumeCodeFive = code6;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /* A tracker of activities running which need smart updating */
    private final ActivityTracker modeRegistry = ActivityTracker.getInstance();

    /*
     * A weak reference to the calling context, so that it can be garbage
     * collected when finished
     */
    protected final WeakReference<Context> contextRef;

    /* Desired stream type code (magic number) */
    private int modeCode;

    /* Primary volume code (magic number) */
    private int volumeCode;

    /* Secondary volume stream code (magic number) */
    private int volumeCodeZero;

    /* Secondary volume stream code (magic number) */
    private int volumeCodeOne;

    /* Secondary volume stream code (magic number) */
    private int volumeCodeTwo;

    /* Secondary volume stream code (magic number) */
    private int volumeCodeThree;

    /* Secondary volume stream code (magic number) */
    private int volumeCodeFour;

    /* Secondary volume stream code (magic number) */
    private int volumeCodeFive;

    /*  When execution finished output the results */
    @Override
    protected final void onPostExecute(final ArrayList<String> result)
    {
        super.onPostExecute(result);

        /*  A weak reference to the containing activity if not in the process of being garbage collected */
        final Context context = contextRef.get();

        // An empty list, which doInBackground returns when no branch matched, skips notification
        // and appending but not the refresh below.
        if (result != null && !result.isEmpty() && context != null)
        {
            for (String message : result)
            {
                // The preference check runs for each message; since doInBackground adds at most
                // one message, a run shows at most one notification.
                if (PrefAccessor.isNotifyAll(context)
                        || PrefAccessor.isNotifyVolume(context))
                    NotificationHelper.showNormalNotification(
                            context, message);

                MainActivity mainActivity = new MainActivity();

                String mainActivityName = mainActivity.getClass()
                        .getSimpleName();

                if (AppState.mainActivityName != null
                        && AppState.mainActivityName.equals(mainActivityName))
                {
                    if (appSt.activity != null)
                    {
                        ResultListener session = (ResultListener) appSt.activity;

                        if (session != null)
                            session.appendText(message);
                    }
                }
            }

            result.clear();
        }

        // Outside the result check, so the volume screen is refreshed even when nothing was
        // reported or the context was collected.
        VolumeActivity volumeActivity = new VolumeActivity();

        String volumeActivityName = volumeActivity.getClass()
                .getSimpleName();

        if (AppState.currentActivityName != null
                && AppState.currentActivityName.equals(volumeActivityName))
        {
            if (modeRegistry.activity != null)
            {
                Updatable poller = (Updatable) modeRegistry.activity;

                if (poller != null)
                    poller.update();
            }
        }
    }

    @Override
    protected final ArrayList<String> doInBackground(Object... wps)
    {
        ArrayList<String> infoList = new ArrayList<String>();

        final Context context = contextRef.get();

        // -1 as the stream or the volume leaves the list empty.
        if (context != null && modeCode != -1 && volumeCode != -1)
        {
            String stateLabel = AudioHelper.getVolumeStateLabel(context,
                     modeCode, volumeCode, AppState.showDetails);

            // Each branch needs a label, a previous value in its own slot and the matching stream.
            // For example, STREAM_MUSIC with volumeCodeOne at 5 fails the alarm test on the
            // stream, then takes the music branch and appends the text for 5.
            if (stateLabel != null && volumeCodeZero != -1
                    && modeCode == AudioManager.STREAM_ALARM) // alarm
            {
                // Reset only when a previous alarm value was supplied, before its text is built.
                AppState.savedAlarmVolume = -1;
                String extra = AudioHelper.formatPreviousVolume(context,
                        volumeCodeZero);
                // The label and the previous-volume text are joined with a period and a space.
                stateLabel = stateLabel + ". " + extra;
                infoList.add(stateLabel);
            }
            else if (stateLabel != null && volumeCodeOne != -1
                    && modeCode == AudioManager.STREAM_MUSIC) // music
            {
                // Same pattern as the alarm branch, applied to the music stream and its saved
                // volume.
                AppState.savedMusicVolume = -1;
                String extra = AudioHelper.formatPreviousVolume(context,
                        volumeCodeOne);
                stateLabel = stateLabel + ". " + extra;
                infoList.add(stateLabel);
            }
            else if (stateLabel != null && volumeCodeTwo != -1
                    && modeCode == AudioManager.STREAM_NOTIFICATION) // notification
            {
                // Same pattern for the notification stream and its saved volume.
                AppState.savedNotificationVolume = -1;
                String extra = AudioHelper.formatPreviousVolume(context,
                        volumeCodeTwo);
                stateLabel = stateLabel + ". " + extra;
                infoList.add(stateLabel);
            }
            else if (stateLabel != null && volumeCodeThree != -1
                    && modeCode == AudioManager.STREAM_RING) // ring
            {
                // Same pattern for the ring stream and its saved volume.
                AppState.savedRingVolume = -1;
                String extra = AudioHelper.formatPreviousVolume(context,
                        volumeCodeThree);
                stateLabel = stateLabel + ". " + extra;
                infoList.add(stateLabel);
            }
            else if (stateLabel != null && volumeCodeFour != -1
                    && modeCode == AudioManager.STREAM_SYSTEM) // system
            {
                // Same pattern for the system stream and its saved volume.
                AppState.savedSystemVolume = -1;
                String extra = AudioHelper.formatPreviousVolume(context,
                        volumeCodeFour);
                stateLabel = stateLabel + ". " + extra;
                infoList.add(stateLabel);
            }
            else if (stateLabel != null && volumeCodeFive != -1
                    && modeCode == AudioManager.STREAM_VOICE_CALL) // call
            {
                // Same pattern for the voice call stream and its saved volume.
                AppState.savedVoiceVolume = -1;
                String extra = AudioHelper.formatPreviousVolume(context,
                        volumeCodeFive);
                stateLabel = stateLabel + ". " + extra;
                infoList.add(stateLabel);
            }
        }

        return infoList;
    }
}
