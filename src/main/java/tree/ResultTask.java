package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to get screen state */
public final class ResultTask extends AsyncTask {
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
	private boolean forceLoad = false;
    protected final WeakReference<Context> contextRef;

			/**
			 * Runs on the UI thread. A null text, which doInBackground returns when the context
			 * was collected, shows neither a notification nor a log line.
			 */
			@Override
			protected final void onPostExecute(Object messageText) {
				super.onPostExecute((String) messageText);
                Context popupContext = contextRef.get();
				if ((messageText != null) && (popupContext != null) && (settings != null)) {
						/** Show screen state notification if enabled in preferences */
						if (PrefAccessor.isNotifyAll(popupContext) || PrefAccessor.isNotifySecurity(popupContext)) {
						NotificationHelper.showNormalNotification(popupContext, (String) messageText);
						}
					/** Show screen state message to the main activity listener */
					MainActivity mainActivity = new MainActivity();
					if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
						if (settings.activity != null) {
							ResultListener activity = (ResultListener) settings.activity;
							if (activity != null) {
								/** Display log message */
								activity.appendText((String) messageText);
							}
						}
					}
				}
			}

            /**
             * Init class to create background task for getting screen state
             */
            public ResultTask(Context context, boolean forceLoad) {
            	// forceLoad is passed to the screen state text getter in doInBackground.
            	contextRef = new WeakReference<Context>(context);
            	this.forceLoad = forceLoad;
            }

			@Override
			protected final Object doInBackground(Object[] objects) {
                // The context is held weakly, so this returns null if it is gone.
                Context context = contextRef.get();
                if (context != null) {
					/** Get screen state text */
                    return DisplaySettings.getScreenStateText(context, forceLoad);
				}
				return null;
			}
}
