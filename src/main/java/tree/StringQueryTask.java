/*
 * Builds a Bluetooth ACL connection text for a device address in the background and reports it on
 * the UI thread. operation picks the text: 0 gives disconnect, 1 gives connect and 2 gives
 * disconnect request. Any other value, or a null address, gives null. onPostExecute notifies when
 * Bluetooth or all notifications are enabled, and it appends the text to the listener when the
 * main activity name matches.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Triggers asynchronous retrieval of bluetooth connection information
 *
 */
public final class StringQueryTask extends AsyncTask<Object, Integer, String>
{
    /**
     * mode is stored as operation; only 0, 1 and 2 select a text.
     */
    public StringQueryTask(Context context, String code, int mode)
    {
        contextRef = new WeakReference<Context>(context);
        address = code;
        operation = mode;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /* A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    /* Device address code */
    private String address;

    /* Search operation */
    private int operation;

    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        final Context context = contextRef.get();

        // A null result, from a cleared context, a null address or an unmatched operation, skips
        // both the notification and the listener.
        if (result != null && context != null)
        {
            if (PrefAccessor.isNotifyAll(context)
                    || PrefAccessor.isNotifyBluetooth(context))
                NotificationHelper.showNormalNotification(
                        context, result);

            // Built only so its simple class name can be compared with AppState.mainActivityName.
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
                        session.appendText(result);
                }
            }
        }
    }

    @Override
    protected final String doInBackground(Object... wps)
    {
        String intro = null;

        final Context context = contextRef.get();

        if (context != null)
        {
            if (address != null && operation == 0)
                intro = BluetoothUtil.getAclDisconnectText(context, address);
            else if (address != null && operation == 1)
                intro = BluetoothUtil.getAclConnectText(context, address);
            else if (address != null && operation == 2)
                intro = BluetoothUtil.getAclDisconnectRequestText(context, address);

            return intro;
        }
        return intro;
    }
}
