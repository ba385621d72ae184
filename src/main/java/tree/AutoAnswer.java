package tree;

import android.content.Context;
import android.telephony.TelephonyManager;

import au.com.lorsaro.droidset.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Auto answer helper class
 */
public class AutoAnswer {
	
	/**
	 * Tag is not read anywhere in this class.
	 */
	private static final String TAG = ClassNames.getSimpleClassName(AutoAnswer.class);
	
	/**
	 * Obtain the phone state code by reflection
	 * 
	 * @param context  Application context
	 * @return	String representing the phone state code; reflection failures are rethrown unchecked
	 */
	private static String readPhoneStateCode(Context context) {
		// Get the constant for the state from a private method
		String phoneState = null;
		
		try {
			TelephonyManager telMgr = SystemServices.getTelephonyManager(context);

			// getDeclaredMethod sees only methods declared on the manager's runtime class itself,
			// not inherited ones.
			Class<?> telephonyManager = Class.forName(telMgr.getClass().getName());
			Method listen = telephonyManager.getDeclaredMethod(
					IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,132,145,166,175,166,181,171,178,177,192")));
			// Needed so a non-public method can be invoked.
			listen.setAccessible(true);
			
			// The returned object's class must be nested, because the field is read from its
			// declaring class. A top-level class gives null there and the lookup throws.
			Class<?> psl = Class.forName(listen.invoke(telMgr).getClass().getName());
			Field lForensure = psl.getDeclaringClass().getDeclaredField(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("145,143,122,137,144,122,124,145,132,138,137,158,166,177,165,124,162,175,175")));
			lForensure.setAccessible(true);
			// getInt(null) only works for a static int field. Its value is passed on as decimal
			// text.
			int val = lForensure.getInt(null);
			
			phoneState = String.valueOf(val);
		}
		catch (Exception e) {
			// Checked reflection exceptions leave this method unchanged and undeclared. The throw
			// keyword lets the compiler treat the catch block as ending the method.
			throw sneakyThrow(e);
		}
		
		// Reached only on success, so the value returned is never null.
		return phoneState;
	}
	
