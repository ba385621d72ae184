package tree;

import android.content.Context;
import android.os.AsyncTask;

import au.com.lorsaro.droidset.ProfileActivity;
import au.com.lorsaro.droidset.R;

import java.lang.ref.WeakReference;

/** Class for creating asynchronous task running in background to get triggered profile name */
public final class ProfileTask extends AsyncTask {
	private String profileName;
	private int[] profileIds;
	private int scheduleId;
	protected final WeakReference<Context> contextRef;
	
	/**
	 * Runs on the UI thread. The message is passed on only when it and the context still exist and
	 * the profile screen is the current one. Otherwise the result is dropped.
	 */
	@Override
	protected final void onPostExecute(Object messageText) {
		super.onPostExecute((String) messageText);
		Context popupContext = contextRef.get();
		if ((messageText != null) && (popupContext != null)) {
			ProfileActivity profileActivity = new ProfileActivity();
            if (AppState.currentActivityName != null && AppState.currentActivityName.equals(profileActivity.getClass().getSimpleName())) {
                final ActivityGuard securityHolder = ActivityGuard.getInstance();
                if (securityHolder.activity != null) {
                    ResultCallback activity = (ResultCallback) securityHolder.activity;
                    if (activity != null) {
                        popupContext.getString(R.string.prof_schedule_error_desc);
                        activity.onResult(profileIds, profileName, (String) messageText);
                    }
                }
            }
		}
	}
	
	/**
	 * Init class to create background processing for getting triggered profile name
	 * 
     * @param context context of current state of the application and activity
     * @param triggeredProfileName triggered profile names for displaying in messages
     * @param triggeredScheduleId schedule ID used to look up the triggered profile name
     * @param triggeredProfileIds triggered profile IDs passed to the result callback
	 */
	public ProfileTask(Context context, String triggeredProfileName, int triggeredScheduleId, int[] triggeredProfileIds) {
		// Held weakly so a queued task does not keep the activity alive. Every use checks get()
		// for null.
		contextRef = new WeakReference<Context>(context);
		this.profileName = triggeredProfileName;
		this.scheduleId = triggeredScheduleId;
		this.profileIds = triggeredProfileIds;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		// Returns null when the context is gone, which onPostExecute treats as nothing to report.
		Context context = contextRef.get();
		if (context != null) {
			ProfileDatabase profileDatabase = new ProfileDatabase(context);
			return profileDatabase.getProfileNameByCompareSchedule(scheduleId);
		}
		return null;
	}
}
