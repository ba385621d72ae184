package tree;

import android.content.Context;
import android.hardware.Sensor;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

// This class retrieves and displays hardware sensors.
public class SensorInfoTask extends AsyncTask<Object, Object, Object>
{
    private static final String         TAG           = ClassNames.getSimpleClassName(SensorInfoTask.class);
    private String                      sensorTitle;
    private String                      sensorDetails;
    protected final WeakReference<Context>            contextRef;
    protected final WeakReference<ExpandableListView> viewRef;
    private SparseArray<String>                       titles;
    private HashMap<String, SparseArray<String>>      detailCache;
    private SparseArray<String>                       sparseArray;

    @Override
    protected Object doInBackground(Object... params)
    {
        return loadSensors();
    }

    // This method provides the results after background procedures.
    @Override
    protected void onPostExecute(Object result)
    {
        // loadSensors always returns null, so the cast to Void cannot fail.
        super.onPostExecute((Void) result);

        // The loaded flag is set even when the context or view has been released and nothing is
        // shown.
        AppState.dirtySensor = true;

        // Key 8 is the sensor group slot. The memory and network tasks use 9 and 10.
        if (sensorTitle != null)
            titles.append(8, sensorTitle);

        // Store details in memory.
        if (sparseArray != null)
            detailCache.put(sensorTitle, sparseArray);

        Context context = contextRef.get();
        ExpandableListView view = viewRef.get();

        // Display the formatted details.
        if (context != null && view != null)
        {
            // The adapter reads the same titles and detailCache objects the caller passed in,
            // which the step above filled in place.
            final GroupedListAdapter adapter = new GroupedListAdapter(context, titles, detailCache);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    } // onPostExecute(Object result)

    public SensorInfoTask(Context context, ExpandableListView view, SparseArray<String> titles, HashMap<String, SparseArray<String>> detailCache)
    {
        // Weak references let the context and list view be released while the task runs, so every
        // use checks them for null first.
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.titles = titles;
        this.detailCache = detailCache;
    }

    private Void loadSensors()
    {
        // The log is cleared first so a repeated run does not append a second copy of the sensor
        // lines.
        AppState.sensorLog.clear();

        // Load title.
        Context context = contextRef.get();
        // The title and the group's items join the shared maps in onPostExecute, on the UI thread
        // that reads them.
        if (context != null)
            sensorTitle = context.getString(R.string.sensor);

        context = contextRef.get();
        if (context != null)
        {
            // Record details in the log list.
            addLogLine(AppState.logSeparator);
            addLogLine(sensorTitle);

            // Get available sensors on the device.
            sparseArray = new SparseArray<String>();
            // The list is copied so the sort below does not reorder the list SensorUtils returned.
            List<Sensor> deviceSensors = new ArrayList<>(SensorUtils.getSensorList2(context));
            int position = 0;
            if (deviceSensors.size() > 0)
            {
                // If sorting fails, the exception is logged and the sensors are listed in their
                // original order.
                try
                {
                    // Set up the sensor name comparator according to the current locale.
                    final Collator collator = Collator.getInstance(LocaleHelper.getDefaultLocale());
                    // The collator follows the current default locale, so names sort by that
                    // locale's rules rather than by raw character codes.
                    Comparator<Sensor> comparator = (lhs1, rhs1) -> compareSensors(collator, lhs1, rhs1);

                    // Sort the sensors in alphabetical order.
                    Collections.sort(deviceSensors, comparator);
                }
                catch (Exception e)
                {
                    LogUtil.log("Exception: " + e.fillInStackTrace());
                }

                // Display all the sensors available on this device.
                for (int i = 0; i < deviceSensors.size(); i++)
                {
                    // Details come from this sensor itself. A null entry adds no row.
                    Sensor sensor = deviceSensors.get(i);
                    if (sensor != null)
                    {
                        sensorDetails = FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_type) + ": " + SensorUtils.getSensorTypeName(context, sensor))
                                + "<br>" + FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_name) + ": " + SensorUtils.getSensorName(sensor))
                                + "<br>" + FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_vendor) + ": " + SensorUtils.getSensorVendor(sensor))
                                + "<br>" + FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_version) + ": " + SensorUtils.getSensorVersion(sensor))
                                + "<br>" + FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_resolution) + ": " + SensorUtils.getSensorResolution(context, sensor))
                                + "<br>" + FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_power) + ": " + SensorUtils.getSensorPower(context, sensor))
                                + "<br>" + FormatUtils.localizeWithPrefix(context, context.getString(R.string.sensor_max_range) + ": " + SensorUtils.getSensorRange(context, sensor));
                        addLogLine(sensorDetails);
                        // Position advances only when a row is added, so keys run 0, 1, 2 without
                        // gaps even if sensors are skipped.
                        sparseArray.append(position++, sensorDetails);
                    } // if
                } // for
            } // if
            else
            {
                // Display error.
                sensorDetails = context.getString(R.string.no_sensor_detected);
                addLogLine(sensorDetails);
                // With no sensors, the group holds a single message row at key 0.
                sparseArray.append(0, FormatUtils.localizeWithPrefix(context, sensorDetails));
            } // else
        } // if context

        return null;
    } // loadSensors()

    private static void addLogLine(String text)
    {
        // Null text is skipped so the log holds no null entries.
        if (text != null)
            AppState.sensorLog.add(text);
    }

    private static int compareSensors(Collator collator, Sensor sensor1, Sensor sensor2)
    {
        // Only names are compared. Collections.sort is stable, so sensors with equal names keep
        // their relative order.
        return collator.compare(sensor1.getName(), sensor2.getName());
    }
} // SensorInfoTask class
