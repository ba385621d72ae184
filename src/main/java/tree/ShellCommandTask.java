/*
 * Applies the requested GPS state through a root shell command in the background and reports the
 * resulting GPS mode to the main screen. runCommand returns a mode description only if GPS reads
 * as enabled afterwards, and null otherwise or on any exception. onPostExecute refreshes the
 * listener's GPS view and appends the description when there is one.
 */
package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

// This class runs shell commands.
public class ShellCommandTask extends AsyncTask<Object, Object, Object>
{
    private static final String         TAG    = ClassNames.getSimpleClassName(ShellCommandTask.class);
    protected final WeakReference<Context> contextRef;
    private final   ActivityKeeper holder = ActivityKeeper.getInstance();
    private         boolean        gpsEnabled;

    @Override
    protected Object doInBackground(Object... params)
    {
        return runCommand();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        String text = (String) result;
        super.onPostExecute(text);

        // Report the result and refresh the activity.
        MainActivity activity = new MainActivity();
        if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && holder.activity != null)
        {
            ResultListener listener = (ResultListener) holder.activity;
            if (listener != null)
            {
                // The refresh runs even when the text is null, such as when GPS ended up off or
                // the command failed.
                listener.refreshGps();

                if (text != null)
                {
                    // replaceAll treats AppState.logSeparator as a regular expression, so any
                    // regex metacharacters in it match by their pattern meaning.
                    String messageFormatted = text.replaceAll(AppState.logSeparator, ": ");
                    listener.appendText(messageFormatted);
                }
            } // if
        } // if
    } // onPostExecute(Object result)

    public ShellCommandTask(Context context, boolean gpsEnabled)
    {
        this.contextRef = new WeakReference<>(context);
        this.gpsEnabled = gpsEnabled;
    }

    private String runCommand()
    {
        Context context = contextRef.get();
        if (context == null)
            return null;

        String value = null;

        try
        {
            String gpsCode = GpsUtils.buildGpsSettingsCode(context, gpsEnabled);

            // A null code means nothing is run, but the GPS state is still read and reported.
            if (gpsCode != null)
                RootChecker.runSuCommand("-c", gpsCode);

            // The state is read after the command, so the description reflects the outcome rather
            // than the request.
            if (GpsUtils.isGpsEnabled(context))
            {
                // Display GPS mode details.
                value = GpsUtils.getGpsModeDescription(context);
            } // if GPS active
        } // try
        catch (Exception exception)
        {
            // Any failure, including from the su command, is logged and leaves value null.
            LogUtil.log("Exception: " + exception.fillInStackTrace());
        } // catch
        return value;
    } // runCommand()

} // ShellCommandTask class
