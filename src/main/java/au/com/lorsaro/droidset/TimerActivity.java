package au.com.lorsaro.droidset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tree.ActivityRefreshTask;
import tree.ActivityReloader;
import tree.ActivityTracker;
import tree.AppState;
import tree.DialogLayout;
import tree.GpsUtils;
import tree.IntegrityChecker;
import tree.LocaleActivity;
import tree.PrefAccessor;
import tree.ShellCommandTask;
import tree.SdkVersion;
import tree.TaskRunner2;
import tree.ThemeHelper;
import tree.Updatable;

/**
 * Activity that counts down before running the GPS task on a thread.
 */
public class TimerActivity extends LocaleActivity implements Updatable {
	private final ActivityTracker activityHolder = ActivityTracker.getInstance();
	private final ActivityReloader layoutRefresher = new ActivityReloader();
	private Button cancelButton;
	/**
	 * Stays null until update() runs while AppState.isRooted. cancelTimer() checks for this.
	 */
	private CountDownTimer countDownTimer = null;
	Context context;
	TextView messageView;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		activityHolder.activity = this;
		refreshLayout();
	}

	/**
	 * Delay timer activity start.
	 *
	 * @param savedInstanceState Default Bundle.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this, 1);
		super.onCreate(savedInstanceState);
		IntegrityChecker.scheduleIntegrityCheck(this);
		AppState.currentActivityName = this.getClass().getSimpleName();
		context = this;
		activityHolder.activity = this;
		setContentView(R.layout.activity_timer);

		if (SdkVersion.isSdkAbove10()) {
			this.setFinishOnTouchOutside(false);
		}

		// The countdown itself is only ever created in update().
		TaskRunner2.execute(new ActivityRefreshTask(this));
		// Show or hide heading.
		int visibility = AppState.timerHeading != null ? View.GONE : View.VISIBLE;

		TextView textViewHeading = (TextView) findViewById(R.id.tvHeading);
		textViewHeading.setVisibility(visibility);
		messageView = (TextView) findViewById(R.id.tvMessage);
		cancelButton = ((Button) findViewById(R.id.btnCancel));
		cancelButton.setOnClickListener(cancelListener);
		DialogLayout.setDialogScreenWidth(this);
	}

	/**
	 * Clean up timer resources.
	 */
	private void cleanup() {
		activityHolder.clear();
		AppState.currentActivityName = null;
		cancelTimer();
	}

	@Override
	public void onBackPressed() {
		// Cancels the countdown but calls neither super nor finish, so the window stays open.
		cleanup();
	}

	@Override
	protected void onDestroy() {
		cleanup();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppState.reloadRequested) {
			AppState.reloadRequested = false;
			refreshLayout();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**Stop the timer when cancel button is clicked.*/
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (v == cancelButton) {
				cancelTimer();
				finish();
			}
		}
	};

	final void cancelTimer() {
		// A cancelled or left timer lets the next dock open it again.
		AppState.timerStarted = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**Refresh layout when needed.*/
	private void refreshLayout() {
		layoutRefresher.refresh(this);
	}

	/*Updatable*/
	@Override
	public final void update() {
		if (AppState.isRooted) {
			// Get selected timeout.
			int timeoutEntry = PrefAccessor.getGpsTimer(this);
			int timeoutTime = 0;

			// Entries 1, 2 and 3 map to 3, 5 and 10 seconds. Entries 0 and 4 and negative entries
			// leave zero and fall to the 5 second default.
			if (timeoutEntry >= 0) {
				if (timeoutEntry > 4) {
					timeoutTime = 4;
				} else {
					if (timeoutEntry == 1) {
						timeoutTime = 3000;
					} else if (timeoutEntry == 2) {
						timeoutTime = 5000;
					} else if (timeoutEntry == 3) {
						timeoutTime = 10000;
					}
				}
			} else {
				timeoutTime = 0;
			}

			if (timeoutTime == 0) {
				// No timeout selected, so default to 5 sec.
				timeoutTime = 5000;
			}
			// Ticks once a second. Each tick shows whole seconds left, truncated, so 4999 ms shows
			// 4.
			countDownTimer = new CountDownTimer(timeoutTime, 1000) {
				/**
				 * Set the timer countdown ticker text.
				 *
				 * @param millisUntilFinished The amount of time until finished.
				 */
				public final void onTick(long millisUntilFinished) {
					long time = millisUntilFinished / 1000;
					String timeText = String.format(context.getString(R.string.gps_action_enable_timer),
							String.valueOf(time));

					messageView.setText(timeText);
				}

				public final void onFinish() {
					// The timer flag is cleared before the task is queued.
					AppState.timerStarted = false;
					messageView.setText("");
					// Run the GPS task on a thread.
					TaskRunner2.execute(new ShellCommandTask(TimerActivity.this, GpsUtils.isGpsEnabled(context)));
					cancelTimer();
					finish();
				}
			};
			countDownTimer.start();
		}
	}
}
