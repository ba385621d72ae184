package au.com.lorsaro.droidset.receiver;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;

import tree.LockScreenManager;
import tree.PrefAccessor;
import tree.ReportExportTask;
import tree.RootChecker;
import tree.SdkVersion;
import tree.SummaryLoadTask;
import tree.TaskRunner2;

/**
 * Device administration receiver for password-related events.
 *
 */
@SuppressLint("NewApi")
public class DeviceAdministrationReceiver extends DeviceAdminReceiver {

	@Override
	public void onDisabled(Context context, Intent intent) {
		super.onDisabled(context, intent);

		TaskRunner2.execute(new SummaryLoadTask(context, false));
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		super.onEnabled(context, intent);

		TaskRunner2.execute(new SummaryLoadTask(context, true));
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		super.onPasswordChanged(context, intent);

		if (SdkVersion.isSdkAtMost25()) {
			TaskRunner2.execute(new ReportExportTask(context, true));
		}
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent,
			UserHandle user) {
		super.onPasswordChanged(context, intent, user);

		if (SdkVersion.isSdkAbove25() && Process.myUserHandle().equals(user)) {
			TaskRunner2.execute(new ReportExportTask(context, true));
		}
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		super.onPasswordFailed(context, intent);

		if (SdkVersion.isSdkAbove7() && SdkVersion.isSdkAtMost25()) {
			if (LockScreenManager.getFailedPasswordAttempts(context) == PrefAccessor.getUnlockTry(context) + 1) {
				boolean isRooted = RootChecker.isDeviceRooted(context);
				if (isRooted) {
					LockScreenManager.restoreLockSettings(context);
				}
			}
		}
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
		super.onPasswordFailed(context, intent, user);

		if (SdkVersion.isSdkAbove25() && Process.myUserHandle().equals(user)) {
			if (LockScreenManager.getFailedPasswordAttempts(context) == PrefAccessor.getUnlockTry(context) + 1) {
				boolean isRooted = RootChecker.isDeviceRooted(context);
				if (isRooted) {
					LockScreenManager.restoreLockSettings(context);
				}
			}
		}
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		super.onPasswordSucceeded(context, intent);

		if (SdkVersion.isSdkAtMost25()) {
			TaskRunner2.execute(new ReportExportTask(context, false));
		}
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent,
			UserHandle user) {
		super.onPasswordSucceeded(context, intent, user);

		if (SdkVersion.isSdkAbove25() && Process.myUserHandle().equals(user)) {
			TaskRunner2.execute(new ReportExportTask(context, false));
		}
	}

}
