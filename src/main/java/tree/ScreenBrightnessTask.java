package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.ScreenBrightnessActivity;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to get screen brightness level */
public final class ScreenBrightnessTask extends AsyncTask {
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
	private final ActivityTracker listenerHolder = ActivityTracker.getInstance();
	private boolean forceRefresh = false;
    protected final WeakReference<Context> contextRef;

			/**
			 * Runs on the UI thread. Both brightness flags are cleared before the null checks, so
			 * they reset even when the context is gone or no text came back.
			 */
			@Override
			protected final void onPostExecute(Object messageText) {
				super.onPostExecute((String) messageText);

				/** Reset the brightness mode and level change flags */
				AppState.screenBrightnessModeChanged = false;
				AppState.screenBrightnessChanged = false;
                Context popupContext = contextRef.get();
				if ((messageText != null) && (popupContext != null)) {

					/** Show screen brightness notification if enabled in preferences */
						if (PrefAccessor.isNotifyAll(popupContext) || PrefAccessor.isNotifyScreenBrightness(popupContext)) {
							NotificationHelper.showNormalNotification(popupContext, (String) messageText);
						}
					/** Show screen brightness message to the main activity listener */
					MainActivity mainActivity = new MainActivity();
					if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
						if (settings.activity != null) {
							ResultListener activity = (ResultListener) settings.activity;
							if (activity != null) {
								/** Stop when the message duplicates the last shown one */
								if (AppState.lastMessage != null && AppState.lastMessage.equals((String) messageText)) {
									// Returning here also skips the brightness screen refresh
									// below, so a repeated message refreshes nothing.
									return;
								} else {
									activity.appendText((String) messageText);
									/** Store the shown message to detect duplicates */
									AppState.lastMessage = (String) messageText;
								}
							}
						}
					}

					/** Refresh the screen brightness screen when it is current */
					ScreenBrightnessActivity screenBrightnessActivity = new ScreenBrightnessActivity();
					if (AppState.currentActivityName != null && AppState.currentActivityName.equals(screenBrightnessActivity.getClass().getSimpleName())) {
						if (listenerHolder.activity != null) {
							Updatable updatable = (Updatable) listenerHolder.activity;
							if (updatable != null) {
								updatable.update();
							}
						}
					}
				}
			}
            
            /**
             * forceRefresh is passed to the text getters in doInBackground.
             */
            public ScreenBrightnessTask(Context context, boolean forceRefresh) {
            	contextRef = new WeakReference<Context>(context);
            	this.forceRefresh = forceRefresh;
            }

			@Override
			protected final Object doInBackground(Object[] objects) {
                Context context = contextRef.get();
                if (context != null) {
					// The flags are read here on the background thread and cleared in onPostExecute,
					// so they select the text for this run only. A level changed with the mode (manual
					// mode set at a dragged level) is logged as a level change.
					if (AppState.screenBrightnessModeChanged && !AppState.screenBrightnessChanged) {
						return DisplaySettings.getAutoBrightnessText(context, forceRefresh);
					} else {
						return DisplaySettings.getBrightnessText(context, DisplaySettings.getBrightnessPercent(context), forceRefresh);
					}
				}
				return null;
			}
}
