/*
 * Wraps Android's TelephonyManager, ConnectivityManager and SubscriptionManager, reached through
 * SystemServices or the Context, in static queries that return either raw platform values or
 * localized display text built from R.string resources and joined with AppState.separator.
 * getNetworkInfoText builds one report from many of the other readers: cell details, country,
 * MCC/MNC, operator, network type, SIM state, ICC card and roaming. Mobile data is read by
 * isMobileDataEnabled and flipped by toggleMobileData; both choose between reflection, su commands
 * and system settings by SDK level, and the branches that attempt a change clear
 * AppState.toggleInProgress in a finally block. Many readers check a runtime permission first and
 * return null or an empty buffer when it is denied. Listener interval codes 1 to 7 are interpreted
 * in three places: getNetworkStateListenerIntervalMs, getReportIntervalText and
 * isNetworkServiceEnabled.
 */
package tree;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import au.com.lorsaro.droidset.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Every member is static, and nothing read from the system services is cached, so each call
 * queries the current platform state again.
 */
public final class TelephonyNetworkUtils {
    private static final String TAG = ClassNames.getSimpleClassName(TelephonyNetworkUtils.class);
    // PermissionHelper instance
    private static final PermissionHelper permissionChecker = new PermissionHelper();

    //  Network Permissions
    private static final String[] networkStatePermissions = {
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Get the mobile network info
     * @return a NetworkInfo object for the mobile network, or null
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // Returns null early so that callers such as isMobileNetworkConnected, isNetworkConnected
        // and getRoamingText only need a single null check on the result.
        if(SystemServices.getConnectivityManager(context) ==  null){
            return null;
        }
        // Uses the activity held by ActivityKeeper and request code 252 for the
        // ACCESS_NETWORK_STATE check; when the permission is missing, the result is null, exactly
        // as if there were no connectivity service.
        if(!PermissionHelper.checkPermissions(ActivityKeeper.getInstance().activity, context, 252, networkStatePermissions)){
            return null;
        }
        // The info is requested for ConnectivityManager.TYPE_MOBILE specifically, not for
        // whichever network is active, so on a Wi-Fi-only connection this still describes the
        // mobile interface; the platform returns null when the device has no mobile network type.
        return SystemServices.getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Only the network type and the failure reason decide the answer; isConnected and isAvailable
     * are not consulted here, unlike isNetworkConnected.
     */
    public static boolean isMobileNetworkConnected(Context context) {
        boolean connected = false;

        NetworkInfo nwInfo = getActiveNetworkInfo(context);
        if ((nwInfo != null)
                && (nwInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
            // A missing reason counts as connected, and so does any reason other than "APNFAILED"
            // (compared ignoring case). For example, a reason of "apnFailed" gives false, while
            // "dataDisabled" gives true.
            if ((nwInfo.getReason() == null) || (!nwInfo.getReason().equalsIgnoreCase("APNFAILED"))) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Starts from the "not available" text and switches to "available" only when both checks below
     * pass.
     */
    public static String getMobileNetworkStatus(Context context){
        String status = context.getString(R.string.mobile_network_not_available);
        // isSimAbsent also treats SIM_STATE_UNKNOWN as absent, so an undetermined SIM state keeps
        // the status at "not available".
        if(isMobileNetworkConnected(context) && !isSimAbsent(context)){
            status = context.getString(R.string.mobile_network_available);
        }
        return status;
    }
    /**
     * Return whether the mobile network is available and connected
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;

        NetworkInfo nwInfo = getActiveNetworkInfo(context);
        if ((nwInfo != null) && (nwInfo.isAvailable()) && (nwInfo.isConnected())) {
            connected = true;
        }
        return connected;
    }

    /**
     * Get the interval for network state listener
     * @return an int of interval in milliseconds
     */
    public static int getNetworkStateListenerIntervalMs(Context context) {
        // -1 is the result for code 0 (the preference default) and for any code outside 1 to 7, so
        // a negative value means no listener interval.
        int intervalMs = -1;
        // The stored code indexes a fixed table of durations; for example, code 4 yields 60000 ms
        // and code 7 yields 1800000 ms (30 minutes).
        int mode = Preferences.getInt2(context, context.getString(R.string.code_network_state_listener),0);

        if (mode == 1) {
            intervalMs = 5000;
        } else if (mode == 2) {
            intervalMs = 15000;
        } else if (mode == 3) {
            intervalMs = 30000;
        } else if (mode == 4) {
            intervalMs = 60000;
        } else if (mode == 5) {
            intervalMs = 300000;
        } else if (mode == 6) {
            intervalMs = 900000;
        } else if (mode == 7) {
            intervalMs = 1800000;
        }

        return intervalMs;
    }

    /**
     * Determine the device's data connection state.
     * @return an int representing the network data state
     */
    public static int getDataState2(Context context) {
        // Returns the TelephonyManager DATA_* constant unchanged; getDataStateText turns the same
        // value into text.
        return SystemServices.getTelephonyManager(context).getDataState();
    }

    /**
     * The "disconnected" default covers TelephonyManager.DATA_DISCONNECTED and any value not
     * listed in the switch.
     */
    public static String getDataStateText(Context context) {
    	String dataState = context.getString(R.string.data_disconnected);
        switch (SystemServices.getTelephonyManager(context).getDataState()) {
            case TelephonyManager.DATA_CONNECTING:
                // The transitional state is shown with a trailing ellipsis character, U+2026.
                dataState = context.getString(R.string.data_connecting) + "\u2026";
                break;
            case TelephonyManager.DATA_CONNECTED:
                dataState = context.getString(R.string.data_connected);
                break;
            case TelephonyManager.DATA_SUSPENDED:
                dataState = context.getString(R.string.data_suspended);
                break;
        }
        return dataState;
    }

    /**
     * The "none" default covers DATA_ACTIVITY_NONE and any unlisted value; the active directions
     * get a trailing ellipsis, while the dormant state does not.
     */
    public static String getDataActivityText(Context context) {
    	String dataActivity = context.getString(R.string.data_activity_none);
        switch (SystemServices.getTelephonyManager(context).getDataActivity()) {
            case TelephonyManager.DATA_ACTIVITY_IN:
                dataActivity = context.getString(R.string.data_activity_in) + "\u2026";
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dataActivity = context.getString(R.string.data_activity_out) + "\u2026";
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dataActivity = context.getString(R.string.data_activity_inout) + "\u2026";
                break;
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                dataActivity = context.getString(R.string.data_activity_dormant);
                break;
        }
        return dataActivity;
    }

    /**
     * The on/off text follows isNetworkConnected, so a mobile network that is available but not
     * connected is reported as off.
     */
    public static String getMobileNetworkStateText(Context context) {
        String mobileNetState = null;

        if (isNetworkConnected(context)) {
            mobileNetState = context.getString(R.string.mobile_network_state_on);
        } else {
            mobileNetState = context.getString(R.string.mobile_network_state_off);
        }

        return mobileNetState;
    }

    /**
     * Return whether mobile data connection is enabled, falling back to the system setting when reflection fails
     */
    @SuppressLint("NewApi, PrivateApi")
	public static boolean isMobileDataEnabled(Context context) {
        // Above SDK 20, the state is read through a method on the TelephonyManager's runtime class
        // that takes a boolean; on older levels it comes from a no-argument method on the
        // ConnectivityManager's class. Each path falls back to a system setting read from a
        // content resolver if the reflective call throws.
        if (SdkVersion.isSdkAbove20()) {
            try {
                TelephonyManager telephonyManager =
                        SystemServices.getTelephonyManager(context);

                @SuppressWarnings("rawtypes")
                Class telephonyManagerClass = telephonyManager.getClass();

                // The method name is built by
                // IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv(...)), and the lookup
                // needs a single boolean parameter; if no such method is declared,
                // NoSuchMethodException sends control to the settings fallback.
                Method methodTelephony = telephonyManagerClass.getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,125,162,185,162,126,177,162,163,175,166,165")),
                        boolean.class);

                // setAccessible(true) lets the invocation succeed even when the declared method is
                // not public.
                methodTelephony.setAccessible(true);

                // The argument passed is false. If the method returns null, unboxing the Boolean
                // throws NullPointerException, which the catch below handles like any other
                // failure.
                return (Boolean) methodTelephony.invoke(telephonyManager, false);
            } catch (Exception e) {
                LogUtil.log("Exception: " + e.fillInStackTrace());
                // Reads an integer from Settings.Global under a key built the same way, with 0 as
                // the default when the key is missing; only the value 1 counts as enabled, so 0, 2
                // or a missing entry all give false.
                return Settings.Global.getInt(context.getContentResolver(), IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("176,178,163,172,175,166,158,165,162,185,162")), 0) == 1;
            }
        } else {

            try {

                ConnectivityManager connectivityManager =
                        SystemServices.getConnectivityManager(context);

                @SuppressWarnings("rawtypes")
                Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());

                Method methodTelephony =
                        connectivityManagerClass.getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,136,178,163,172,175,166,125,162,185,162,126,177,162,163,175,166,165")));

                methodTelephony.setAccessible(true);

                // Takes no argument, unlike the newer branch. A null or non-Boolean result throws
                // inside the try, and the setting fallback then applies.
                return (Boolean) methodTelephony.invoke(connectivityManager);
            } catch (Exception e) {
                LogUtil.log("Exception: " + e.fillInStackTrace());
                // The older branch reads Settings.Secure rather than Settings.Global, using the
                // same key and the same rule that only 1 means enabled.
                return Settings.Secure.getInt(context.getContentResolver(), IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("176,178,163,172,175,166,158,165,162,185,162")), 0) == 1;
            }

        }
    }

