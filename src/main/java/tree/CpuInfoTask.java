/*
 * Starts or stops the processor report service in the background, records the chosen state, then
 * reports it on the UI thread. doInBackground either starts the service, or zeroes the stored CPU
 * value and sends the processor action; it always saves serviceEnabled. onPostExecute builds a
 * label and may notify. When MainActivity is current it appends the label and the interval to the
 * ActivityKeeper activity, and it finally opens MainActivity with the processor extra set.
 */
package tree;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

public final class CpuInfoTask extends AsyncTask {
    private final ActivityKeeper controller = ActivityKeeper.getInstance();
    protected final WeakReference<Context> contextRef;
    private boolean serviceEnabled;

    public CpuInfoTask(Context context, boolean serviceEnabled) {
        this.contextRef = new WeakReference<>(context);
        this.serviceEnabled = serviceEnabled;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        Context context = this.contextRef.get();
        if (context != null) {
            // The service starts only when both the CPU report setting and serviceEnabled are
            // true; any other combination takes the stop path.
            if (CpuInfo.isCpuReportEnabled(context) && this.serviceEnabled) {
                ServiceLauncher.startProcessorService(context);
            } else {
                Preferences.putInt2(context, context.getString(R.string.code_cpu), 0);
                ServiceLauncher.sendProcessorAction(context);
            }

            // Saved on either path, so the stored flag follows the request even when the report
            // setting blocked the start.
            Preferences.putBoolean2(context, context.getString(R.string.code_cpu_service), this.serviceEnabled);
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute((Void)result);
        Context context = this.contextRef.get();
        if (context != null) {
            String serviceLabel = CpuInfo.getCpuServiceLabel(context, this.serviceEnabled);
            if (PrefAccessor.isNotifyAll(context) || PrefAccessor.isNotifyProcessor(context)) {
                NotificationHelper.showNormalNotification(context, serviceLabel);
            }

            MainActivity activity = new MainActivity();
            if (AppState.mainActivityName != null && AppState.mainActivityName.equals(activity.getClass().getSimpleName()) && this.controller.activity != null) {
                ResultListener resultListener = (ResultListener)this.controller.activity;
                if (resultListener != null) {
                    resultListener.appendText(serviceLabel);
                    if (this.serviceEnabled) {
                        // The interval line appears only when the service was enabled and is built
                        // from the stored CPU preference; a null text is skipped.
                        String intervalText = CpuInfo.describeCpuReportInterval(context, PrefAccessor.getCpu(context));
                        if (intervalText != null) {
                            resultListener.appendText(intervalText);
                        }
                    }
                }
            }

            context = this.contextRef.get();
            if (context != null) {
                Intent intent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                // Activity; this launch happens whether or not MainActivity was current.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(context.getString(R.string.code_intent_extra_processor_activity), true);
                context.startActivity(intent);
            }
        }

    }
}
