/*
 * Records dock state changes in AppState and reports them through ReportTask. On API levels above
 * 16, with GPS log mode two or three and the GPS preference on, docking also drives GPS. A car
 * dock with GPS off opens TimerActivity once, and undocking (state 0) with GPS on queues a
 * ShellCommandTask.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.lorsaro.droidset.TimerActivity;

public final class DockReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && action.equals("android.intent.action.DOCK_EVENT"))
        {
            // -1 when the extra is missing. It is stored before any other check, so AppState holds
            // even states that lead to no action.
            final int state = intent.getIntExtra("android.intent.extra.DOCK_STATE", -1);
            AppState.dockState = state;

            TaskRunner2.execute(new ReportTask(context, state));

            if (SdkVersion.isSdkAbove16() && GpsUtils.isGpsLogModeTwoOrThree(context)
                    && PrefAccessor.isGpsChoice(context))
            {
                final boolean gpsEnabled = GpsUtils.isGpsEnabled(context);

                if (DockUtil.isCarDock(state) && !gpsEnabled)
                {
                    // Don't trigger multiple timers
                    if (!AppState.timerStarted)
                    {
                        // The flag is set before startActivity; nothing in this receiver resets
                        // it.
                        AppState.timerStarted = true;

                        final Intent timerIntent = new Intent(context, TimerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(timerIntent);
                    }
                }
                else if (state == 0 && gpsEnabled)
                {
                    // true matches the GPS state checked just above.
                    TaskRunner2.execute(new ShellCommandTask(context, true));
                }
            }
        }
    }
}