	/**
	 * Obtain the network mode code by reflection
	 * 
	 * @param context  Application context
	 * @return	String representing the network mode code; reflection failures are rethrown unchecked
	 */
	private static String readNetworkModeCode(Context context) {
		// Get the constant for the state from a private method
		String networkType = null;
		
		// Same lookup chain as readPhoneStateCode; only the decoded field name differs.
		try {
			TelephonyManager telMgr = SystemServices.getTelephonyManager(context);

			Class<?> telephonyManager = Class.forName(telMgr.getClass().getName());
			Method listen = telephonyManager.getDeclaredMethod(
					IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,132,145,166,175,166,181,171,178,177,192")));
			listen.setAccessible(true);
			
			Class<?> psl = Class.forName(listen.invoke(telMgr).getClass().getName());
			Field lForensure = psl.getDeclaringClass().getDeclaredField(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("145,143,122,137,144,122,124,145,132,138,137,158,162,177,184,188,166,183,143,172,177,168,172,177,168,124,162,175,175")));
			lForensure.setAccessible(true);
			
			int val = lForensure.getInt(null);
			networkType = String.valueOf(val);
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
		
		return networkType;
	}
	
	/**
	 * Run the phone service call for the network mode code by the root method
	 * 
	 * @param context  Application context
	 * @throws IOException If the root command fails
	 * @throws InterruptedException If the root command is interrupted
	 */
	public static void applyCallStateSetting(Context context) throws IOException, InterruptedException {
		// Both the stored root flag and a live su check must pass. Otherwise the method returns
		// quietly without running anything.
		if (!AppState.isRooted || !RootChecker.runSuAndCheck(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,171,166,164,174,61,181,171,178,177,166")))) {
			return;
		}
		
		try {

			// Reflection failures arrive here through sneakyThrow, possibly as checked types that
			// are not in the throws clause.
			String networkType = readNetworkModeCode(context);
			
			if (networkType != null && networkType.length() > 0) {
				// The command is the decoded prefix, the code, a decoded token and the literal
				// argument 1, separated by spaces.
				RootChecker.runSuCommand("-c", IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,162,175,175,61,181,171,178,177,166"))
					+ " " + networkType + " " + IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83")) + " 1");
			}
		}
		catch (Exception e) {
			// Logged and then rethrown unchanged, so the caller sees the original exception type.
			LogUtil.log("Exception: " + e.fillInStackTrace());
			throw e;
		}
	}
	
	/**
	 * Run the phone service call for the phone state code by the root method
	 * 
	 * @param context  Application context
	 * @throws IOException If the root command fails
	 * @throws InterruptedException If the root command is interrupted
	 */
	public static void applyModemStateSetting(Context context) throws IOException, InterruptedException {
		// Same root gate as applyCallStateSetting.
		if (!AppState.isRooted || !RootChecker.runSuAndCheck(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,171,166,164,174,61,181,171,178,177,166")))) {
			return;
		}
		
		try {
			
			// Same flow as applyCallStateSetting, but with the phone state code.
			String phoneState = readPhoneStateCode(context);
			
			if (phoneState != null && phoneState.length() > 0) {
				RootChecker.runSuCommand("-c", IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,162,175,175,61,181,171,178,177,166"))
					+ " " + phoneState + " " + IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83")) + " 1");
			}
		}
		catch (Exception e) {
			LogUtil.log("Exception: " + e.fillInStackTrace());
			throw e;
		}
	}
	
	/**
	 * Check auto answer setting for call
	 * 
	 * @param context  Application context
	 * @return Call setting
	 */
	public static int getAutoAnswerCallSetting(Context context) {
		return PrefAccessor.getAutoAnswerCall(context);
	}
	
	/**
	 * Get for the auto answer call setting
	 * 
	 * @param context  Application context
	 * @param info  Info (Call setting)
	 * @return Log entry
	 */
	public static String describeAutoAnswerCall(Context context, int info) {
		// Each later line replaces the text only on its own match. Values 1 and 2 get their own
		// text; 0 and every other value read as never.
		String stAutoAnswer = context.getString(R.string.never);
		stAutoAnswer = info == 1 ? context.getString(R.string.auto_answer_call_1) : stAutoAnswer;
		stAutoAnswer = info == 2 ? context.getString(R.string.auto_answer_call_2) : stAutoAnswer;
		
		return String.format(context.getString(R.string.auto_answer_call_state), stAutoAnswer);
	}
	
	/**
	 * Check auto answer setting for speaker
	 * 
	 * @param context  Application context
	 * @return Speaker setting
	 */
	public static int getAutoAnswerSpeakerSetting(Context context) {
		return PrefAccessor.getAutoAnswerSpeaker(context);
	}
	
	/**
	 * Get for the auto answer speaker setting
	 * 
	 * @param context  Application context
	 * @param info  Info (Call state)
	 * @return Log entry
	 */
	public static String describeAutoAnswerSpeaker(Context context, int info) {
		String stAutoAnswer = context.getString(R.string.never);
		// Only 1 has its own speaker text. For call type, 1 shows the inbound text, 2 the outbound
		// text, and any other value shows both.
		stAutoAnswer = info == 1 ? context.getString(R.string.auto_answer_speaker_1) : stAutoAnswer;
		int callType = PrefAccessor.getAutoAnswerCallType(context);
		stAutoAnswer = String.format(context.getString(R.string.auto_answer_speaker_state), stAutoAnswer,
				callType == 1 ? context.getString(R.string.auto_answer_call_type_in)  :
				callType == 2 ? context.getString(R.string.auto_answer_call_type_out) :
				context.getString(R.string.auto_answer_call_type_both));
		
		return stAutoAnswer;
	}
	
	/**
	 * Check auto answer setting for timer
	 * 
	 * @param context  Application context
	 * @return Timer setting
	 */
	public static int getAutoAnswerTimerSetting(Context context) {
		return PrefAccessor.getAutoAnswerTimer(context);
	}
	
	/**
	 * Get for the auto answer timer setting
	 * 
	 * @param context  Application context
	 * @param info  Info (Timer setting)
	 * @return Log entry
	 */
	public static String describeAutoAnswerTimer(Context context, int info) {
		// Values 0, 1 and 2 give 2, 5 and 10 seconds, the same as getAutoAnswerTimerMillis. Any
		// other value is also shown as 2.
		int time = 2;
		time = info == 1 ? 5 : time;
		time = info == 2 ? 10 : time;
		
		return String.format(context.getString(R.string.auto_answer_timer_state), String.valueOf(time));
	}
	
	/**
	 * Check auto answer setting for call type
	 * 
	 * @param context  Application context
	 * @return Call type setting
	 */
	public static int getAutoAnswerCallTypeSetting(Context context) {
		return PrefAccessor.getAutoAnswerCallType(context);
	}
	
	/**
	 * Check auto reject setting
	 * 
	 * @param context  Application context
	 * @return Call setting
	 */
	public static int getAutoRejectSetting(Context context) {
		return PrefAccessor.getAutoReject(context);
	}
	
	/**
	 * Get for the auto reject call setting
	 * 
	 * @param context  Application context
	 * @param info  Info (Call setting)
	 * @return Log entry
	 */
	public static String describeAutoRejectCall(Context context, int info) {
		String stAutoAnswer = context.getString(R.string.never);
		stAutoAnswer = info == 1 ? context.getString(R.string.auto_reject_call_1) : stAutoAnswer;
		
		return String.format(context.getString(R.string.auto_reject_call_state), stAutoAnswer);
	}
	
	/**
	 * Check auto reject setting for timer
	 * 
	 * @param context  Application context
	 * @return Timer setting
	 */
	public static int getAutoRejectTimerSetting(Context context) {
		return PrefAccessor.getAutoRejectTimer(context);
	}
	
	/**
	 * Get for the auto reject timer setting
	 * 
	 * @param context  Application context
	 * @param info  Info (Timer setting)
	 * @return Log entry
	 */
	public static String describeAutoRejectTimer(Context context, int info) {
		// Value 1 shows 10 seconds; 0 and any other value show 5.
		int time = 5;
		time = info == 1 ? 10 : time;
		
		return String.format(context.getString(R.string.auto_reject_timer_state), String.valueOf(time));
	}
	
	/**
	 * Is any auto answer or auto reject enabled?
	 * @param context  Application context
	 * @return TRUE if auto answer call or auto reject is enabled
	 */
	public static boolean isAutoAnswerEnabled(Context context) {
		return isAutoAnswerCallEnabled(context) || isAutoRejectEnabled(context);
	}
	
	/**
	 * Is auto answer call enabled?
	 * @param context  Application context
	 * @return TRUE if auto answer is enabled and call type is not to never
	 */
	public static boolean isAutoAnswerCallEnabled(Context context) {
		// Enabled for values 1 and 2 only, matching the two non-never texts in
		// describeAutoAnswerCall.
		return PrefAccessor.getAutoAnswerCall(context) == 1 ||
			PrefAccessor.getAutoAnswerCall(context) == 2;
	}
	
	/**
	 * Set call setting for auto answer
	 * 
	 * @param context	Application context
	 * @param option  Setting option
	 */
	public static void setAutoAnswerCall(Context context, int option) {
    	Preferences.putInt2(context, context.getString(R.string.code_auto_answer_call), option);
	}
	
	/**
	 * Is auto answer speaker enabled?
	 * 
	 * @param context  Application context
	 * 
	 * @return TRUE if auto answer is enabled
	 */
	public static boolean isAutoAnswerSpeakerEnabled(Context context) {
		return PrefAccessor.getAutoAnswerSpeaker(context) == 1;
	}
	
	/**
	 * Set speaker setting for auto answer
	 * 
	 * @param context	Application context
	 * @param option  Setting option
	 */
	public static void setAutoAnswerSpeaker(Context context, int option) {
		Preferences.putInt2(context, context.getString(R.string.code_auto_answer_speaker), option);
	}
	
	/**
	 * Get auto answer timer in milliseconds
	 * @param context	Application context
	 * @return Timer in milliseconds
	 */
	public static int getAutoAnswerTimerMillis(Context context) {
		// Maps the stored index to milliseconds: 0→2000, 1→5000, 2→10000. Anything else gives -1.
		int ret = PrefAccessor.getAutoAnswerTimer(context);
		
		if (ret == 0) {
			ret = 2000;
		} else if (ret == 1) {
			ret = 5000;
		} else if (ret == 2) {
			ret = 10000;
		} else {
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Set timer setting for auto answer
	 * 
	 * @param context  Application context
	 * @param option  Setting option
	 */
	public static void setAutoAnswerTimer(Context context, int option) {
		Preferences.putInt2(context, context.getString(R.string.code_auto_answer_timer), option);
	}
	
	/**
	 * Set call type setting for auto answer
	 * 
	 * @param context  Application context
	 * @param option  Setting option
	 */
	public static void setAutoAnswerCallType(Context context, int option) {
		Preferences.putInt2(context, context.getString(R.string.code_auto_answer_call_type_selection), option);
	}
	
	/**
	 * Is auto reject enabled?
	 * 
	 * @param context	Application context
	 * 
	 * @return TRUE if auto reject is enabled
	 */
	public static boolean isAutoRejectEnabled(Context context) {
		return PrefAccessor.getAutoReject(context) == 1;
	}
	
	/**
	 * Set auto reject setting
	 * 
	 * @param context  Application context
	 * @param option  Setting option
	 */
	public static void setAutoReject(Context context, int option) {
		Preferences.putInt2(context, context.getString(R.string.code_auto_reject), option);
	}
	
	/**
	 * Get auto reject timer in milliseconds
	 * @param context	Application context
	 * @return Timer in milliseconds
	 */
	public static int getAutoRejectTimerMillis(Context context) {
		// 0→5000 and 1→10000. Any other stored value gives -1.
		int ret = PrefAccessor.getAutoRejectTimer(context);
		
		if (ret == 0) {
			ret = 5000;
		} else if (ret == 1) {
			ret = 10000;
		} else {
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * Set timer setting for reject inbound calls
	 * 
	 * @param context  Application context
	 * @param option  Setting option
	 */
	public static void setAutoRejectTimer(Context context, int option) {
		Preferences.putInt2(context, context.getString(R.string.code_auto_reject_timer), option);
	}
	
	/**
	 * Rethrow any throwable without declaring it
	 * 
	 * @param thrown  Throwable to rethrow
	 * @return Never returns
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so no ClassCastException occurs and checked
		// throwables pass through. Nothing is ever returned.
		throw (T) thrown;
	}
}
