/*
 * Toggles USB tethering and builds labels for its state from shared AppState fields. On a rooted
 * device, readHiddenFieldValue obtains an integer by reflection, and setUsbTethering passes it,
 * with an operation code, to a su command run through RootChecker. Without root, the system tether
 * settings screen is opened instead. Every public method does nothing, or returns null, unless
 * SdkVersion.isSdkAbove7 holds.
 */
package tree;

import android.content.Context;
import android.os.IBinder;

import au.com.lorsaro.droidset.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * USB Tethering
 */
public final class UsbTethering {

	/** Class Simple Name */
	private static final String TAG = ClassNames
			.getSimpleClassName(UsbTethering.class);

	/**
	 * Reads the value of a static field found through reflection
	 * 
	 * @return
	 */
	private static String readHiddenFieldValue() {
		try {
			// Stays null when the SDK check fails, and that null is what gets returned.
			String fieldValue = null;

			if (SdkVersion.isSdkAbove7()) {
				try {

					// Calls a static lookup method by reflection to get an IBinder for
					// Context.CONNECTIVITY_SERVICE. The class and method names come from
					// IntegrityChecker decoding.
					final Method lookupMethod = Class
							.forName(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,177,165,183,178,172,165,77,178,184,77,144,166,183,187,172,164,166,136,162,177,162,168,166,183")))
							.getMethod(
									IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,144,166,183,187,172,164,166")),
									String.class);
					lookupMethod.setAccessible(true);

					final IBinder binder = (IBinder) lookupMethod.invoke(
							null, Context.CONNECTIVITY_SERVICE);

					// A static conversion method is looked up that takes the IBinder and returns
					// an object for the service.
					final Method interfaceMethod = Class
							.forName(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,177,165,183,178,172,165,77,177,166,185,77,132,124,178,177,177,166,164,185,172,187,172,185,192,136,162,177,162,168,166,183,65,144,185,186,163")))
							.getMethod(
									IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,184,132,177,185,166,183,167,162,164,166")),
									IBinder.class);

					final Object serviceInterface = interfaceMethod.invoke(
							null, binder);

					// The field is read from the declaring class of the returned object's class.
					// As a static int field, it is read with a null instance and then turned into
					// a decimal string.
					final Field hiddenField = Class
							.forName(serviceInterface.getClass().getName())
							.getDeclaringClass()
							.getDeclaredField(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("145,143,122,137,144,122,124,145,132,138,137,158,184,166,185,146,184,163,145,166,185,171,166,183,172,177,168")));
					hiddenField.setAccessible(true);

					fieldValue = String.valueOf(hiddenField.getInt(null));

				} catch (Exception e) {
					// Any reflective failure propagates. The outer catch passes it through
					// rethrowUnchecked, so callers receive the original exception type unwrapped.
					throw (e);
				}

			}

			return (fieldValue);
		} catch (Throwable t) {
			throw UsbTethering.<RuntimeException> rethrowUnchecked(t);
		}

	}

	/**
	 * Rethrows any throwable without declaring it
	 * 
	 * @param thrown
	 * @return never returns
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			final Throwable thrown) throws T {
		// The unchecked generic cast lets a checked Throwable leave a method that declares only
		// RuntimeException. The declared return value is never produced.
		throw (T) thrown;
	}

	/**
	 * @return whether USB tethering is enabled
	 */
	public static boolean isUsbTetherEnabled() {

		// Only the value 1 counts as enabled. Any other value, including 0, is treated as
		// disabled.
		return (AppState.tetherActive == 1);
	}

	/**
	 * Gets the USB availability label
	 * 
	 * @param c
	 * @return
	 */
	public static String getUsbAvailabilityLabel(final Context c) {

		String usbAvailabilityLabel = null;

		if (SdkVersion.isSdkAbove7()) {
			// Returns null when the SDK check fails.
			usbAvailabilityLabel = (AppState.usbConnected) ? c
					.getString(R.string.usb_available) : c
					.getString(R.string.usb_not_available);
		}

		return (usbAvailabilityLabel);
	}

	/**
	 * Get USB tethering state label
	 * 
	 * @param c
	 * @param onOrOff
	 * @return
	 */
	public static String getUsbTetherLabel(final Context c,
			final boolean onOrOff) {
		String usbTetherLabel = null;

		if (SdkVersion.isSdkAbove7()) {
			// onOrOff selects between the plain and the "external" wording. The stored tether
			// state selects on or off.
			if (isUsbTetherEnabled()) {
				// USB tethering enabled
				usbTetherLabel = onOrOff ? c
						.getString(R.string.usb_tether_on) : c
						.getString(R.string.usb_tether_on_external);
			} else {
				// USB tethering disabled
				usbTetherLabel = onOrOff ? c
						.getString(R.string.usb_tether_off) : c
						.getString(R.string.usb_tether_off_external);
			}
		}
		return (usbTetherLabel);

	}

	/**
	 * Sets USB tethering
	 * 
	 * @param c
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void setUsbTethering(final Context c) throws IOException,
			InterruptedException {

		if (SdkVersion.isSdkAbove7()) {

			try {
				if (AppState.isRooted) {
					// The same SDK gate guards readHiddenFieldValue, so the value here comes from
					// the reflective read rather than its null default.
					final String fieldValue = readHiddenFieldValue();
					// This inverts the current state: tetherActive 1 gives 0, and any other value
					// gives 1.
					final int operationCode = (!isUsbTetherEnabled()) ? 1 : 0;

					RootChecker
							.runSuCommand(
									"-c",
									IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,162,175,175,61,164,178,177,177,166,164,185,172,187,172,185,192"))
									+ " "
											+ fieldValue
											+ " "
											+ IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83"))
											+ " " + operationCode);

				} else {
					SettingsLauncher.openTetherSettings(c);
				}

			} catch (Exception e) {

				LogUtil.log("Exception: " + e.fillInStackTrace());
				// The exception is logged first and then rethrown unchanged to the caller.
				throw (e);

			}

		}

	}

}
