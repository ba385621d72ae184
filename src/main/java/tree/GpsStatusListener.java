/*
 * Receives GPS status events, refreshes the shared gpsActive flag on satellite-status events, and
 * queues a GpsInfoTask for every event.
 */
package tree;

import android.content.Context;
import android.location.GpsStatus;
import android.os.SystemClock;

/**
 * Listens to GPS status changes.
 */
public final class GpsStatusListener implements android.location.GpsStatus.Listener
{
    private Context context;

    public GpsStatusListener(final Context context)
    {
        this.context = context;
    }

    @Override
    public final void onGpsStatusChanged(final int event)
    {
        switch (event)
        {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // GPS counts as active when the last location fix arrived less than 10,000 ms ago,
                // measured on the elapsedRealtime clock that LocationTracker writes.
                AppState.gpsActive = (SystemClock.elapsedRealtime() - AppState.lastLocationTime) < 1000 * 10;
                break;
        }

        // This runs for every event type, not just satellite-status events.
        TaskRunner2.execute(new GpsInfoTask(context, event));
    }
}
