package tree;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 *
 * A helper class for AsyncTask as well as the Asynchronous operation methods
 *
 */
@SuppressWarnings("SameParameterValue")
public abstract class TaskRunner2<A, B, C> extends AsyncTask<A, B, C>
{
    private static final String tag = ClassNames
            .getSimpleClassName(TaskRunner2.class);

    /**
     * This method executes an asynchronous task thread with the supplied
     * parameters. It is run using the THREAD_POOL_EXECUTOR executor on
     * newer devices or the normal execute method on older devices.
     *
     * @param task     the AsyncTask to be processed
     * @param obj      the parameters to be used in the AsyncTask
     */
    @SuppressLint("NewApi")
    @SafeVarargs
    public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, P... obj)
    {
        try
        {
            // Since API 11, plain execute() runs tasks one after another, so the thread pool
            // executor lets this task run alongside others.
            if (SdkVersion.isSdkAbove10())
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
            }
            else
            {
                task.execute(obj); // on older devices
            }
        }
        catch (Exception e)
        {
            // A task that was already started or has finished makes executeOnExecutor throw
            // IllegalStateException; it is logged here and the caller is not told.
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }
    }

    /**
     * Executes an asynchronous task on the SERIAL_EXECUTOR executor; does
     * nothing on older devices.
     */
    @SuppressLint("NewApi")
    @SafeVarargs
    @SuppressWarnings("all")
    public static <P, T extends AsyncTask<P, ?, ?>> void executeSerial(T task, P... obj)
    {
        try
        {
            // There is no else branch: at SDK 10 or below the task never runs.
            if (SdkVersion.isSdkAbove10())
            {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, obj);
            }
        }
        catch (Exception e)
        {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }
    }
}
