/*
 * Gathers RAM and storage figures in the background and installs them as the storage group of a
 * shared expandable list. doInBackground clears AppState.memoryLog, reads the group title and,
 * when the storage permission check passes, builds a SparseArray of formatted rows while echoing
 * each row to the log. onPostExecute, on the UI thread, adds the title under key 9 and the rows
 * under that title to the maps the caller passed in. It then rebuilds the list adapter from them,
 * may restart DeviceActivity with a finish extra and finally signals the held activity's
 * ResultCallback.
 */
package tree;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.widget.ExpandableListView;

import au.com.lorsaro.droidset.DeviceActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

// This class retrieves and stores memory information: RAM and storage details.
public final class MemoryInfoTask extends AsyncTask<Object, Object, Object>
{
    protected final WeakReference<Context>            contextRef;
    protected final WeakReference<ExpandableListView> viewRef;
    /**
     * Singleton read on the UI thread when the task ends; its activity must implement
     * ResultCallback for the cast in onPostExecute.
     */
    private final   ActivityGuard                     holder = ActivityGuard.getInstance();
    private         String                                 title;
    /**
     * Scratch field reused for each row; after loading it holds the last row that had text.
     */
    private         String                                 details;
    /**
     * titles and detailCache are the caller's objects, changed in place here and read by the
     * adapter.
     */
    private         SparseArray<String>                    titles;
    private         HashMap<String, SparseArray<String>>   detailCache;
    /**
     * This task's own group, created in loadMemoryInfo; it stays null when loading is skipped, and
     * then no rows are cached.
     */
    private         SparseArray<String>                    sparseArray;

    @Override
    protected final Object doInBackground(Object... params)
    {
        // The shared log is emptied first so repeated runs don't pile up old rows; lines are then
        // added from this background thread.
        AppState.memoryLog.clear();

        Context context = contextRef.get();
        // The title and the group's items join the shared maps in onPostExecute, on the UI thread
        // that reads them.
        if (context != null)
            title = context.getString(R.string.perm_type_storage);

        // When isSdkAbove22 returns true, rows load only if READ_EXTERNAL_STORAGE is granted;
        // otherwise sparseArray stays null and the group shows just its title.
        if (SdkVersion.isSdkAbove22())
        {
            context = contextRef.get();
            if (context != null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                loadMemoryInfo();
        }
        else
        {
            loadMemoryInfo();
        }

        return null;
    } // doInBackground(Object[] arguments)

    // This method provides the results after background procedures.
    @Override
    protected final void onPostExecute(Object result)
    {
        super.onPostExecute((Void) result);

        // Flags that the storage data has been rebuilt; it is set even when nothing was loaded.
        AppState.dirtyStorage = true;

        // Key 9 is the storage group slot.
        if (title != null)
            titles.append(9, title);

        // Store details in memory.
        if (sparseArray != null)
            detailCache.put(title, sparseArray);

        Context context = contextRef.get();
        ExpandableListView view = viewRef.get();

        // Display the formatted details.
        if (context != null && view != null)
        {
            // The adapter is rebuilt over the whole titles map, so groups other tasks added under
            // keys 8 and 10 appear alongside this one.
            final GroupedListAdapter adapter = new GroupedListAdapter(context, titles, detailCache);
            view.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // The restart follows the same rule as loading: on SDKs where isSdkAbove22 is false it
        // always happens, otherwise only with the permission granted.
        if (!SdkVersion.isSdkAbove22() || (context != null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)))
        {
            context = contextRef.get();
            if (context != null)
            {
                Intent intent = new Intent(context, DeviceActivity.class);
                intent.putExtra(context.getString(R.string.code_task_finish), true);
                context.startActivity(intent);
            } // if
        } // if

        // Send result to callback function.
        DeviceActivity deviceActivity = new DeviceActivity();
        // The callback fires whatever the permission outcome, but only when
        // AppState.currentActivityName equals "DeviceActivity" and an activity is held.
        if (AppState.currentActivityName != null && AppState.currentActivityName.equals(deviceActivity.getClass().getSimpleName()) && holder.activity != null)
        {
            ResultCallback callback = (ResultCallback) holder.activity;
            if (callback != null)
                callback.onComplete();
        }
    } // onPostExecute(Object result)

    public MemoryInfoTask(Context context, ExpandableListView view, SparseArray<String> titles, HashMap<String, SparseArray<String>> detailCache)
    {
        this.contextRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.titles = titles;
        this.detailCache = detailCache;
    }

    /**
     * Null texts are dropped so the log never holds null entries, for example when the title could
     * not be read.
     */
    private static void addLogLine(String text)
    {
        if (text == null)
            return;

        AppState.memoryLog.add(text);
    }

    private void loadMemoryInfo()
    {
        Context context = contextRef.get();

        if (context == null)
            return;

        // Keys are handed only to rows with text, so they stay contiguous from 0. Example: if
        // buffered RAM is blank, total RAM takes key 0 and cached RAM key 1.
        int position = 0;
        String text;

        // Record details in the log list.
        addLogLine(AppState.logSeparator);
        addLogLine(title);

        // Created fresh on each load so the group never mixes rows from an earlier run.
        sparseArray = new SparseArray<String>();

        // Display Total RAM.
        text = DeviceInfo.getTotalRamFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.ram_total) + ": " + text;
            addLogLine(details);
            // Log and list get the same label-value line, but only the list copy passes through
            // FormatUtils.localizeWithPrefix.
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Buffered RAM.
        text = DeviceInfo.getMemBuffersFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.ram_buffered) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Cached RAM.
        text = DeviceInfo.getMemCachedFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.ram_cached) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Swap RAM.
        text = DeviceInfo.getMemSwapCachedFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.ram_swap) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Used RAM.
        text = DeviceInfo.getUsedRamFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.ram_used) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display RAM availability.
        text = DeviceInfo.getRamUsagePercentFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.ram_available) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Total Memory.
        text = DeviceInfo.getTotalStorageFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.memory_total) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Used Memory.
        text = DeviceInfo.getUsedStorageFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.memory_used) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Available Memory.
        text = DeviceInfo.getFreeStorageFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.memory_available) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Total External Storage.
        text = DeviceInfo.getExternalTotalFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.external_total) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Used External Storage.
        text = DeviceInfo.getExternalUsedFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.external_used) + ": " + text;
            addLogLine(details);
            sparseArray.append(position++, FormatUtils.localizeWithPrefix(context, details));
        } // if

        // Display Available External Storage.
        text = DeviceInfo.getExternalFreeFormatted(context);
        if (hasText(text))
        {
            details = context.getString(R.string.external_available) + ": " + text;
            addLogLine(details);
            // The last row uses position without incrementing since no row follows; with all
            // twelve rows present it gets key 11.
            sparseArray.append(position, FormatUtils.localizeWithPrefix(context, details));
        } // if
    } // loadMemoryInfo()

    /**
     * Treats null and empty as no value; a string of spaces counts as text and still produces a
     * row.
     */
    private static boolean hasText(String text)
    {
        return (text != null && text.length() > 0);
    }

} // MemoryInfoTask class