    /**
     * Toggle mobile data on or off
     */
    public static void toggleMobileData(Context context)
            throws IOException, ClassNotFoundException, IllegalAccessException,
            InterruptedException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Has three SDK-dependent strategies, and each reads the current state through
        // isMobileDataEnabled and asks for the opposite; checked reflection and I/O exceptions
        // reach the caller after being logged.
        if (SdkVersion.isSdkAbove20()) {
            // When AppState.mobileDataControlEnabled is false, this whole branch does nothing and
            // touches no state.
            if (AppState.mobileDataControlEnabled) {
                // The target state is 1 for on and 0 for off, the opposite of the current one; if
                // data is currently enabled, changeToState becomes 0. It is fixed before the try
                // so that the su fallback in the catch can use it.
                int changeToState = 1;
                if (isMobileDataEnabled(context)) {
                    changeToState = 0;
                }

                // The decoded command is run through su by RootChecker.runSuAndCheck; its boolean
                // result chooses between the su command path and the direct reflective call on
                // TelephonyManager.
                boolean suRootCheck = RootChecker.runSuAndCheck(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,171,166,164,174,61,181,171,178,177,166")));
                try {
                    if (suRootCheck) {
                        // The numeric code read by getTelephonyFieldValue is inserted into the su
                        // command lines. Any exception from the read is handled by the outer
                        // catch, which runs the fallback command.
                        String telephonyCode = getTelephonyFieldValue(context);
                        // The condition is SDK_INT greater than 21, so level 21 itself goes to the
                        // else branch, which builds a command without a subscription id.
                        boolean isLollipop = (Build.VERSION.SDK_INT > 21);
                        if (isLollipop) {
                            SubscriptionManager subscriptionManager = getSubscriptionManager(context);

                            // One command is sent per index below
                            // getActiveSubscriptionInfoCountMax, each using the subscription id at
                            // that position in the active list. Any exception thrown in this loop
                            // leads to the fallback command in the catch below.
                            for (int i = 0;
                                 i < subscriptionManager.getActiveSubscriptionInfoCountMax();
                                 i++) {
                                // A null or empty code skips sending for that index, so the loop
                                // can finish without running any command.
                                if (telephonyCode != null &&
                                        telephonyCode.length() > 0) {
                                    // The id is read fresh from getActiveSubscriptionInfoList on
                                    // every iteration rather than from a list fetched once.
                                    int subscriptionId =
                                            subscriptionManager.getActiveSubscriptionInfoList()
                                                    .get(i)
                                                    .getSubscriptionId();
                                    // The arguments are space-separated: decoded prefix, the code,
                                    // a decoded token, the subscription id, the same token, then
                                    // the target state. For example, a code of 90, subscription id
                                    // 2 and target 0 give "<prefix> 90 <token> 2 <token> 0".
                                    RootChecker.runSuCommand("-c",
                                            IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,162,175,175,61,181,171,178,177,166")) + " "

                                                    + telephonyCode + " "

                                                    + IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83")) + " "

                                                    + subscriptionId + " "

                                                    + IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83")) + " "

                                                    + changeToState);
                                }
                            }

                        } else {
                            boolean isLollipopFirstRelease =
                                    (Build.VERSION.SDK_INT == 21);
                            // Only exactly SDK 21 sends a command in this branch; for any other
                            // level here, no command is run and only the finally block takes
                            // effect.
                            if (isLollipopFirstRelease) {
                                if (telephonyCode != null &&
                                        telephonyCode.length() > 0) {
                                    // Same layout as the per-subscription command without the id:
                                    // prefix, code, token and target state; with code 90 and
                                    // target 1 this gives "<prefix> 90 <token> 1".
                                    RootChecker.runSuCommand("-c",
                                            IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,183,187,172,164,166,61,164,162,175,175,61,181,171,178,177,166")) + " "

                                                    + telephonyCode + " "

                                                    + IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("172,84,83")) + " "

                                                    + changeToState);
                                }
                            }
                        }
                    } else {
                        // Without su, the change is made directly through a reflective call on
                        // TelephonyManager that takes a boolean.
                        try {
                            TelephonyManager telephonyManager =
                                    SystemServices.getTelephonyManager(context);
                            @SuppressWarnings("rawtypes")
                            Class telephonyManagerClass = telephonyManager.getClass();
                            // This lookup does not call setAccessible, so it only works when the
                            // reflected method can be reached as declared; otherwise
                            // IllegalAccessException is thrown and handled by the fallback.
                            Method methodTelephony =
                                    telephonyManagerClass.getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,185,125,162,185,162,126,177,162,163,175,166,165")),
                                            boolean.class);

                            // isMobileDataEnabled is queried again at this point, and its negation
                            // is passed as the new state, rather than the changeToState value
                            // computed above.
                            methodTelephony.invoke(telephonyManager, !isMobileDataEnabled(context));
                        } catch (Exception e) {
                            LogUtil.log("Exception: " + e.fillInStackTrace());
                            // The exception is rethrown so that the outer catch runs the su
                            // fallback command; swallowing it here would skip that second attempt.
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    // Fall back to a root command when the first attempt fails
                    LogUtil.log("Exception: " + e.fillInStackTrace());
                    try {
                        // The fallback command is chosen by changeToState: the first decoded
                        // string when turning data on (1), the second when turning it off (0). If
                        // this also fails, the exception goes to the caller after the finally
                        // block.
                        RootChecker.runSuCommand("-c",
                                (changeToState == 1) ?
                                        IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,187,164,61,165,162,185,162,61,166,177,162,163,175,166")) :
                                        IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,187,164,61,165,162,185,162,61,165,172,184,162,163,175,166")));
                    } catch (Exception f) {
                        LogUtil.log("Exception: " + f.fillInStackTrace());
                        throw f;
                    }
                } finally {
                    // Clears the in-progress flag whether the change succeeded, fell back or
                    // threw. Exceptions thrown before the try, such as from
                    // RootChecker.runSuAndCheck, skip this reset.
                    AppState.toggleInProgress = false;
                }
            }

        } else if (SdkVersion.isSdkAbove8()) {
            // This branch goes through an internal object: it reads a field of the
            // ConnectivityManager by a decoded name, then calls a boolean-argument method by a
            // decoded name on that field's value.
            try {
                ConnectivityManager conman =
                        SystemServices.getConnectivityManager(context);
                @SuppressWarnings("rawtypes")
                Class conmanClass = Class.forName(conman.getClass().getName());
                // getDeclaredField only searches the class resolved above, not its superclasses; a
                // missing field raises NoSuchFieldException, which is logged and rethrown below.
                Field hiddenField =
                        conmanClass.getDeclaredField(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("176,144,166,183,187,172,164,166")));
                hiddenField.setAccessible(true);
                // The field value is the object whose class is searched next; if it is null, the
                // getClass call throws NullPointerException, which none of the catches below
                // handles, so it reaches the caller after the finally block.
                Object internalObject =
                        hiddenField.get(conman);

                @SuppressWarnings("rawtypes")
                Class internalClass =
                        Class.forName(internalObject.getClass().getName());

                Method hiddenMethod =
                        internalClass.getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("184,166,185,136,178,163,172,175,166,125,162,185,162,126,177,162,163,175,166,165")),
                                boolean.class);

                hiddenMethod.setAccessible(true);

                // isMobileDataEnabled takes its no-argument ConnectivityManager path at these SDK
                // levels, and its negation becomes the requested state.
                hiddenMethod.invoke(internalObject,
                        !isMobileDataEnabled(context));
            } catch (ClassNotFoundException e) {
                // Each catch logs the exception type by name and rethrows it unchanged, so the
                // caller sees the original exception while the finally block still clears the
                // flag.
                LogUtil.log("ClassNotFoundException: " + e.fillInStackTrace());
                throw e;
            } catch (IllegalAccessException e) {
                LogUtil.log("IllegalAccessException: " + e.fillInStackTrace());
                throw e;
            } catch (IllegalArgumentException e) {
                LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
                throw e;
            } catch (InvocationTargetException e) {
                LogUtil.log("InvocationTargetException: " + e.fillInStackTrace());
                throw e;
            } catch (NoSuchFieldException e) {
                LogUtil.log("NoSuchFieldException: " + e.fillInStackTrace());
                throw e;
            } catch (NoSuchMethodException e) {
                LogUtil.log("NoSuchMethodException: " + e.fillInStackTrace());
                throw e;
            } finally {
                // Runs on success and on every rethrown exception, so AppState.toggleInProgress is
                // false once this branch exits.
                AppState.toggleInProgress = false;
            }

        } else {
            // The change is attempted only when SDK_INT is below 9 and SdkVersion.isSdkBelow7 is
            // false; when that condition fails, this branch changes nothing and does not touch the
            // flag.
            boolean isBrokenSdk = (Build.VERSION.SDK_INT < 9);
            if (isBrokenSdk && !SdkVersion.isSdkBelow7()) {
                try {
                    TelephonyManager telephonyManager =
                            SystemServices.getTelephonyManager(context);

                    @SuppressWarnings("rawtypes")
                    Class telephonyManagerClass =
                            Class.forName(telephonyManager.getClass().getName());

                    // The decoded name is the same no-argument TelephonyManager method that
                    // getTelephonyFieldValue uses; its result is the object whose methods are
                    // called next.
                    Method hiddenMethod = telephonyManagerClass
                            .getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,132,145,166,175,166,181,171,178,177,192")));

                    hiddenMethod.setAccessible(true);

                    Object internalObject = hiddenMethod.invoke(telephonyManager);

                    // The runtime class of the returned object is searched for one of two decoded
                    // no-argument methods.
                    @SuppressWarnings("rawtypes")
                    Class internalClass =
                            Class.forName(internalObject.getClass().getName());
                    // Pick the method by the current data state
                    Method toggleMethod;
                    // The method is chosen by the current data state, not by isMobileDataEnabled:
                    // the first decoded name is used when the state is DATA_CONNECTED, the second
                    // for any other state, including DATA_CONNECTING and DATA_SUSPENDED.
                    if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                        toggleMethod = internalClass.getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("165,172,184,162,163,175,166,125,162,185,162,124,178,177,177,166,164,185,172,187,172,185,192")));
                    } else {
                        toggleMethod = internalClass.getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("166,177,162,163,175,166,125,162,185,162,124,178,177,177,166,164,185,172,187,172,185,192")));
                    }

                    toggleMethod.setAccessible(true);
                    // Invoked with no arguments, and its return value is ignored; success can only
                    // be seen in the data state afterwards.
                    toggleMethod.invoke(internalObject);

                } catch (ClassNotFoundException e) {
                    LogUtil.log("ClassNotFoundException: " + e.fillInStackTrace());
                    throw e;
                } catch (IllegalAccessException e) {
                    LogUtil.log("IllegalAccessException: " + e.fillInStackTrace());
                    throw e;
                } catch (IllegalArgumentException e) {
                    LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
                    throw e;
                } catch (InvocationTargetException e) {
                    LogUtil.log("InvocationTargetException: " + e.fillInStackTrace());
                    throw e;
                } catch (NoSuchMethodException e) {
                    LogUtil.log("NoSuchMethodException: " + e.fillInStackTrace());
                    throw e;
                } finally {
                    AppState.toggleInProgress = false;
                }
            }
        }
    }

    /**
     * Read a static int field of the class declaring the telephony internals
     * @return the field value as a String
     */
    private static String getTelephonyFieldValue(Context context)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Follows a reflective chain: a TelephonyManager method gives an internal object, the
        // declaring (enclosing) class of that object's class is taken, and a static int field of
        // that class is read. The int is returned as decimal text for use in the su command lines
        // of toggleMobileData.
        String fieldValue;

        try {
            TelephonyManager telephonyManager =
                    SystemServices.getTelephonyManager(context);

            @SuppressWarnings("rawtypes") Class telephonyManagerClass =
                    Class.forName(telephonyManager.getClass().getName());

            Method hiddenMethod = telephonyManagerClass
                    .getDeclaredMethod(IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("168,166,185,132,145,166,175,166,181,171,178,177,192")));

            hiddenMethod.setAccessible(true);

            // If the reflected method returns null, the getClass call below throws
            // NullPointerException, which the catch logs and rethrows.
            Object internalObject = hiddenMethod.invoke(telephonyManager);

            @SuppressWarnings("rawtypes")
            Class internalClass =
                    Class.forName(internalObject.getClass().getName());

            // getDeclaringClass returns null when the internal class is top-level; the next lookup
            // then throws NullPointerException, which is logged and rethrown.
            @SuppressWarnings("rawtypes")
            Class declaringClass = internalClass.getDeclaringClass();

            Field hiddenField = declaringClass
                    .getDeclaredField(
                            IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("145,143,122,137,144,122,124,145,132,138,137,158,184,166,185,125,162,185,162,126,177,162,163,175,166,165"))

                    );

            hiddenField.setAccessible(true);

            // The null receiver is valid only because the field is static; an instance field would
            // make getInt throw.
            int value =
                    hiddenField.getInt(null);

            // For example, a field value of 90 gives the string "90"; negative values keep their
            // minus sign.
            fieldValue = String.valueOf(value);

        } catch (Exception e) {
            LogUtil.log("Exception: " + e.fillInStackTrace());
            throw e;
        }
        return fieldValue;
    }
    /**
     * Return ASU value in string
     * @param asu an int ASU value
     * @return String
     */
    public static String getAsuText(Context context,int asu) {
        // For example, asu 31 gives the text "<ASU label>: 31".
        return context.getString(R.string.asu) + ": " + String.valueOf(asu);
    }

    /**
     * A convenience function to convert ASU value to RSSI in dBm
     *
     * @param asu an int value of ASU
     * @return an int value of signal strength in dBm
     */
    public static int asuToDbm(int asu) {
        // Linear conversion: dBm = 2 × ASU − 113. For example, ASU 31 gives −51 dBm, ASU 15 gives
        // −83 dBm and ASU 0 gives −113 dBm.
        int dBm = ((asu * 2) - 113);
        return dBm;
    }

    /**
     * For example, rssi −75 gives "<RSSI change label> -75 <dBm unit>", with single spaces between
     * the parts.
     */
    public static String getRssiChangeText(Context context, int rssi) {
        return context.getString(R.string.mobile_network_rssi_change)
                                + " " + String.valueOf(rssi) + " " + context.getString(R.string.unit_dbm);
    }

    /**
     * Return an international label of either
     * IMEI (International Mobile Equipment Identifier) or
     * MEID/ESN (Mobile Equipment Identifier/Electronic Serial Number or Mobile Station Equipment Identifier)
     */
    public static String getDeviceIdLabel(Context context) {
        String deviceIdLabel;
        // Only PHONE_TYPE_GSM gets the IMEI label; every other phone type, including NONE and SIP,
        // gets the MEID/ESN label.
        if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            deviceIdLabel = context.getString(R.string.imei);
        } else {
            deviceIdLabel = context.getString(R.string.meid_esn);
        }

        return deviceIdLabel;
    }

    /**
     * Builds a comma-separated list of per-slot identifiers for SDK levels above 25: IMEIs on GSM
     * devices, MEIDs on CDMA devices, and nothing for other phone types.
     */
    @TargetApi(26)
    private static StringBuffer getAllMeids(Context context) {

        StringBuffer id = new StringBuffer();

        // Returns an empty buffer, never null, when the SDK level is too low or permission is
        // missing; getDeviceIdentifier then turns it into an empty string.
        if (!SdkVersion.isSdkAbove25()) {
            return id;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return id;
        }

        // The slot count is the maximum number of active subscriptions, so slots without a SIM are
        // still queried.
        int numberOfSim = getSubscriptionManager(context).getActiveSubscriptionInfoCountMax();

        String meid = null;

        for (int i = 0; i < numberOfSim; i++) {
            if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // After the first slot, meid is always non-null (it holds either an identifier or
                // the "not available" text), so the separator really depends only on the current
                // slot's value. Two slots with identifiers A and B give "A, B".
                if (i > 0 && meid != null && SystemServices.getTelephonyManager(context).getImei(i) != null) {
                    id.append(", ");
                }
                // A slot whose identifier is null contributes the localized "not available" text
                // instead.
                if(SystemServices.getTelephonyManager(context).getImei(i) != null){
                    meid = SystemServices.getTelephonyManager(context).getImei(i);
                }else{
                    meid = context.getString(R.string.not_available);
                }
                id.append(meid);

            } else if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // Same separator and placeholder rules as the GSM case, using getMeid for each
                // slot.
                if (i > 0 && meid != null && SystemServices.getTelephonyManager(context).getMeid(i) != null) {
                    id.append(", ");
                }
                if(SystemServices.getTelephonyManager(context).getMeid(i) != null){
                    meid = SystemServices.getTelephonyManager(context).getMeid(i);
                }else{
                    meid = context.getString(R.string.not_available);
                }
                id.append(meid);
            }
        }

        return id;
    }

    /**
     * Same slot loop as getAllMeids for SDK levels above 22, but it uses getDeviceId(i) whatever
     * the phone type.
     */
    @SuppressLint("HardwareIds")
    @TargetApi(23)
    private static StringBuffer getAllDeviceIds(Context context) {

        StringBuffer id = new StringBuffer();

        // An empty buffer, not null, is the result when the SDK level is too low or
        // READ_PHONE_STATE is denied.
        if (!SdkVersion.isSdkAbove22()) {
            return id;

        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return id;
        }
        int numberOfSim = getSubscriptionManager(context).getActiveSubscriptionInfoCountMax();

        String imei = null;

        for (int i = 0; i < numberOfSim; i++) {

            // Because imei is non-null after the first slot, a comma is added before slot i only
            // when that slot's id is non-null; identifiers X and Y give "X, Y".
            if (i > 0 && imei != null && SystemServices.getTelephonyManager(context).getDeviceId(i) != null) {
                id.append(", ");
            }
            if (SystemServices.getTelephonyManager(context).getDeviceId(i) != null) {
                imei = SystemServices.getTelephonyManager(context).getDeviceId(i);

            } else {
                imei = context.getString(R.string.not_available);
            }
            id.append(imei);

        }
        return id;
    }

    /**
     * Get device IMEI/MEID/ESN number
     *
     * @return String of device IMEI/MEID/ESN
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceIdentifier(Context context) {
        // Picks the identifier source by SDK level: per-slot IMEI/MEID above 25, per-slot device
        // id above 22, and the single getDeviceId below that.
        String id = null;

        if(SdkVersion.isSdkAbove25()) {
            getAllMeids(context);
            // String.valueOf turns the buffer into its text, so a denied permission produces an
            // empty string here rather than null.
            id = String.valueOf(getAllMeids(context));
        }else if(SdkVersion.isSdkAbove22()){
            // At these levels a denied READ_PHONE_STATE returns null, unlike the empty string from
            // the newer branch.
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                return id;
            }
            getAllDeviceIds(context);
            id = String.valueOf(getAllDeviceIds(context));
        }else {
            // A null device id is replaced by the localized "not available" text, so this branch
            // never returns null.
            id = (SystemServices.getTelephonyManager(context).getDeviceId() != null ? SystemServices.getTelephonyManager(context).getDeviceId() : context.getString(R.string.not_available));
        }

        return id;
    }

    @SuppressLint("HardwareIds")
    public static String getPhoneNumber(Context context){

        // null is returned only when the SDK level is above 22 and READ_PHONE_STATE is denied; on
        // older levels, no check is made here.
        if (SdkVersion.isSdkAbove22() && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The platform's value is passed through unchanged and may be null or empty when the SIM
        // does not store a number.
        return SystemServices.getTelephonyManager(context).getLine1Number();
    }

    @SuppressLint("MissingPermission")
    public static String getVoicemailNumber(Context context){

        // Returned unchanged from TelephonyManager, with no permission check of its own.
        return SystemServices.getTelephonyManager(context).getVoiceMailNumber();
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceSoftwareVersion2(Context context){
        // Returned unchanged from TelephonyManager, with no permission check of its own.
        return SystemServices.getTelephonyManager(context).getDeviceSoftwareVersion();
    }

    /**
     * Get the info of mobile network - CDMA and GSM
     * @return a string
     */
    @SuppressLint("NewApi")
    private static String getCdmaGsmCellInfoText(Context context) {
        // Returns text for a registered cell from getAllCellInfo, or null when the SDK is too low,
        // permission is denied, the list is null or empty, or no listed cell is registered.
        String info = null;

        if (SdkVersion.isSdkAbove16()) {
            List<CellInfo> listCellInfo = null;
            // ACCESS_COARSE_LOCATION is checked only above SDK 22; on older levels the platform
            // call is made directly.
            if(SdkVersion.isSdkAbove22() &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            listCellInfo = SystemServices.getTelephonyManager(context).getAllCellInfo();

            // A null list and an empty list both leave info null.
            if (listCellInfo != null) {
                if (listCellInfo.size() > 0) {
                    // info is overwritten, not appended, for each registered cell, so when several
                    // registered cells are listed only the last one appears in the result.
                    for (CellInfo cellInfo : listCellInfo) {
                        // get CellIdentity object and CellSignalStrength object based on cell class

                        if (cellInfo.isRegistered()) {
                            // The type checks are separate ifs, not an else chain; a cell matches
                            // at most one of the four CellInfo subclasses, and a registered cell
                            // of any other type leaves info unchanged.
                            if (cellInfo instanceof CellInfoCdma) {
                                // For CDMA only - cell identity
                                CellInfoCdma cellInfoCdma = ((CellInfoCdma) cellInfo);
                                // For CDMA, the LAC label shows the network id, the CID label
                                // shows the base station id, and latitude, longitude and system id
                                // follow.
                                CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                                CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();

                                // Store cell identity info for CDMA
                                info = context.getString(R.string.lac) + ": " + cellIdentityCdma.getNetworkId() + AppState.separator
                                        + context.getString(R.string.cid) + ": " + cellIdentityCdma.getBasestationId() + AppState.separator
                                        + context.getString(R.string.gps_latitude) + ": " + cellIdentityCdma.getLatitude() + AppState.separator
                                        + context.getString(R.string.gps_longitude) + ": " + cellIdentityCdma.getLongitude() + AppState.separator
                                        + context.getString(R.string.system_id) + ": " + cellIdentityCdma.getSystemId();

                                if(SdkVersion.isSdkAbove16()) {
                                    // Store signal strength info for CDMA
                                    info += AppState.separator
                                            + context.getString(R.string.asu) + ": " + cellSignalStrengthCdma.getAsuLevel() + AppState.separator
                                            + context.getString(R.string.rssi) + ": " + cellSignalStrengthCdma.getCdmaDbm() + " " + context.getString(R.string.unit_dbm) + AppState.separator
                                            + context.getString(R.string.signal_level) + ": " + cellSignalStrengthCdma.getCdmaLevel();
                                }
                            }
                            if (cellInfo instanceof CellInfoGsm) {// For GSM only
                                // Cast to CellInfoGsm
                                CellInfoGsm cellInfoGsm = ((CellInfoGsm) cellInfo);
                                // For GSM, identity fields are LAC, CID, MCC, MNC and PSC,
                                // followed by ASU, dBm and level.
                                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                                CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();

                                // Store cell identity info for GSM
                                info = context.getString(R.string.lac) + ": " + cellIdentityGsm.getLac() + AppState.separator
                                        + context.getString(R.string.cid) + ": " + cellIdentityGsm.getCid() + AppState.separator
                                        + context.getString(R.string.mcc) + ": " + cellIdentityGsm.getMcc() + AppState.separator
                                        + context.getString(R.string.mnc) + ": " + cellIdentityGsm.getMnc() + AppState.separator
                                        + context.getString(R.string.psc) + ": " + cellIdentityGsm.getPsc();

                                if(SdkVersion.isSdkAbove16()) {
                                    // Store signal strength info for GSM
                                    info += AppState.separator
                                            + context.getString(R.string.asu) + ": " + cellSignalStrengthGsm.getAsuLevel() + AppState.separator
                                            + context.getString(R.string.rssi) + ": " + cellSignalStrengthGsm.getDbm() + " " + context.getString(R.string.unit_dbm) + AppState.separator
                                            + context.getString(R.string.signal_level) + ": " + cellSignalStrengthGsm.getLevel();
                                }
                            }
                            if (cellInfo instanceof CellInfoLte) {
                                // For LTE only
                                CellInfoLte cellInfoLte = ((CellInfoLte) cellInfo);
                                // For LTE, the value shown under the LAC label is getCi(); PCI,
                                // TAC and timing advance are added alongside MCC and MNC.
                                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();

                                // Store cell identity info for LTE
                                info = context.getString(R.string.lac) + ": " + cellIdentityLte.getCi() + AppState.separator
                                        + context.getString(R.string.mcc) + ": " + cellIdentityLte.getMcc() + AppState.separator
                                        + context.getString(R.string.mnc) + ": " + cellIdentityLte.getMnc() + AppState.separator
                                        + context.getString(R.string.pci) + ": " + cellIdentityLte.getPci() + AppState.separator
                                        + context.getString(R.string.tac) + ": " + cellIdentityLte.getTac();

                                if(SdkVersion.isSdkAbove16()) {
                                    // Store signal strength info for LTE
                                    info +=  AppState.separator
                                            + context.getString(R.string.asu) + ": " + cellSignalStrengthLte.getAsuLevel() + AppState.separator
                                            + context.getString(R.string.rssi) + ": " + cellSignalStrengthLte.getDbm() + " " + context.getString(R.string.unit_dbm) + AppState.separator
                                            + context.getString(R.string.signal_level) + ": " + cellSignalStrengthLte.getLevel() + AppState.separator
                                            + context.getString(R.string.timing_advance) + ": " + cellSignalStrengthLte.getTimingAdvance();
                                }
                            }
                            if(cellInfo instanceof CellInfoWcdma){
                                // For WCDMA only
                                CellInfoWcdma cellInfoWcdma = ((CellInfoWcdma) cellInfo);
                                // For WCDMA, the identity fields match the GSM set: LAC, CID, MCC,
                                // MNC and PSC.
                                CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();

                                CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();

                                // Store cell identity info for WCDMA
                                info = context.getString(R.string.lac) + ": " + cellIdentityWcdma.getLac() + AppState.separator
                                        + context.getString(R.string.cid) + ": " + cellIdentityWcdma.getCid() + AppState.separator
                                        + context.getString(R.string.mcc) + ": " + cellIdentityWcdma.getMcc() + AppState.separator
                                        + context.getString(R.string.mnc) + ": " + cellIdentityWcdma.getMnc() + AppState.separator
                                        + context.getString(R.string.psc) + ": " + cellIdentityWcdma.getPsc();

                                // WCDMA signal fields are appended only when
                                // SdkVersion.isSdkAbove17 holds; otherwise the text holds just the
                                // identity part.
                                if(SdkVersion.isSdkAbove17()) {
                                    // Store signal strength info for WCDMA
                                    info +=  AppState.separator
                                            + context.getString(R.string.asu) + ": " + cellSignalStrengthWcdma.getAsuLevel() + AppState.separator
                                            + context.getString(R.string.rssi) + ": " + cellSignalStrengthWcdma.getDbm() + " " + context.getString(R.string.unit_dbm) + AppState.separator
                                            + context.getString(R.string.signal_level) + ": " + cellSignalStrengthWcdma.getLevel();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Stays null unless a registered CDMA, GSM, LTE or WCDMA cell was found.
        return info;
    }

    /**
     * Get the info of neighboring cell
     * @return a string
     */
    @SuppressLint("NewApi, MissingPermission")
    private static String getNeighboringCellText(Context context) {
        String info = null;

        // Runs only below JELLY_BEAN_MR1 (API 17); on newer levels, null is returned without
        // querying anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {// This is for API 16 and below
            List<NeighboringCellInfo> listNeighboringCellInfo =
                    SystemServices.getTelephonyManager(context).getNeighboringCellInfo();

            if (listNeighboringCellInfo != null) {
                if (listNeighboringCellInfo.size() > 0) {
                    // Each neighbour rebuilds info from the serving cell location plus that
                    // neighbour's RSSI, so only the last neighbour's RSSI remains in the result.
                    for (NeighboringCellInfo neighboringCellInfo : listNeighboringCellInfo) {
                        // The branch follows the device's phone type, and the cell location is
                        // cast to the matching CdmaCellLocation or GsmCellLocation class; other
                        // phone types leave info unchanged.
                        if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                            // CDMA case
                            CdmaCellLocation cdmaCellLocation =
                                    (CdmaCellLocation) SystemServices.getTelephonyManager(context).getCellLocation();

                            // A null cell location leaves info as it was from the previous
                            // neighbour, or null on the first one.
                            if (cdmaCellLocation != null) {
                                info = context.getString(R.string.lac) + ": " + String.valueOf(cdmaCellLocation.getNetworkId()) + AppState.separator
                                        + context.getString(R.string.cid) + ": " + String.valueOf(cdmaCellLocation.getBaseStationId()) + AppState.separator
                                        + context.getString(R.string.gps_latitude) + ": " + String.valueOf(cdmaCellLocation.getBaseStationLatitude()) + AppState.separator
                                        + context.getString(R.string.gps_longitude) + ": " + String.valueOf(cdmaCellLocation.getBaseStationLongitude()) + AppState.separator
                                        + context.getString(R.string.rssi) + ": " + String.valueOf(neighboringCellInfo.getRssi());
                            }
                        } else if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                            // GSM case
                            GsmCellLocation gsmCellLocation =
                                    (GsmCellLocation) SystemServices.getTelephonyManager(context).getCellLocation();

                            if (gsmCellLocation != null) {
                                info = context.getString(R.string.lac) + ": " + String.valueOf(gsmCellLocation.getLac()) + AppState.separator
                                        + context.getString(R.string.cid) + ": " + String.valueOf(gsmCellLocation.getCid()) + AppState.separator
                                        + context.getString(R.string.rssi) + ": " + String.valueOf(neighboringCellInfo.getRssi());

                                // PSC is appended only when SdkVersion.isSdkAbove8 holds.
                                if (SdkVersion.isSdkAbove8()) {
                                    info += AppState.separator + context.getString(R.string.psc) + ": " + String.valueOf(gsmCellLocation.getPsc());
                                }
                            }

                        }
                    }
                }
            }
        }

        return info;
    }

    /**
     * Get info of CDMA cell but only the network ID (MNC)
     * @return a string
     */
     @TargetApi(17)
    private static String getCdmaCellInfoText(Context context) {
        String info = null;

        // Returns text only above SDK 25; on lower levels, getNetworkInfoText reads the CDMA
        // network id from CdmaCellLocation instead.
        if (SdkVersion.isSdkAbove25()) {
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            List<CellInfo> listCellInfo =
                    SystemServices.getTelephonyManager(context).getAllCellInfo();


            if (listCellInfo != null) {
                if (listCellInfo.size() > 0) {
                    for (CellInfo cellInfo : listCellInfo) {
                        // Only registered CDMA cells count, and a later match overwrites an
                        // earlier one.
                        if (cellInfo.isRegistered() && cellInfo instanceof CellInfoCdma) {
                            // For CDMA only - cell identity
                            CellInfoCdma cellInfoCdma = ((CellInfoCdma) cellInfo);
                            CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();

                            // The CDMA network id is shown under the MNC label, for example "<MNC
                            // label>: 4".
                            info = context.getString(R.string.mnc) + ": " + cellIdentityCdma.getNetworkId();
                        }

                    }
                }
            }

        }

        return info;
    }

    /**
     * Return a code of the radio technology (phone type) of the device
     *
     * @return an int phone type code
     */
    public static int getPhoneType2(Context context) {
        return SystemServices.getTelephonyManager(context).getPhoneType();
    }

    /**
     * Convert the device's phone type code to String description
     * @return a String description of a phone type code
     */
    public static String getPhoneTypeText(Context context){
	 	String type = context.getString(R.string.none);
        // The "none" default also covers PHONE_TYPE_NONE, PHONE_TYPE_SIP and any other unlisted
        // value.
        switch (SystemServices.getTelephonyManager(context).getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                type = context.getString(R.string.network_type_cdma);
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                type = context.getString(R.string.network_type_gsm);
                break;
        }
        return type;
    }
    /**
     * Checks the state of the default SIM card
     * @return an int state of the SIM card
     */
    public static int getSimState2(Context context) {
        return SystemServices.getTelephonyManager(context).getSimState();
    }

    /**
     * Convert SIM state int to String
     *
     * @return String
     */
    public static String getSimStateText(Context context) {
    	String simState = context.getString(R.string.unknown);
        // The "unknown" default covers SIM_STATE_UNKNOWN and any state not listed here.
        switch (SystemServices.getTelephonyManager(context).getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                simState = context.getString(R.string.sim_state_absent);
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                simState = context.getString(R.string.sim_state_network_locked);
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                simState = context.getString(R.string.sim_state_pin_required);
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                simState = context.getString(R.string.sim_state_puk_required);
                break;
            case TelephonyManager.SIM_STATE_READY:
                simState = context.getString(R.string.sim_state_ready);
                break;
        }
        return simState;
    }

    /**
     * Returns the country name for the SIM provider's ISO country code
     * that can be used for display purpose.
     *
     * @return country name, or null
     */
    public static String getSimCountry(Context context) {
        String countryCode = null;
        String countryName;
        
        // A null ISO code gives a null result; any other code, including an empty one, is passed
        // to LocaleHelper.findCountryName and its result is returned as it is.
        countryCode = SystemServices.getTelephonyManager(context).getSimCountryIso();

        if (countryCode != null) {
            // Find country name corresponding to the ISO code
            countryName = LocaleHelper.findCountryName(countryCode);
        } else {
            countryName = null;
        }

        return countryName;
    }

    /**
     * Get the default SIM operator name
     * @return a String name of the operator
     */
    public static String getSimOperatorName2(Context context){
        return SystemServices.getTelephonyManager(context).getSimOperatorName();
    }

    /**
     * Get the device's SIM card serial number
     * @return a String serial number of the SIM
     */
    @SuppressLint("HardwareIds")
    public static String getSimSerialNumber2(Context context){
        String simSerialNumber = null;
        // Above SDK 22, a denied READ_PHONE_STATE gives null without querying; on older levels,
        // the platform is queried directly.
        if(SdkVersion.isSdkAbove22()){
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                simSerialNumber = null;
            }
            else {
                simSerialNumber = SystemServices.getTelephonyManager(context).getSimSerialNumber();

            }
        }else{
            simSerialNumber = SystemServices.getTelephonyManager(context).getSimSerialNumber();

        }

        return simSerialNumber;
    }

    /**
     * Get subscriberId number
     * @return subscriber id or null to indicate subscriber id is not accessible
     */
    @SuppressLint("HardwareIds")
    public static String getSubscriberId2(Context context){
        String subscriberId  = null;
        // Same permission rule as getSimSerialNumber2: null when denied above SDK 22, a direct
        // query otherwise.
        if(SdkVersion.isSdkAbove22()){
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                subscriberId = null;
            }
            else {
                subscriberId  =  SystemServices.getTelephonyManager(context).getSubscriberId();

            }
        }else{
            subscriberId  =  SystemServices.getTelephonyManager(context).getSubscriberId();
        }

        return subscriberId;
    }

    /**
     * Get if device is roaming
     * @return a String description of Yes or No
     */
    private static String getRoamingText(Context context) {
        boolean roamingEnabled = false;

        // When no mobile NetworkInfo is available (no connectivity service or ACCESS_NETWORK_STATE
        // denied), the answer stays "no" whatever the phone type.
        NetworkInfo nwInfo = getActiveNetworkInfo(context);
        if (nwInfo != null) {
            roamingEnabled = nwInfo.isRoaming();

            // On GSM phones, TelephonyManager.isNetworkRoaming replaces the NetworkInfo flag read
            // above; other phone types keep the NetworkInfo value.
            if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                roamingEnabled = SystemServices.getTelephonyManager(context).isNetworkRoaming();
            }
        }

        // Always returns one of the two localized strings, never null.
        return roamingEnabled
                ? context.getString(R.string.yes)
                : context.getString(R.string.no);
    }



	public static String getDataEnabledText(Context context,String dataEnabled) {
		// The argument is compared with the literal "dataEnabled" ignoring case; any other value
		// gives the disable text, and a null argument throws NullPointerException.
		return dataEnabled.equalsIgnoreCase("dataEnabled") ?
                context.getString(R.string.cm_packet_data_enable) :context.getString(R.string.cm_packet_data_disable);
	}

	public static String getConnectivityText(Context context,boolean networkPreference) {
		String toText = context.getString(R.string.cm_connectivity_enable);
		// The disable text is chosen when networkPreference is true, or when
		// SdkVersion.isSdkEquals7 holds and isNetworkConnected is false; the enable text is used
		// otherwise.
		if(networkPreference || (SdkVersion.isSdkEquals7() && !TelephonyNetworkUtils.isNetworkConnected(context))){
			toText = context.getString(R.string.cm_connectivity_disable);
		}
		return toText;
	}

	public static String getFailoverText(Context context,boolean networkFailOver) {
		// null is the result when failover is false, so callers must allow for no text.
		return networkFailOver ? context.getString(R.string.cm_failover) : null;
	}

	public static String getOtherInfoText(Context context,NetworkInfo activeNetworkInfo) {
		String text = null;
		if (activeNetworkInfo != null) {
			// The type name is compared with "WIFI" and "MOBILE" ignoring case; other type names
			// and a null NetworkInfo both give null.
			String type = activeNetworkInfo.getTypeName();
			if (type.equalsIgnoreCase("WIFI")) {
				text = context.getString(R.string.cm_other_info_wifi);
			}else if (type.equalsIgnoreCase("MOBILE")) {
				text = context.getString(R.string.cm_other_info_mobile);
			}
		}
		return text;
	}

	/**
	 * Get the service state
	 * @return a String service state description
	 */
	public static String getServiceStateText(Context context, int serviceState, String simOperatorName){
	  	String text = null;

	  	// Only the four ServiceState constants handled here give text; any other value returns
	  	// null.
	  	if(serviceState == ServiceState.STATE_IN_SERVICE){
	  		if(simOperatorName == null){
	  			simOperatorName  = context.getString(R.string.unknown);
	  		}
	  		text = context.getString(R.string.service_state_in_service) + "." + AppState.separator
                    + context.getString(R.string.network_operator) + ": " + simOperatorName + ".";
	  	}else if(serviceState == ServiceState.STATE_OUT_OF_SERVICE){
            if (simOperatorName == null) {
                simOperatorName = context.getString(R.string.unknown);
            }

            // The out-of-service resource is used as a format string that receives "<operator
            // label>: <name>". A null operator name becomes the "unknown" text first, just as in
            // the in-service branch.
            text = String.format(context.getString(R.string.service_state_out_of_service),
                                context.getString(R.string.network_operator) + ": " + simOperatorName);
	    }else if(serviceState == ServiceState.STATE_EMERGENCY_ONLY){
	  		text = context.getString(R.string.service_state_emergency_only);
	    }else if(serviceState == ServiceState.STATE_POWER_OFF){
	  		text = context.getString(R.string.service_state_power_off);
	  	}

	  	return text;
	}

    /**
     * Restore mobile data state
     */
    public static void restoreMobileDataState(Context context) throws IOException, ClassNotFoundException,
            IllegalAccessException, InterruptedException, NoSuchFieldException, NoSuchMethodException,
            InvocationTargetException {

        // Nothing happens unless isMobileNetworkConnected is true.
        if(!isMobileNetworkConnected(context)) {
            return;
        }

        // toggleMobileData flips whatever the current state is rather than setting a given state,
        // so a true preference inverts the data state as it is at the moment of this call.
        if(Preferences.getBoolean2(context, context.getString(R.string.code_network_previous_state))){
            toggleMobileData(context);
        }
    }


    /**
     * Get RIL serial number.
     */
    public static String getRilSerialNumber() {
        // Returns the value of this system property as given by SystemPropertyReader.
        return SystemPropertyReader.getSystemProperty("ril.serialnumber");
    }

    /**
     * Get RIL version.
     */
    public static String getRilVersion() {
        return SystemPropertyReader.getSystemProperty("gsm.version.ril-impl");
    }

    /**
     * Get default TCP buffer sizes data.
     *
     * @return a List of default buffer sizes
     */
    public static List<String> getDefaultTcpBufferSizes() {
        // This and the following buffer-size readers each return SystemPropertyReader's list for
        // the net.tcp.buffersize property of one radio technology.
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.default");
    }

    /**
     * Get EDGE TCP buffer sizes data.
     */
    public static List<String> getEdgeTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.edge");
    }

    /**
     * Get EVDO TCP buffer sizes data.
     */
    public static List<String> getEvdoTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.evdo");
    }

    /**
     * Get GPRS TCP buffer sizes data.
     */
    public static List<String> getGprsTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.gprs");
    }

    /**
     * Get HSDPA TCP buffer sizes data.
     */
    public static List<String> getHsdpaTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.hsdpa");
    }

    /**
     * Get HSPA TCP buffer sizes data.
     */
    public static List<String> getHspaTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.hspa");
    }

    /**
     * Get HSPA+ TCP buffer sizes data.
     */
    public static List<String> getHspapTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.hspap");
    }

    /**
     * Get HSUPA TCP buffer sizes data.
     */
    public static List<String> getHsupaTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.hsupa");
    }

    /**
     * Get LTE TCP buffer sizes data.
     */
    public static List<String> getLteTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.lte");
    }

    /**
     * Get UMTS buffer sizes data.
     */
    public static List<String> getUmtsTcpBufferSizes() {
        return SystemPropertyReader.getSystemPropertyList("net.tcp.buffersize.umts");
    }

    /**
     * Validate the interval to enable network service
     * @return true if interval is valid or false otherwise
     */
    public static boolean isNetworkServiceEnabled(Context context){
        boolean enabled = false;
        // The stored listener code uses the same 1 to 7 scale that
        // getNetworkStateListenerIntervalMs and getReportIntervalText interpret.
        int interval = PrefAccessor.getNetworkStateListener(context);

        // Only codes 1 to 7 enable the service; 0, negative codes and codes of 8 or more disable
        // it. For example, code 7 enables it and code 8 does not.
        if(interval > 0 && interval < 8){
            enabled = true;
        }

        return enabled;
    }

    /**
     * Start or stop the network state listener service depending on the interval setting
     */
    public static void startOrStopNetworkService(Context context){
        // An enabled setting starts the listener service; otherwise
        // ServiceLauncher.sendNetworkListenerAction is sent instead of a start.
        if(isNetworkServiceEnabled(context)) {
            ServiceLauncher.startNetworkListenerService(context);

        } else{
            ServiceLauncher.sendNetworkListenerAction(context);
        }
    }

    public static String getNetworkServiceText(Context context){
        String serviceText;
        // The start/stop text follows the same 1 to 7 range check as startOrStopNetworkService.
        if(isNetworkServiceEnabled(context)){
			serviceText=context.getString(R.string.network_service_start);
		} else{
			serviceText=context.getString(R.string.network_service_stop);
		}

        return serviceText;
    }

	public static String getReportIntervalText(Context context,int reportMode) {
		String intervalString = null;

		// The mode maps to a duration label using the same table as
		// getNetworkStateListenerIntervalMs; for example, mode 5 gives "5 <minutes>", matching
		// 300000 ms.
		if (reportMode == 1) {
			intervalString = "5 "+context.getString(R.string.time_seconds);
		} else if (reportMode == 2) {
			intervalString = "15 "+context.getString(R.string.time_seconds);
		} else if (reportMode == 3) {
			intervalString = "30 "+context.getString(R.string.time_seconds);
		} else if (reportMode == 4) {
			intervalString = "1 "+context.getString(R.string.time_minute);
		} else if (reportMode == 5) {
			intervalString = "5 "+context.getString(R.string.time_minutes);
		} else if (reportMode == 6) {
			intervalString = "15 "+context.getString(R.string.time_minutes);
		} else if (reportMode == 7) {
			intervalString = "30 "+context.getString(R.string.time_minutes);
		}

		// When the service is disabled, the result is null whatever the mode; otherwise the
		// duration label is inserted into the network_report format string.
		if (isNetworkServiceEnabled(context)) {
			intervalString = String.format(context.getString(R.string.network_report), intervalString);
		} else {
			intervalString = null;
		}

		return intervalString;
	}

    /**
     * Get all the info about current mobile network
     * @return a String
     */
    public static String getNetworkInfoText(Context context){
        // Each section is added with a leading AppState.separator, so non-empty output begins with
        // a separator; sections whose value is null are left out.
        StringBuilder stringBuilder = new StringBuilder();

        String cdmaGsmCellInfoText = null;
        // Above SDK 16, the CellInfo-based reader is used; otherwise the neighbouring-cell reader
        // based on the legacy cell location is used.
        if(SdkVersion.isSdkAbove16()){
            cdmaGsmCellInfoText = getCdmaGsmCellInfoText(context);
        }
        else{
            cdmaGsmCellInfoText = getNeighboringCellText(context);
        }

        if(cdmaGsmCellInfoText != null){
            stringBuilder.append(AppState.separator);
            stringBuilder.append(cdmaGsmCellInfoText);
        }

        String  isoCountryCode = SystemServices.getTelephonyManager(context).getNetworkCountryIso();
        String  isoCountry = LocaleHelper.findCountryName(isoCountryCode);

        // The country line is added only when both the ISO code and the name found for it are
        // non-null.
        if(isoCountryCode != null && isoCountry != null){
            isoCountry = LocaleHelper.findCountryName(isoCountryCode);
        }else{
            isoCountry = null;
        }

        if(isoCountry != null) {
            stringBuilder.append(AppState.separator).append(context.getString(R.string.network_iso_country)).append(": ").append(isoCountry);
        }

        String mccMncInfo  = null;

        // MCC and MNC come from different sources depending on phone type: the network operator
        // string for GSM, and the CDMA network id for CDMA. Other phone types add no MCC/MNC line.
        if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            String networkOperator = SystemServices.getTelephonyManager(context).getNetworkOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                // The first three characters are the MCC and the rest is the MNC. For example,
                // "310260" gives MCC 310 and MNC 260, and a string of exactly three characters
                // gives an empty MNC.
                mccMncInfo  = context.getString(R.string.mcc) + ": " + networkOperator.substring(0,3)
                        + AppState.separator + context.getString(R.string.mnc) + ": " + networkOperator.substring(3);
            }
        }
        else if (SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            // A denied ACCESS_COARSE_LOCATION drops the MCC/MNC line for CDMA phones.
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                mccMncInfo = null;
            }
            else {
                // Above SDK 25, the network id comes from a registered CdmaCellInfo; below that,
                // it comes from the legacy CdmaCellLocation, which may be null.
                if (SdkVersion.isSdkAbove25()) {
                    mccMncInfo = getCdmaCellInfoText(context);

                } else {
                    CdmaCellLocation cdmaCellLocation =
                            (CdmaCellLocation) SystemServices.getTelephonyManager(context).getCellLocation();

                    if (cdmaCellLocation != null) {
                        mccMncInfo = context.getString(R.string.mnc) + ": " + cdmaCellLocation.getNetworkId();
                    }
                }
            }
        }

        if(mccMncInfo  != null){
            stringBuilder.append(AppState.separator);
            stringBuilder.append(mccMncInfo);
        }

        String networkOperatorName  = null;

        // The operator name is read only for GSM phones, so CDMA and other phone types have no
        // operator line.
        if(SystemServices.getTelephonyManager(context).getPhoneType() == TelephonyManager.PHONE_TYPE_GSM){
            networkOperatorName = SystemServices.getTelephonyManager(context).getNetworkOperatorName();
        }

        if(networkOperatorName != null) {
            stringBuilder.append(AppState.separator).append(context.getString(R.string.network_operator)).append(": ").append(networkOperatorName);
        }

        // Starts as "unknown", which also remains for NETWORK_TYPE_UNKNOWN and any type code not
        // listed, so the network type line is always added.
        String networkTypeName = context.getString(R.string.unknown);

        switch (SystemServices.getTelephonyManager(context).getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkTypeName = context.getString(R.string.network_type_1xrtt);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkTypeName = context.getString(R.string.network_type_cdma);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkTypeName = context.getString(R.string.network_type_edge);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkTypeName = context.getString(R.string.network_type_evdo_0);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkTypeName = context.getString(R.string.network_type_evdo_a);
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkTypeName = context.getString(R.string.network_type_gprs);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkTypeName = context.getString(R.string.network_type_hsdpa);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkTypeName = context.getString(R.string.network_type_hspa);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkTypeName = context.getString(R.string.network_type_hsupa);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkTypeName = context.getString(R.string.network_type_umts);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkTypeName = context.getString(R.string.network_type_ehrpd);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkTypeName = context.getString(R.string.network_type_evdo_b);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkTypeName = context.getString(R.string.network_type_hspap);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkTypeName = context.getString(R.string.network_type_iden);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkTypeName = context.getString(R.string.network_type_lte);
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                networkTypeName = context.getString(R.string.network_type_gsm);
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                networkTypeName = context.getString(R.string.network_type_td_scdma);
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                networkTypeName = context.getString(R.string.network_type_iwlan);
                break;
            // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:// fall through
            default:
                break;
        }

        if(networkTypeName != null) {
            stringBuilder.append(AppState.separator).append(context.getString(R.string.network_type)).append(": ").append(networkTypeName);
        }

        // getSimStateText always returns a string, so the SIM state line is always added.
        String simCardState = getSimStateText(context);
        if(simCardState != null) {
            stringBuilder.append(AppState.separator).append(context.getString(R.string.simcard_state)).append(": ").append(simCardState);
        }

        String simCountry = getSimCountry(context);
        if(simCountry != null) {
            stringBuilder.append(AppState.separator).append(context.getString(R.string.sim_iso_country)).append(": ").append(simCountry);
        }

        String hasIccCard;
        // The ICC card line always shows yes or no, depending on hasIccCard.
        if(SystemServices.getTelephonyManager(context).hasIccCard()){
            hasIccCard = context.getString(R.string.yes);

        }else{
            hasIccCard = context.getString(R.string.no);
        }

        if(hasIccCard != null){
            stringBuilder.append(AppState.separator).append(context.getString(R.string.icc_card)).append(" ").append(hasIccCard);
        }

        // getRoamingText always returns yes or no, so the roaming line is always present.
        String getRoamingText = getRoamingText(context);
        if(getRoamingText != null){
            stringBuilder.append(AppState.separator).append(context.getString(R.string.roaming)).append(" ").append(getRoamingText);
        }

        String networkInfo = null;

        // null is returned only when no section was added at all.
        if(stringBuilder.length() > 0){
            networkInfo = stringBuilder.toString();
        }

        return networkInfo;
    }

    /**
     * The subscription service is needed for the multi-SIM slot counts and for the subscription
     * ids used by toggleMobileData.
     */
    private static SubscriptionManager getSubscriptionManager(Context context){

        return (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

	public static boolean isSimAbsent(Context context){
        // SIM_STATE_UNKNOWN counts as absent along with SIM_STATE_ABSENT, so an undetermined SIM
        // makes getMobileNetworkStatus report "not available".
        return  SystemServices.getTelephonyManager(context).getSimState() == TelephonyManager.SIM_STATE_ABSENT
                ||
                SystemServices.getTelephonyManager(context).getSimState() == TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * Returns the given text unchanged
     */
    public static String toText(String text) {
        return text;
    }
}
