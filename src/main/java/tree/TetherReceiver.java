/*
 * Tracks tethering and USB connection state in AppState and queues a ListStatusTask after each
 * handled change. A tether change resets the active count and stores the raw list of active
 * interfaces. The USB and mass-storage actions set usbConnected and tetherChanged. The hotspot
 * action is matched but does nothing.
 */
package tree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TetherReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (action != null)
        {
            if (action.equals("android.net.conn.TETHER_STATE_CHANGED"))
            {
                // The tether state is reset on every tether change. activeTethers is null when
                // "activeArray" is absent.
                AppState.tetherActive = 0;
                AppState.activeTethers = intent.getStringArrayListExtra("activeArray");

                // Queued after AppState is updated. Unlike the three USB actions, this path does
                // not set tetherChanged.
                postUsbState(context);
            }

            if (action.equals("android.hardware.usb.action.USB_STATE"))
            {
                // The "connected" extra defaults to false when absent.
                AppState.usbConnected = intent.getBooleanExtra("connected", false);
                AppState.tetherChanged = true;

                postUsbState(context);
            }

            if (action.equals("android.intent.action.UMS_CONNECTED"))
            {
                // The mass-storage actions carry no connected extra, so the value follows from the
                // action alone.
                AppState.usbConnected = true;
                AppState.tetherChanged = true;

                postUsbState(context);
            }

            if (action.equals("android.intent.action.UMS_DISCONNECTED"))
            {
                AppState.usbConnected = false;
                AppState.tetherChanged = true;

                postUsbState(context);
            }

            if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED"))
            {
                // Hotspot state changes are not handled
            }
        }
    }

    private static void postUsbState(final Context c)
    {
        TaskRunner2.execute(new ListStatusTask(c));
    }
}
