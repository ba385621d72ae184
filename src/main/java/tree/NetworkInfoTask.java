/*
 * Builds the network group of the shared expandable list in the background: a description of the
 * network interfaces when Wi-Fi is connected and, on rooted devices, TCP buffer sizes for Ethernet
 * and Wi-Fi. Each row is also appended to AppState.networkLog. onPostExecute stores the title
 * under key 10 and the rows under that title in the caller's maps, and rebuilds the list adapter.
 * It then starts DeviceActivity with the finish extra and signals the held activity's
 * ResultCallback.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

// This class retrieves and stores Internet connection information: IP and TCP details.
public final class NetworkInfoTask extends AsyncTask<Object, Object, Object>
{
    protected final WeakReference<Context>            contextRef;
    protected final WeakReference<ExpandableListView> viewRef;
    private final   ActivityGuard                     holder = ActivityGuard.getInstance();
    private String                                    title;
    private String                                    details;
    private SparseArray<String>                       titles;
    private HashMap<String, SparseArray<String>>      detailCache;
    /**
     * Rows for this group; it stays null only when the context is gone, and then no rows are
     * stored.
     */
    private SparseArray<String>                       sparseArray;

    @Override
    protected final Object doInBackground(Object... params)
    {
        // Cleared before any rows are added so the log holds only this run.
        AppState.networkLog.clear();

        Context context = contextRef.get();
        // The title and the group's items join the shared maps in onPostExecute, on the UI thread
        // that reads them.
        if (context != null)
            title = context.getString(R.string.wifi);

        context = contextRef.get();
        if (context != null)
        {
            // Record details in the log list.
            addLogLine(AppState.logSeparator);
            addLogLine(title);

            sparseArray = new SparseArray<>();
            // Keys depend on what is found. Example on a rooted device with Wi-Fi: interfaces 0,
            // header 1, Ethernet label 2, its values 3, Wi-Fi label 4, its values 5; without Wi-Fi
            // every key shifts down by one.
            int index = 0;

            // Report network interfaces.
            if (WifiDetails.isWifiConnected(context))
            {
                details = WifiDetails.describeNetworkInterfaces(context, true);
                // A null or empty description adds neither a row nor a log line.
                if (details != null && details.length() > 0)
                {
                    addLogLine(details);
                    sparseArray.append(index++, details);
                }
            } // if

            // TCP settings for Ethernet and Wi-Fi networks are only available for rooted devices.
            if (RootChecker.isDeviceRooted(context))
            {
                // Display TCP Buffer info.
                details = context.getString(R.string.tcp_buffer_size);
                addLogLine(details);
                sparseArray.append(index++, FormatUtils.localizeWithPrefix(context, details));

                // Report the TCP details associated with Ethernet connections.
                details = context.getString(R.string.ethernet);
                addLogLine(details);
                sparseArray.append(index++, FormatUtils.localizeText(context, details));
                // The post-increment gives the current index to the value row and moves on, so the
                // Wi-Fi label takes the next key.
                appendTcpValues(sparseArray, index++, WifiDetails.getEthernetBufferSizes());

                // Report the TCP details associated with Wi-Fi connections.
                details = context.getString(R.string.wifi);
                addLogLine(details);
                sparseArray.append(index++, FormatUtils.localizeText(context, details));
                // This is the last row, so index is not advanced.
                appendTcpValues(sparseArray, index, WifiDetails.getWifiBufferSizes());
            } // if
        } // if

        return null;
    } // doInBackground(Object[] arguments)

    // This method provides the results after background procedures.
    @Override
    protected final void onPostExecute(Object result)
    {
        super.onPostExecute((Void) result);

        // Set even when no rows were added.
        AppState.dirtyWifi = true;

        // Key 10 is the network group slot.
        if (title != null)
            titles.append(10, title);

        // Store details in memory.
        if (sparseArray != null)
            detailCache.put(title, sparseArray);

        Context context = contextRef.get();
        ExpandableListView view = viewRef.get();

        // Display the formatted details.
        if (context != null && view != null)
        {
            final GroupedListAdapter adapter = new GroupedListAdapter(context, titles, detailCache);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Unlike the storage task, this start has no permission condition and happens whenever the
        // context still exists.
        context = contextRef.get();
        if (context != null)
        {
            Intent intent = new Intent(context, DeviceActivity.class);
            intent.putExtra(context.getString(R.string.code_task_finish), true);
            context.startActivity(intent);
        } // if

        // Send result to callback function.
        DeviceActivity deviceActivity = new DeviceActivity();
        if (AppState.currentActivityName != null && AppState.currentActivityName.equals(deviceActivity.getClass().getSimpleName()) && holder.activity != null)
        {
            ResultCallback callback = (ResultCallback) holder.activity;
            if (callback != null)
                callback.onComplete();
        }
    } // onPostExecute(Object result)

    public NetworkInfoTask(Context context, ExpandableListView view, SparseArray<String> titles, HashMap<String, SparseArray<String>> detailCache)
    {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.titles = titles;
        this.detailCache = detailCache;
    }

    private static void addLogLine(String text)
    {
        if (text == null)
            return;

        AppState.networkLog.add(text);
    }

    /**
     * Writes one combined row at rowIndex and returns the same array it was given. Each entry must
     * parse as a number, since Double.valueOf throws otherwise and the exception leaves
     * doInBackground. A null or empty list yields a not_available row instead.
     */
    private SparseArray<String> appendTcpValues(SparseArray<String> sparseArray, int rowIndex, List<String> bufferSizes)
    {
        Context context = contextRef.get();
        if (context != null)
        {
            if (bufferSizes != null && !bufferSizes.isEmpty())
            {
                // Starts empty; the j == 0 branch replaces it rather than appending.
                String buffer = "";
                // j always equals i, so the first six entries get the read min, initial, max and
                // write min, initial, max labels in that order; later entries get a value with no
                // label. Example: three entries give three label-value pairs joined by two <br>
                // tags.
                for (int i = 0, j = 0; i < bufferSizes.size(); i++, j++)
                {
                    Double bufferSize = Double.valueOf(bufferSizes.get(i));

                    if (j == 0)
                        buffer = FormatUtils.localizeWithPrefix(context, context.getString(R.string.tcp_read_min)) + ": ";
                    else if (j == 1)
                        buffer += FormatUtils.localizeWithPrefix(context, context.getString(R.string.tcp_read_initial)) + ": ";
                    else if (j == 2)
                        buffer += FormatUtils.localizeWithPrefix(context, context.getString(R.string.tcp_read_max)) + ": ";
                    else if (j == 3)
                        buffer += FormatUtils.localizeWithPrefix(context, context.getString(R.string.tcp_write_min)) + ": ";
                    else if (j == 4)
                        buffer += FormatUtils.localizeWithPrefix(context, context.getString(R.string.tcp_write_initial)) + ": ";
                    else if (j == 5)
                        buffer += FormatUtils.localizeWithPrefix(context, context.getString(R.string.tcp_write_max)) + ": ";

                    buffer += FormatUtils.formatNumber(bufferSize) + " " + context.getString(R.string.unit_bytes);

                    if (i < bufferSizes.size() - 1)
                        buffer += "<br>";
                } // for

                // Log and row both receive the trimmed text, and the log line keeps the <br> tags.
                addLogLine(trimOrNull(buffer));
                sparseArray.append(rowIndex, trimOrNull(buffer));
            } // if
            else
            {
                String text = context.getString(R.string.not_available);
                addLogLine(text);
                sparseArray.append(rowIndex, FormatUtils.localizeWithPrefix(context, text));
            } // else
        } // if

        return sparseArray;
    } // appendTcpValues

    /**
     * Null passes through unchanged so addLogLine can drop it.
     */
    private static String trimOrNull(String text)
    {
        if (text == null)
            return null;

        return text.trim();
    }

} // NetworkInfoTask class
