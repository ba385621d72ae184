/*
 * Turns up to two bond-state codes for a Bluetooth address into text in the background and reports
 * each line on the UI thread. doInBackground adds one entry for each state that is not -1 and
 * yields text. It also adds a paired-devices summary when the previous state is BOND_BONDED.
 * onPostExecute appends every entry to the listener when the main activity name matches, posts a
 * notification only for the last entry, and then clears the list.
 */
package tree;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Triggers asynchronous retrieval of bluetooth bond state information
 *
 */
public final class ListQueryTask extends AsyncTask<Object, Integer, ArrayList<String>>
{
    /**
     * state is stored as state0 and prevState as state1; -1 in either means that state is not
     * looked up.
     */
    public ListQueryTask(Context context, int state, int prevState, String code)
    {
        contextRef = new WeakReference<Context>(context);
        state0 = state;
        state1 = prevState;
        address = code;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*
     * A weak reference to the calling context, so that it can be garbage
     * collected when finished
     */
    protected final WeakReference<Context> contextRef;

    /* Bluetooth device bond codes */
    private int state0, state1;

    /* Bluetooth device address code(s) */
    private String address;

    /*  When execution finished output the results */
    @Override
    protected final void onPostExecute(final ArrayList<String> result) {
        super.onPostExecute(result);

        /*  A weak reference to the containing activity if not in the process of being garbage collected */
        final Context context = contextRef.get();

        if (result != null && !result.isEmpty() && context != null)
        {
            for (int i = 0; i < result.size(); i ++)
            {
                // True only for the last index. For example, with three entries only i == 2 is
                // notified, so each run shows at most one notification.
                if (result.size() - i == 1)
                {
                    if (PrefAccessor.isNotifyAll(context)
                            || PrefAccessor.isNotifyBluetooth(context))
                        NotificationHelper.showNormalNotification(
                                context, result.get(i));
                }

                MainActivity mainActivity = new MainActivity();

                String mainActivityName = mainActivity.getClass()
                        .getSimpleName();

                if (AppState.mainActivityName != null
                        && AppState.mainActivityName.equals(mainActivityName))
                {
                    if (appSt.activity != null)
                    {
                        ResultListener session = (ResultListener) appSt.activity;

                        if (session != null)
                            session.appendText(result.get(i));
                    }
                }
            }

            result.clear();
        }
    }

    @Override
    protected final ArrayList<String> doInBackground(Object... wps)
    {
        String intro0, intro1;

        ArrayList<String> infoList = new ArrayList<String>();

        final Context context = contextRef.get();

        if (context != null)
        {
            // The list order is state0 text, then state1 text, then the paired summary, so when
            // the summary is present it is the entry that gets notified.
            if (state0 != -1)
            {
                intro0 = BluetoothUtil.getBondStateText(context,
                        state0, address);

                if (intro0 != null)
                    infoList.add(intro0);
            }

            if (state1 != -1)
            {
                intro1 = BluetoothUtil.getBondStateText(context,
                        state1, address);

                if (intro1 != null)
                    infoList.add(intro1);
            }

            // Tests state1, the previous state passed to the constructor, not state0.
            if (state1 == BluetoothDevice.BOND_BONDED)
                infoList.add(context.getString(R.string.paired_devices) + ":"
                    + BluetoothUtil.getBondedDevicesInfo(context)); // paired devices
        }

        return infoList;
    }
}
