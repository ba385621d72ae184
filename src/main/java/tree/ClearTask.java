package tree;

import android.os.AsyncTask;

/**
 * Runs the bluetooth toggle in the background
 *
 */
public final class ClearTask extends AsyncTask<Object,Integer,Void>
{
    /* Finish the background task */
    @Override
    protected final Void doInBackground(Object... wps)	
    {
        // Runs on a worker thread, with no result and no callbacks.
        BluetoothUtil.toggleBluetooth();
        return null;
    }
}
