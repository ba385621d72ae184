package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Class for creating asynchronous task running in background to get auto sync messages */
public final class AutoSyncTask extends AsyncTask {
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
	private boolean forceLoad = false;
    protected final WeakReference<Context> contextRef;
	
			/**
			 * Runs on the UI thread. Every entry may raise its own notification and is posted to
			 * the listener. refreshSync follows once, only when the list was not empty.
			 */
			@Override
			protected final void onPostExecute(Object messageText) {
				List <?> messageList = (ArrayList) messageText;
				super.onPostExecute(messageList);
				// The observer may start the next task once this one is done.
				AppState.syncTaskCount = 0;
                Context popupContext = contextRef.get();
                if (messageList != null && !messageList.isEmpty() && popupContext != null) {
                    MainActivity mainActivity = new MainActivity();
                    /** Cycle through all the list of messages and show each one */
                    for (int i = 0; i < messageList.size(); i++) {
                        /** Show notification if enabled in preferences */
                        if (PrefAccessor.isNotifyAll(popupContext) || PrefAccessor.isNotifyAutosync(popupContext)) {
                            NotificationHelper.showNormalNotification(popupContext, (String) messageList.get(i));
                        }

                        /** Show message to the main activity listener */
                        if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
                            if (settings.activity != null) {
                                ResultListener activity = (ResultListener) settings.activity;
                                if (activity != null) {
                                    activity.appendObject(messageList.get(i));
                                }
                            }
                        }
                    }
					// Cleared after the loop, which reads entries by index.
					messageList.clear();

					/** Notify that all messages have been shown */
					if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
						if (settings.activity != null) {
							ResultListener activity = (ResultListener) settings.activity;
							if (activity != null) {
								activity.refreshSync();
							}
						}
					}
				}
			}
            
            /**
             * forceLoad is passed to the state label getter.
             */
            public AutoSyncTask(Context context, boolean forceLoad) {
            	contextRef = new WeakReference<Context>(context);
            	this.forceLoad = forceLoad;
            }

			@Override
			protected final Object doInBackground(Object[] objects) {
				List<String> compactResults = new ArrayList<String>();
                Context context = contextRef.get();
                if (context != null) {
                    // get state label
                    compactResults.add(AutoSyncUtils.getAutoSyncStateLabel(context, forceLoad));
                    // Without auto sync enabled, the list holds only the state label.
                    if (AppState.autoSyncEnabled) {
                        // get auto sync messages
                        ArrayList<String> syncMessages = AutoSyncUtils.enableAutoSync(context);
                        // With no sync messages, the state label is kept and the all updated text
                        // is added only when the mode and connection checks pass.
                        if (syncMessages.isEmpty()) { // no messages: report all updated when valid
                            if (AutoSyncUtils.isAutoSyncModeValid(context) && AutoSyncUtils.isAutoSyncActiveForConnection(context)) {
                                compactResults.add(context.getString(R.string.autosync_state_all_updated));
                            }
                        } else {
                            // A non-empty message list replaces the result, so the state label is
                            // dropped. For example, two sync messages give two entries, not three.
                            compactResults = syncMessages;
                        }
                    }
				}
				return compactResults;
			}
}
