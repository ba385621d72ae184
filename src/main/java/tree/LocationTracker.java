/*
 * Receives location fixes and provider status changes. It keeps the latest value of each and,
 * after every update, queues a LocationInfoTask with both. It also stamps
 * AppState.lastLocationTime, which GpsStatusListener reads to judge whether GPS is active.
 */
package tree;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Listens for location changes
 */
public final class LocationTracker implements LocationListener
{
    private Context context;
    private Location location;
    /**
     * The status is assumed to be AVAILABLE until the provider reports otherwise.
     */
    private int status = LocationProvider.AVAILABLE;

    public LocationTracker(final Context context)
    {
        // Context required for signals.
        this.context = context;
    }

    @Override
    public final void onLocationChanged(final Location location)
    {
        // A null fix is ignored, so both the stored location and the timestamp stay as they were.
        if (location == null) { return; }

        // The elapsedRealtime clock is used so that GpsStatusListener can compare against it
        // directly.
        AppState.lastLocationTime = SystemClock.elapsedRealtime();

        this.location = location;
        dispatchLocation();
    }

    @Override
    public final void onStatusChanged(final String provider, final int status, final Bundle extras)
    {
        // Provider availability status.
        this.status = status;
        // A status change dispatches the last stored location, which is null if no fix has arrived
        // yet.
        dispatchLocation();
    }

    @Override
    public final void onProviderEnabled(final String provider)
    {
    }

    @Override
    public final void onProviderDisabled(final String provider)
    {
    }

    private void dispatchLocation()
    {
        // Tasks go through executeSerial, unlike the execute used by the GPS and signal listeners.
        TaskRunner2.executeSerial(new LocationInfoTask(context, location, status));
    }
}
