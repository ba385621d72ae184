/*
 * Queues an InfoRefreshTask when location settings change. MODE_CHANGED is acted on only when
 * isSdkAbove18 holds, and PROVIDERS_CHANGED only below KitKat.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class LocationReceiver extends BroadcastReceiver
{
    @SuppressLint("InlinedApi")
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null)
        {
            if (action.equals("android.location.MODE_CHANGED"))
            {
                // MODE_CHANGED is ignored on platforms where isSdkAbove18 is false.
                if (SdkVersion.isSdkAbove18())
                {
                    postLocationChange(context);
                }
            }
            else if (action.equals("android.location.PROVIDERS_CHANGED"))
            {
                // PROVIDERS_CHANGED is acted on only before KitKat; on later versions this branch
                // does nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    postLocationChange(context);
                }
            }
        }
    }

    private static void postLocationChange(final Context context)
    {
        TaskRunner2.execute(new InfoRefreshTask(context));
    }
}
