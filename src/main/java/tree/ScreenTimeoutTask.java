package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.ScreenTimeoutActivity;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to get screen timeout */
public final class ScreenTimeoutTask extends AsyncTask {
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
	private final ActivityTracker listenerHolder = ActivityTracker.getInstance();
	private boolean forceLoad = false;
    protected final WeakReference<Context> contextRef;

			/**
			 * Runs on the UI thread. The notification is raised before the duplicate check, so a
			 * repeated text still notifies but is not logged again.
			 */
			@Override
			protected final void onPostExecute(Object messageText) {
				super.onPostExecute((String) messageText);
                Context popupContext = contextRef.get();
				if ((messageText != null) && (popupContext != null)) {
					/** Show screen timeout notification if enabled in preferences */
						if (PrefAccessor.isNotifyAll(popupContext) || PrefAccessor.isNotifyScreenTimeout(popupContext)) {
							NotificationHelper.showNormalNotification(popupContext, (String) messageText);
						}
					/** Show screen timeout message to the main activity listener */
					MainActivity mainActivity = new MainActivity();
					if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
						if (settings.activity != null) {
							ResultListener activity = (ResultListener) settings.activity;
							if (activity != null) {
								/** Stop when the message duplicates the last shown one */
								if (AppState.lastMessage != null && AppState.lastMessage.equals((String) messageText)) {
                                    // Returning also skips the timeout screen refresh below.
                                    return;
								} else {
									activity.appendText((String) messageText);
									/** Store the shown message to detect duplicates */
									AppState.lastMessage = (String) messageText;
								}
							}
						}
						
						// This refresh sits inside the main activity check, so the timeout screen
						// refreshes only while AppState.mainActivityName matches MainActivity.
						ScreenTimeoutActivity screenTimeoutActivity = new ScreenTimeoutActivity();
						if (AppState.currentActivityName != null && AppState.currentActivityName.equals(screenTimeoutActivity.getClass().getSimpleName())) {
							if (listenerHolder.activity != null) {
								Updatable updatable = (Updatable) listenerHolder.activity;
								if (updatable != null) {
									updatable.update();
								}
							}
						}
					}
				}
			}
            
            /**
             * forceLoad is passed to the timeout text getter.
             */
            public ScreenTimeoutTask(Context context, boolean forceLoad) {
            	contextRef = new WeakReference<Context>(context);
            	this.forceLoad = forceLoad;
            }

			@Override
			protected final Object doInBackground(Object[] objects) {
                Context context = contextRef.get();
                if (context != null) {
					return DisplaySettings.getScreenTimeoutText(context, forceLoad);
				}
				return null;
			}
}
