/*
 * Turns a location fix into display lines in the background and appends them to the main screen's
 * listener. doInBackground may replace the passed location with a better last known one, and
 * resolves an address online or offline depending on connectivity. It then adds an address line,
 * an update interval line and an optional provider status line. onPostExecute delivers those lines
 * in that order through ResultListener when the main activity is current.
 */
package tree;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// This class retrieves and stores geolocation information.
public final class LocationInfoTask extends AsyncTask<Object, Object, Object>
{
    protected final WeakReference<Context> contextRef;
    private final   ActivityKeeper holder = ActivityKeeper.getInstance();
    /**
     * Not final because doInBackground may overwrite it with the best last known location before
     * the address lookup.
     */
    private         Location       location;
    private         int            providerStatus;

    public LocationInfoTask(Context context, Location passedLocation, int providerStatus)
    {
        this.contextRef = new WeakReference<>(context);
        this.location = passedLocation;
        this.providerStatus = providerStatus;
    }

    @Override
    protected final Object doInBackground(Object... params)
    {
        // Retrieve the geolocation information.
        List<String> geolocationList = new ArrayList<>();

        Context context = contextRef.get();
        // A null passed location skips everything, so no lines are produced and onPostExecute
        // shows nothing.
        if (context != null && location != null)
        {
            // Get the best known GPS location.
            if (!GpsUtils.isBetterLocation(location, GpsUtils.getBestLastKnownLocation(context)))
                location = GpsUtils.getBestLastKnownLocation(context);

            String deviceAddress;

            // A Wi-Fi or network connection selects the coordinate lookup; with neither, the
            // address comes from GpsUtils.getAddressFromLocation instead.
            if (WifiDetails.isWifiConnected(context) || TelephonyNetworkUtils.isNetworkConnected(context))
            {
                // Look up the address from the coordinates while connected.
                deviceAddress = GpsUtils.lookupLocationDetails(context, location.getLatitude(), location.getLongitude());
            } // if
            else
            {
                // Get the address from the location while offline.
                deviceAddress = GpsUtils.getAddressFromLocation(context, location);
            } // else

            // A blank or whitespace-only address is replaced by the not_available string, so the
            // address line never ends in an empty value.
            if (deviceAddress.trim().length() == 0)
                deviceAddress = context.getString(R.string.not_available);
            // The first line is the gps_address label, the address, then the location description
            // appended with no separator between them.
            geolocationList.add(context.getResources().getString(R.string.gps_address) + ": " + deviceAddress + GpsUtils.getLocationDescription(context, location));

            geolocationList.add(GpsUtils.getGpsUpdateIntervalText(context));

            // A providerStatus of -1 means no status line is added.
            if (providerStatus != -1)
                geolocationList.add(GpsUtils.getLocationStatusText(context, providerStatus));
        } // if
        // Example: with providerStatus 2 the list holds three lines (address, interval, status);
        // with -1 it holds two.
        return geolocationList;
    } // doInBackground(Object[] arguments)

    @Override
    @SuppressWarnings("unchecked")
    protected final void onPostExecute(Object result)
    {
        final List<String> geolocationList = (ArrayList<String>) result;
        super.onPostExecute(geolocationList);

        if (geolocationList == null || geolocationList.isEmpty())
        {
            return;
        } // if
        else
        {
            // Send the location results to the GPS details screen.
            MainActivity mainActivity = new MainActivity();
            // The lines are appended one by one, address first, only when AppState names
            // MainActivity and the keeper holds an activity.
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName()) && holder.activity != null)
            {
                ResultListener listener = (ResultListener) holder.activity;
                if (listener != null)
                {
                    for (int i = 0; i < geolocationList.size(); i++)
                        listener.appendText(geolocationList.get(i));
                } // if
            } // if
            geolocationList.clear();
        } // else

    } // onPostExecute(Object result)
} // LocationInfoTask class
