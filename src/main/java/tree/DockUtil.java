package tree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import au.com.lorsaro.droidset.R;

/**
 * Static helpers that read the sticky dock broadcast and map dock states to display text.
 */
public final class DockUtil {

    /**
     * Gets the device's dock state.
     * 
     * @param context
     *            of the caller.
     * @return The device's dock state as an integer.
     */
    public static int getDockState(final Context context) {
        int dockState = -1;

        // A null receiver returns the last sticky ACTION_DOCK_EVENT without registering anything.
        // The result stays -1 when there is none.
        Intent localIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));

        if (localIntent != null) {
            dockState = localIntent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
        }

        return dockState;
    }

    /**
     * Gets the device's dock state text.
     * 
     * @param context
     *            of the caller.
     * @param state
     *            integer for the device's current state.
     * @return The device's dock state as a string.
     */
    public static String getDockStateText(final Context context, final int state) {
        // Any unlisted state, including -1, shows the undock text.
        String dockState = context.getString(R.string.undock);

        switch (state) {

        case Intent.EXTRA_DOCK_STATE_CAR:
            dockState = context.getString(R.string.dock_car);
            break;

        case Intent.EXTRA_DOCK_STATE_DESK:
            dockState = context.getString(R.string.dock_desk);
            break;

        case Intent.EXTRA_DOCK_STATE_LE_DESK:
            dockState = context.getString(R.string.dock_desk_le);
            break;

        case Intent.EXTRA_DOCK_STATE_HE_DESK:
            dockState = context.getString(R.string.dock_desk_he);
            break;
        default:
            break;
        }

        return dockState;
    }

    /**
     * Checks if the dock state is a car dock.
     * 
     * @param state
     *            integer for the device's dock state.
     * @return True if the device is in a car dock.
     */
    public static boolean isCarDock(int state) {
        return state == Intent.EXTRA_DOCK_STATE_CAR;
    }
}
