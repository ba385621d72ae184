package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.lorsaro.droidset.service.PersistentService;

/**
 * On the persistent remote trigger, starts PersistentService, which starts the managed services.
 * Started rather than only bound, it keeps running when its clients unbind.
 */
public final class PersistentRemoteReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && action.equals("au.com.lorsaro.droidset.PersistentRemoteReceiver"))
        {
            final Intent service = new Intent(context, PersistentService.class);

            if (SdkVersion.isSdkAbove25())
            {
                context.startForegroundService(service);
            }
            else
            {
                context.startService(service);
            }
        }
    }
}
