package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Class for creating asynchronous task to get auto rotate and display orientation messages */
public final class MainListTask extends AsyncTask {
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
	private boolean forceLoad = false;
    protected final WeakReference<Context> contextRef;

			/**
			 * Runs on the UI thread with the list from doInBackground. An empty list, as returned
			 * when the context was gone, shows nothing and skips refreshRotate.
			 */
			@Override
			protected final void onPostExecute(Object messageText) {
				List <?> messageList = (ArrayList) messageText;
				super.onPostExecute(messageList);
                Context popupContext = contextRef.get();
				if (messageList != null && !messageList.isEmpty() && popupContext != null) {
                    MainActivity mainActivity = new MainActivity();
                    for (int i = 0; i < messageList.size(); i++) {

                        /** Show notification for the first message if enabled in preferences */
                        if (i == 0) {
                            if (PrefAccessor.isNotifyAll(popupContext) || PrefAccessor.isNotifyScreenOrientation(popupContext)) {
                                NotificationHelper.showNormalNotification(popupContext, (String) messageList.get(i));
                            }
                        }

                        /** Show screen orientation message to the main activity listener */
                        if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
                            if (settings.activity != null) {
                                ResultListener activity = (ResultListener) settings.activity;
                                if (activity != null) {
                                /** Display log message */
                                    activity.appendText((String) messageList.get(i));
                                }
                            }
                        }
                    }
					// Cleared only after the loop, since the loop reads entries by index.
					messageList.clear();
					/** Notify that all messages have been shown */
					if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
						if (settings.activity != null) {
							ResultListener activity = (ResultListener) settings.activity;
							if (activity != null) {
								activity.refreshRotate();
							}
						}
					}
				}
			}
            
			/**
			 * Init class to create background task for getting screen auto rotate and orientation state
			 */
            public MainListTask(Context context, boolean forceLoad) {
            	// forceLoad is passed to the auto rotate text getter.
            	contextRef = new WeakReference<Context>(context);
            	this.forceLoad = forceLoad;
            }
            
			@Override
			protected final Object doInBackground(Object[] objects) {
				List<String> badResults = new ArrayList<String>();
                Context context = contextRef.get();
				if (context != null) {
                    /** Get auto rotation messages */
                    badResults.add(DisplaySettings.getAutoRotateText(context, forceLoad));

                    /** Get orientation messages */
                    if (DisplaySettings.isAutoRotateEnabled(context)) {
                        badResults.add(DisplaySettings.getOrientationText(context));
					}
				}
				return badResults;
			}
}
