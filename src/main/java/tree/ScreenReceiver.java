/*
 * Queues a MainListTask carrying the current window-focus state on configuration changes. Screen
 * on and screen off each queue a ResultTask, flagged true for on and false for off.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenReceiver extends BroadcastReceiver
{
    @SuppressWarnings("unused")
    private AppState settings = new AppState();

    @Override
    public final void onReceive(final Context context, final Intent intent)

    {
        final String action = intent.getAction();
        if (action != null)
        {
            // The three checks are separate ifs, but an action string can match at most one of
            // them.
            if (action.equals("android.intent.action.CONFIGURATION_CHANGED"))
            {
                // windowFocused is read at broadcast time and passed to the task as a value.
                TaskRunner2.execute(new MainListTask(context, AppState.windowFocused));
            }

            if (action.equals("android.intent.action.SCREEN_OFF"))
            {
                TaskRunner2.execute(new ResultTask(context, false));
            }

            if (action.equals("android.intent.action.SCREEN_ON"))
            {
                TaskRunner2.execute(new ResultTask(context, true));
            }
        }
    }
}
