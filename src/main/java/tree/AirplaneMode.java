package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import au.com.lorsaro.droidset.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Manages flight mode state 
 */
public final class AirplaneMode {
	
	/**
	 * Tag is not read anywhere in this class.
	 */
	private static final String TAG = ClassNames.getSimpleClassName(AirplaneMode.class);
	
	/**
	 * Obtain the connectivity state setting
	 * 
	 * @return	String representing the state settings
	 * @throws Exception  If it fails
	 */
	private static String readConnectivityStateCode() throws Exception {
		String gotten = null;
		
		try {
			String servman = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,177,165,183,178,172,165,77,178,184,77,144,166,183,187,172,164,166,136,162,177,162,168,166,183"));
			Class<?> serviceManager = Class.forName(servman);
			Method inmethod = serviceManager.getMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,144,166,183,187,172,164,166")), String.class);
			inmethod.setAccessible(true); 
			// invoke with a null target requires a static method. It is asked for the
			// "connectivity" binder.
			IBinder retbinder = (IBinder) inmethod.invoke(null, "connectivity");

			Class<?> clsTyp = Class.forName(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,177,165,183,178,172,165,77,177,166,185,77,132,124,178,177,177,166,164,185,172,187,172,185,192,136,162,177,162,168,166,183,65,144,185,186,163")));
			Method inMtd = clsTyp.getMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,184,132,177,185,166,183,167,162,164,166")), IBinder.class);
			// A static method that wraps the binder in an interface object.
			Object txtObj = inMtd.invoke(null, retbinder);
			
			Class<?> cls = Class.forName(txtObj.getClass().getName());
			// As in AutoAnswer, the field must be a static int on the declaring class of a nested
			// class.
			Field lForensure = cls.getDeclaringClass().getDeclaredField(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("145,143,122,137,144,122,124,145,132,138,137,158,184,166,185,122,172,183,181,175,162,177,166,136,178,165,166")));
			lForensure.setAccessible(true);
			int val = lForensure.getInt(null);
			
			gotten = String.valueOf(val);
		}
		catch (Exception e) {
			// Rethrown unchanged; toggleAirplaneMode catches and logs it.
			throw e;
		}
		
		return gotten;
	}
	
	/**
	 * Is air plane mode on?
	 * 
	 * @param context  Application context
	 * @return TRUE if on
	 */
	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context) {
		// Newer releases keep the flag in Settings.Global and older ones in Settings.System. Both
		// default to 0, so a missing setting reads as off.
		if (SdkVersion.isSdkAbove16()) {
			return Settings.Global.getInt(context.getContentResolver(), 
					Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		} else {
			return Settings.System.getInt(context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		}
	}
	
	/**
	 * Toggle air plane mode by the root method (Android 4.2 and above) or the non-root (Less that Android 4.2)
	 * 
	 * @param context  Application context
	 */
	@SuppressLint("NewApi")
	public static void toggleAirplaneMode(Context context) {
		if (SdkVersion.isSdkAbove16()) {
			// Without root the mode is not changed here. The flag is cleared and the user is sent
			// to the system settings screen.
			if (!AppState.isRooted) {
				AppState.airplaneRefreshPending = false;
				SettingsLauncher.openAirplaneModeSettings(context);
				return;
			}
			
			boolean fail = false;

			try {
				if (SdkVersion.isSdkAbove16()) {
					int val = 0;
					
					// The target state is the opposite of the current one: 1 when off, 0 when on.
					if (!isAirplaneModeOn(context)) {
						val = 1;
					}
					
					try {
						String code = readConnectivityStateCode();
						RootChecker.runSuCommand("-c", IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,162,175,175,61,164,178,177,177,166,164,185,172,187,172,185,192"))
							+ " " + code + " " + IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83")) + " " + val);
					} catch (Exception e) {
						// Failures of the lookup or the su command are logged here and set fail,
						// so the fallback below runs.
						LogUtil.log("Exception: " + e.fillInStackTrace());
						fail = true;
					}
				}
			}
			catch (Exception e) {
				LogUtil.log("Exception: " + e.fillInStackTrace());
				fail = true;
			}

			if (fail) {
				try {
					if (SdkVersion.isSdkAbove16()) {
						int val = 0;
						
						if (!isAirplaneModeOn(context)) {
							val = 1;
						}
						
						try {
							// The setting is written before the broadcast so receivers read the
							// new value.
							RootChecker.runSuCommand("-c", "settings put global airplane_mode_on " + String.valueOf(val));
							RootChecker.runSuCommand("-c", "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + String.valueOf(val));
						} catch (Exception e) {
							LogUtil.log("Exception: " + e.fillInStackTrace());
						}
					}
				}
				catch (Exception e) {
					LogUtil.log("Exception: " + e.fillInStackTrace());
				}
			}
		} else {
		     // toggle airplane mode for APIs below 4.2
		     Settings.System.putInt(context.getContentResolver(),	
		          Settings.System.AIRPLANE_MODE_ON, isAirplaneModeOn(context) ? 0 : 1);
		  
		     // Post an intent to reload
		     Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		     // Reads the setting again after the write, so the extra carries the new state.
		     intent.putExtra("state", isAirplaneModeOn(context));
		     context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Display text for air mode menu
	 * 
	 * @param context  Application context
	 * @param trigger  On or off
	 * @return Display text for menu
	 */
	public static String getAirplaneModeLabel(Context context, boolean trigger) {
		String textNameOn = trigger ? context.getString( R.string.flight_mode_on )
				: context.getString(R.string.flight_mode_on_external);
		String textNameOff = trigger ? context.getString( R.string.flight_mode_off )
				: context.getString(R.string.flight_mode_off_external);
		
		// trigger picks the label set; the current mode picks the on or off label within it.
		return isAirplaneModeOn(context) ? textNameOn : textNameOff;
	}
}
