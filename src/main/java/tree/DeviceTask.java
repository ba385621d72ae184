/*
 * Builds a text describing a Bluetooth device's class change in the background and reports it on
 * the UI thread. doInBackground returns null unless the context, class and address are all
 * present. onPostExecute ignores a null result. Otherwise it notifies when Bluetooth or all
 * notifications are enabled, and it appends the text to the listener when the recorded main
 * activity name matches MainActivity.
 */
package tree;

import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/**
 * Triggers asynchronous retrieval of bluetooth device class information
 *
 */
public final class DeviceTask extends AsyncTask<Object, Integer, String>
{
    /**
     * The class and address are kept as given; a null in either makes the background step return
     * null.
     */
    public DeviceTask(Context context, BluetoothClass classSelected,
                            String code)
    {
        contextRef = new WeakReference<Context>(context);
        deviceClass = classSelected;
        address = code;
    }

    private final ActivityKeeper appSt = ActivityKeeper.getInstance();

    /*  A weak reference to the calling context, so that it can be garbage collected when finished */
    protected final WeakReference<Context> contextRef;

    /* Device class code */
    private BluetoothClass deviceClass;

    /* Device address code */
    private String address;

    @Override
    protected final void onPostExecute(final String result)
    {
        super.onPostExecute(result);

        final Context context = contextRef.get();

        // A null result covers both a cleared context and missing inputs in doInBackground, so
        // nothing is shown in either case.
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

        // All three must be non-null; otherwise intro stays null.
        if (context != null && deviceClass != null && address != null)
            intro = BluetoothUtil.getClassChangeText(context, address,
                    deviceClass);

        return intro;
    }
}
