package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.CallActivity;
import au.com.lorsaro.droidset.GpsActivity;
import au.com.lorsaro.droidset.MainActivity;
import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.RingerModeActivity;
import au.com.lorsaro.droidset.SecurityActivity;
import au.com.lorsaro.droidset.SystemActivity;
import au.com.lorsaro.droidset.TimerActivity;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to check for root permission and refresh active screens */
public final class ActivityRefreshTask extends AsyncTask {
	private final ActivityKeeper settings = ActivityKeeper.getInstance();
	private final ActivityTracker listenerHolder = ActivityTracker.getInstance();
	private final ActivityStore securityHolder = ActivityStore.getInstance();
    protected final WeakReference<Context> contextRef;

			/**
			 * Runs on the UI thread. The status result is not read here. The not-available message
			 * depends on AppState.isRooted instead.
			 */
			@Override
			protected final void onPostExecute(Object status) {
				super.onPostExecute((Boolean) status);
                Context mainContext = contextRef.get();
				if (mainContext != null) {
					/** Show current action status */
					MainActivity mainActivity = new MainActivity();
					if (AppState.mainActivityName != null && AppState.mainActivityName.equals(mainActivity.getClass().getSimpleName())) {
						if (settings.activity != null) {
							ResultListener activity = (ResultListener) settings.activity;
							if (activity != null) {
								/** Display a message to popup if system is not present on the device */
								if (!AppState.isRooted) {
									activity.appendText(mainContext.getString(R.string.system_not_available));
								}

								/** Refresh the main activity listener */
								activity.refreshAutoAnswer();

								// Listener calls run in this order: optional message, then the
								// root-dependent tiles: auto answer, system, airplane and USB tether.
								activity.refreshSystem(); activity.refreshAirplane(); activity.refreshUsbTether();
							}
						}
					}
				}

                /** Refresh Call UI after the root check */
                CallActivity callActivity = new CallActivity();
                if (AppState.currentActivityName != null && AppState.currentActivityName.equals(callActivity.getClass().getSimpleName())) {
                    // Casting a null tracked activity yields null, which the next check handles.
                    Updatable updatable = (Updatable) listenerHolder.activity;
                    if (updatable != null) {
                        updatable.update();
                    }
                }

                /** Refresh GPS UI after the root check */
                GpsActivity gpsActivity = new GpsActivity();
                if (AppState.currentActivityName != null && AppState.currentActivityName.equals(gpsActivity.getClass().getSimpleName())) {
                    Updatable updatable = (Updatable) listenerHolder.activity;
                    if (updatable != null) {
                        updatable.update();
                    }
                }

                /** Refresh Timer UI after the root check */
                TimerActivity timerActivity = new TimerActivity();
                if (AppState.currentActivityName != null && AppState.currentActivityName.equals(timerActivity.getClass().getSimpleName())) {
                    Updatable updatable = (Updatable) listenerHolder.activity;
                    if (updatable != null) {
                        updatable.update();
                    }
                }

                /** Refresh Ringer Mode UI after the root check */
                RingerModeActivity ringerModeActivity = new RingerModeActivity();
                if (AppState.currentActivityName != null && AppState.currentActivityName.equals(ringerModeActivity.getClass().getSimpleName())) {
                    Updatable updatable = (Updatable) listenerHolder.activity;
                    if (updatable != null) {
                        updatable.update();
                    }
                }

                /** Refresh System UI after the root check */
                SystemActivity systemActivity = new SystemActivity();
                if (AppState.currentActivityName != null && AppState.currentActivityName.equals(systemActivity.getClass().getSimpleName())) {
                    Updatable updatable = (Updatable) listenerHolder.activity;
                    if (updatable != null) {
                        updatable.update();
                    }
                }
				
				/** Dismiss the security screen listener after the root check */
				SecurityActivity securityActivity = new SecurityActivity();
				if (AppState.currentActivityName != null && AppState.currentActivityName.equals(securityActivity.getClass().getSimpleName())) {
					if (securityHolder.activity != null) {
						Dismissable activity = (Dismissable) securityHolder.activity;
						if (activity != null) {
							activity.dismiss();
						}
					}
				}
			}

            public ActivityRefreshTask(Context context) {
            	contextRef = new WeakReference<Context>(context);
            }

			@Override
			protected final Object doInBackground(Object[] objects) {
                // Falls back to false when the context was collected, so the root check is
                // skipped.
                Context context = contextRef.get();
                if (context != null) {
					/** Check for root permission */
					return RootChecker.isDeviceRooted(context);
				}
				return false;
			}
}
