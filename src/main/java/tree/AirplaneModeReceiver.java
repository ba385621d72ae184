package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AirplaneModeReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        {
            TaskRunner2.execute(new StatusTask(context));
        }
    }
}
