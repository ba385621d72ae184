package tree;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Vibrator helper
 */
public final class VibratorCheck {

	private Context context;

	/**
	 * @param context
	 */
	public VibratorCheck(Context context) {
		this.context = context;
	}

	/**
	 * Checks whether the device has a vibrator; on older SDKs, whether a
	 * vibrator service is available.
	 * 
	 * @return true if the device has a vibrator
	 */
	@SuppressLint("NewApi")
	public final boolean hasVibrator2() {
		// Above SDK 10 the hardware is asked directly. On older levels a non-null service counts
		// as having a vibrator.
		if (SdkVersion.isSdkAbove10()) {
			return SystemServices.getVibrator(context).hasVibrator();
		}

		return SystemServices.getVibrator(context) != null;

	}
}
