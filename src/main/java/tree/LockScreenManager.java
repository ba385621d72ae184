package tree;

import android.annotation.SuppressLint;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import au.com.lorsaro.droidset.R;
import au.com.lorsaro.droidset.receiver.DeviceAdministrationReceiver;
import au.com.lorsaro.droidset.util.ApplicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Provides functions for screen locking.
 *
 */

public class LockScreenManager
{
    // Current class name
    private static final String logTag = ClassNames.getSimpleClassName(LockScreenManager.class);

    // Directory for data
    private static final String dataDirectory = Environment.getDataDirectory().getAbsolutePath();


    /**
     * Gets the receiver component.
     *
     * @param context the context
     * @return device admin receiver's component
     */
    private static ComponentName getAdminComponent(final Context context)
    {
        // This returns null when isSdkAbove7 is false, and every caller checks for null before
        // use.
        ComponentName adminComponent = null;

        if (SdkVersion.isSdkAbove7())
        {
            adminComponent = new ComponentName(context, DeviceAdministrationReceiver.class);
        }

        return adminComponent;
    }


    /**
     * Gets the device policy manager.
     *
     * @param context the context
     * @return device policy manager
     */
    @SuppressLint("NewApi")
    private static DevicePolicyManager getDevicePolicyManager(final Context context)
    {
        DevicePolicyManager devicePolicyManager = null;

        if (SdkVersion.isSdkAbove7())
        {
            // This is null on SDKs where isSdkAbove7 is false, and callers test for null.
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        return devicePolicyManager;
    }


    /**
     * Checks if device admin is available.
     *
     * @param context the context
     * @return boolean value
     */
    @SuppressLint("InlinedApi")
    public static boolean isDeviceAdminActive(final Context context)
    {
        boolean isActive = false;

        if (SdkVersion.isSdkAbove7())
        {
            if (getDevicePolicyManager(context) != null && SdkVersion.isSdkAbove18() && FeatureCheck.hasDeviceAdmin(context))
            {
                isActive = true;
            }
            else if (getDevicePolicyManager(context) != null)
            {
                isActive = true;
            }
        }

        return isActive;
    }


    /**
     * Gets the string message for not available device admin.
     *
     * @param context the context
     * @return the message
     */
    public static String getDeviceAdminUnavailableText(final Context context)
    {
        String deviceAdminActiveText = null;

        // This returns null when device admin is active, so callers show a message only when it is
        // non-null.
        if (!isDeviceAdminActive(context))
        {
            deviceAdminActiveText = context.getString(R.string.device_admin_not_available);
        }

        return deviceAdminActiveText;
    }


    /**
     * Gets the Class Constructor for LockPatternUtils class.
     * Returns the first constructor without parameters, otherwise the last declared one.
     *
     * @return the constructor
     */
    private static Constructor<?> getLockPatternUtilsConstructor()
    {
        Constructor<?> constructor = null;

        if (SdkVersion.isSdkAbove8())
        {
            // Starting from an empty array means a missing class leaves the loop with nothing to
            // visit, and null is returned.
            Constructor<?>[] constructors = new Constructor[0];

            Class<?> lockPatternUtils = null;

            try
            {
                lockPatternUtils = Class.forName("com.android.internal.widget.LockPatternUtils");
            }
            catch (ClassNotFoundException e)
            {
                LogUtil.log("ClassNotFoundException: " + e.fillInStackTrace());
            }

            if (lockPatternUtils != null)
            {
                constructors = lockPatternUtils.getDeclaredConstructors();
            }

            if (constructors != null)
            {
                // Each pass keeps the current constructor, so the last one declared wins unless
                // the break stops at the first no-argument constructor.
                for (Constructor<?> c : constructors)
                {
                    constructor = c;

                    // for constructor with 0 parameters
                    if (c.getGenericParameterTypes().length == 0)
                    {
                        break;
                    }
                }

                if (constructor != null)
                {
                    // if the class is not accessible via standard
                    // class definitions, then allow access
                    constructor.setAccessible(true);
                }
            }
        }

        return constructor;
    }


    /**
     * Gets the keyguard password quality.
     *
     * @param context the context
     * @return the password quality
     */
    private static int getKeyguardPasswordQuality(final Context context)
    {
        // This stays 0 when no branch applies, a check fails, or any exception is caught below.
        int keyguardPasswordQuality = 0;

        try
        {
            // uses either a shell command or Java reflection depending
            // on the SDK Level and root access.
            if (SdkVersion.isSdkAbove8())
            {
                // Requires ROOT
                if (SdkVersion.isSdkAbove22() && RootChecker.isDeviceRooted(context))
                {
                    // The permission check needs a live activity; with none held, the rooted path
                    // leaves the result at 0.
                    ActivityKeeper activityKeeper = ActivityKeeper.getInstance();
                    PermissionHelper helper = new PermissionHelper();
                    String[] permissionArray =
                    {
                        "android.permission.READ_EXTERNAL_STORAGE"
                    };

                    // Check the permission
                    if (activityKeeper.activity != null)
                    {
                        // 254 is the request code passed to the permission check.
                        boolean isGranted = PermissionHelper.checkPermissions(activityKeeper.activity,
                                context, 254, permissionArray);

                        if (isGranted == true)
                        {
                            // copies the device policies configuration file as log file
                            LogFileManager.copyLogFileWithShell(context,
                                    "/data/system",
                                    "device_policies.xml"
                            );

                            // Only the first external log directory is used for the copied file.
                            File[] externalSdCardFiles = LogFileManager.getExternalLogDirs(context);

                            // checks if the log file exists
                            if (externalSdCardFiles != null && externalSdCardFiles[0].length() > 0L)
                            {
                                // retrieves data from the copied log file
                                File sdCardDirectory = new File(externalSdCardFiles[0].toString());
                                // This reads the copy made by copyLogFileWithShell above, so the
                                // copy must finish before this line runs.
                                FileInputStream inputStream =
                                        new FileInputStream(new File(sdCardDirectory + "/device_policies.xml"));

                                // get password quality
                                keyguardPasswordQuality = LogFileManager.getPasswordQuality(inputStream);

                                // delete the temporary log file for this program
                                LogFileManager.deleteFile(new File(sdCardDirectory + "/device_policies.xml"));
                            }
                        }
                    }
                }
                else
                {
                    // If the class or its constructor is missing, this is null. The newInstance
                    // call below then throws, the handler below catches it, and 0 is returned.
                    final Constructor<?> constructor = getLockPatternUtilsConstructor();

                    Object lockPatternUtils = null;

                    // Newer versions take only the context, earlier versions require an extra
                    // Boolean input parameter.
                    if (SdkVersion.isSdkAbove18())
                    {
                        // The constructor arguments depend on the SDK level: context only from
                        // isSdkAbove18 on, and context plus true before that.
                        lockPatternUtils = constructor.newInstance(context);
                    }
                    else
                    {
                        lockPatternUtils = constructor.newInstance(context, true);
                    }

                    // Gets the lock status
                    final Method method = lockPatternUtils.getClass().getDeclaredMethod("getKeyguardStoredPasswordQuality");

                    final Object keyguardPasswordQualityObject = method.invoke(lockPatternUtils);

                    // A non-numeric or null result leaves the quality at 0.
                    if (keyguardPasswordQualityObject != null && TextUtils.isDigitsOnly(keyguardPasswordQualityObject.toString()))
                    {
                        keyguardPasswordQuality = Integer.parseInt(keyguardPasswordQualityObject.toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }

        return keyguardPasswordQuality;
    }


    /**
     * Gets the lock status.
     *
     * @param context the context
     * @param isAuthenticated user authentication status
     * @param isLockStatusChanged lock state changed status
     * @return the device lock status in text
     */
    @SuppressLint("InlinedApi")
    public static String getLockStatusText(final Context context, final boolean isAuthenticated, final boolean isLockStatusChanged)
    {
        String lockStatusText = null;

        if (SdkVersion.isSdkAbove7())
        {
            // Without admin rights, only the request text is shown, whatever the authentication
            // state.
            if (!isDeviceAdminEnabled(context))
            {
                lockStatusText = context.getString(R.string.device_admin_request);
            }
            else
            {
                if (isAuthenticated)
                {
                    lockStatusText = isLockStatusChanged ? context.getString(R.string.screen_lock_status_changed)
                            : context.getString(R.string.screen_lock_status_unchanged);

                    // The status sentence is closed here, so the optional lock type text follows
                    // as its own sentence.
                    lockStatusText += ".";

                    // The lock type is added on SDK 22 or lower, or on newer SDKs only when the
                    // device is rooted.
                    if ((SdkVersion.isSdkAbove22() && RootChecker.isDeviceRooted(context))
                        || SdkVersion.isSdkAtMost22())
                    {
                        // Lock status with type
                        lockStatusText += " " + getLockTypeText(context) + ".";
                    }
                }
                else
                {
                    // With no failed attempts recorded, the result stays null.
                    if (AppState.failedPasswordAttempts > 0)
                    {
                        // Lock status with times attempted
                        lockStatusText = String.format(context.getString(R.string.screen_lock_fail),
                                String.valueOf(AppState.failedPasswordAttempts));
                    }
                }
            }
        }

        return lockStatusText;
    }


    /**
     * Gets the lock type.
     *
     * @param context the context
     * @return the lock type in text
     */
    private static String getLockTypeText(final Context context)
    {
        String lockType = context.getString(R.string.screen_lock_none);

        if (SdkVersion.isSdkAbove8())
        {
            if (SdkVersion.isSdkAtMost22() || RootChecker.isDeviceRooted(context))
            {
                int keyguardPasswordQuality = getKeyguardPasswordQuality(context);

                // Each code maps to the lock type text beside it. Unknown codes, and codes whose
                // SDK check fails, keep the "none" text.
                if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)
                {
                    lockType = context.getString(R.string.screen_lock_alpha);
                }
                else if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
                {
                    lockType = context.getString(R.string.screen_lock_alphanum);
                }
                else if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK)
                {
                    if (SdkVersion.isSdkAbove13())
                    {
                        lockType = context.getString(R.string.screen_lock_biometric);
                    }
                }
                else if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
                {
                    if (SdkVersion.isSdkAbove10())
                    {
                        lockType = context.getString(R.string.screen_lock_complex);
                    }
                }
                else if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
                {
                    lockType = context.getString(R.string.screen_lock_num);
                }
                else if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX)
                {
                    if (SdkVersion.isSdkAbove20())
                    {
                        lockType = context.getString(R.string.screen_lock_num_complex);
                    }
                }
                else
                {
                    try
                    {
                        // This code is reported as a pattern only when lock_pattern_autolock is 1.
                        // getInt without a default throws when the setting is missing, which
                        // leaves "none".
                        if (keyguardPasswordQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
                        {
                            // Checks the pattern lock system setting
                            if (Settings.Secure.getInt(context.getContentResolver(), "lock_pattern_autolock") == 1)
                            {
                                lockType = context.getString(R.string.screen_lock_pattern);
                            }
                        }
                    }
                    catch (Settings.SettingNotFoundException e)
                    {
                        LogUtil.log("SettingNotFoundException: " + e.fillInStackTrace());
                    }
                }
            }
        }

        return lockType;
    }


    /**
     * Gets the operation result of activating or deactivating device administration.
     *
     * @param context the context
     * @param enabled the result of the operation
     * @return text
     */
    public static String getDeviceAdminResultText(final Context context, final boolean enabled)
    {
        String deviceAdminResultText;

        // True maps to the success text and false to the failure text.
        if (enabled)
        {
            deviceAdminResultText = context.getString(R.string.device_admin_success);
        }
        else
        {
            deviceAdminResultText = context.getString(R.string.device_admin_fail);
        }

        return deviceAdminResultText;
    }


    /**
     * Gets the state of if the app is a device admin.
     *
     * @param context the context
     * @return boolean value
     */
    @SuppressLint("NewApi")
    public static boolean isDeviceAdminEnabled(final Context context)
    {
        boolean isAdmin = false;

        if (SdkVersion.isSdkAbove7() && getAdminComponent(context) != null)
        {
            final DevicePolicyManager dpManager = getDevicePolicyManager(context);
            if (dpManager != null)
            {
                // The admin component is rebuilt for this call; it compares equal by package and
                // class name.
                if (dpManager.isAdminActive(getAdminComponent(context)))
                {
                    isAdmin = true;
                }
            }
        }

        return isAdmin;
    }


    /**
     * Removes the app as a device admin.
     *
     * @param context the context
     */
    @SuppressLint("NewApi")
    public static void removeDeviceAdmin(final Context context)
    {
        if (SdkVersion.isSdkAbove7())
        {
            final ComponentName deviceAdmin = getAdminComponent(context);

            // Removal is skipped when the app is not an active admin.
            if (deviceAdmin != null && isDeviceAdminEnabled(context))
            {
                final DevicePolicyManager dpManager = getDevicePolicyManager(context);
                if (dpManager != null)
                {
                    dpManager.removeActiveAdmin(deviceAdmin);
                }
            }
        }
    }


    /**
     * Gets an intent object for adding this app as a device administrator,
     * so that it is able to lock screen.
     *
     * @param context the context
     * @return intent object
     */
    @SuppressLint("InlinedApi")
    public static Intent getAddDeviceAdminIntent(final Context context)
    {
        Intent addDeviceAdminIntent = null;

        if (SdkVersion.isSdkAbove7() && getAdminComponent(context) != null)
        {
            // The caller must start this intent for a result, and the user has to confirm before
            // isDeviceAdminEnabled returns true.
            addDeviceAdminIntent = new Intent(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

            addDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent(context));
            addDeviceAdminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.device_admin_activate));
            // The extra key "force-lock" carries the force-lock policy constant.
            addDeviceAdminIntent.putExtra("force-lock", DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
        }

        return addDeviceAdminIntent;
    }


    /**
     * Locks the device.
     *
     * @param context the context
     */
    @SuppressLint("NewApi")
    public static void lockScreen(final Context context)
    {
        if (SdkVersion.isSdkAbove7())
        {
            try
            {
                final ComponentName deviceAdmin = getAdminComponent(context);

                if (deviceAdmin != null)
                {
                    final DevicePolicyManager dpManager = getDevicePolicyManager(context);
                    if (dpManager != null && isDeviceAdminEnabled(context))
                    {
                        // On SDKs where isSdkAbove10 is true, lockNow runs only if the force-lock
                        // policy was granted; otherwise nothing happens.
                        if (SdkVersion.isSdkAbove10())
                        {
                            if (dpManager.hasGrantedPolicy(deviceAdmin, DeviceAdminInfo.USES_POLICY_FORCE_LOCK))
                            {
                                dpManager.lockNow();
                            }
                        }
                        else
                        {
                            dpManager.lockNow();
                        }
                    }
                }
            }
            catch (SecurityException e)
            {
                // A SecurityException from lockNow is logged and swallowed, so the caller gets no
                // signal that the screen was not locked.
                LogUtil.log("SecurityException: " + e.fillInStackTrace());
            }
        }
    }


    /**
     * Gets the number of explicitly-invalid attempts to authenticate the
     * device by entering an incorrect password since the last time the user was authenticated.
     *
     * @param context the context
     * @return If the setting is not allowed (not available for current SDK or if in Device Admin Preference),
     *         it will return 0. <br>If allowed, it will return the value which is already stored.
     */
    @SuppressLint("NewApi")
    public static int getFailedPasswordAttempts(final Context context)
    {
        if (SdkVersion.isSdkAbove7())
        {
            try
            {
                final ComponentName deviceAdmin = getAdminComponent(context);

                if (deviceAdmin != null)
                {
                    final DevicePolicyManager dpManager = getDevicePolicyManager(context);
                    if (dpManager != null && isDeviceAdminEnabled(context))
                    {
                        // The count is refreshed only when the watch-login policy is granted or
                        // the SDK predates that check. Otherwise the value previously stored in
                        // AppState is returned.
                        if (SdkVersion.isSdkAbove10() == false || dpManager.hasGrantedPolicy(deviceAdmin, DeviceAdminInfo.USES_POLICY_WATCH_LOGIN))
                        {
                            // Gets the data, then store into global variable
                            AppState.failedPasswordAttempts = dpManager.getCurrentFailedPasswordAttempts();
                        }

                        // Return the stored failure count in the global variable
                        return AppState.failedPasswordAttempts;
                    }
                }
            }
            catch (SecurityException e)
            {
                LogUtil.log("SecurityException: " + e.fillInStackTrace());
            }
        }

        // This returns 0 when device admin is not enabled, the SDK check fails, or a
        // SecurityException is caught.
        return 0;
    }


    /**
     * Restores lock settings.
     *
     * @param context the context
     */
    public static void restoreLockSettings(final Context context)
    {
        // Unlock actions 1 and 2 map to reboot action indexes 0 and 1.
        final int unlockAction = PrefAccessor.getUnlockAction(context);

        // It is only available if one of the first 2 options is selected
        if (unlockAction > 0 && unlockAction <= 2)
        {
            final List<String> entriesAndValues = RebootOptions.getRebootActionEntries(context,
                PrefAccessor.getUnlockAction(context) - 1);

            // The entry at position 1 of the list is run as a root shell command.
            if (entriesAndValues.size() > 0)
            {
                try
                {
                    // Executes
                    RootChecker.runSuCommand("-c", entriesAndValues.get(1));
                }
                catch (Exception e)
                {
                    LogUtil.log("Exception: " + e.fillInStackTrace());
                }
            }
        }
    }


    /**
     * Starts Android Settings for lock settings page with a shell command.
     *
     * @param context the context
     */
    public static void openLockSettingsCommand(final Context context) throws Exception
    {
        try
        {
            // Nothing happens unless isSdkAbove23 is true and the device is rooted; in that case
            // the method returns without throwing.
            if (SdkVersion.isSdkAbove23() && RootChecker.isDeviceRooted(context))
            {
                // Requires ROOT
                // runs the respective shell command.
                final String cmd = IntegrityChecker.decodeOctal(IntegrityChecker.decodeCsv("162,176,61,184,185,162,183,185,61,76,177"))
                    + " com.android.settings/com.android.settings.ChooseLockGeneric";

                // The command runs only after runSuAndCheck succeeds; otherwise an exception is
                // thrown, logged and passed on.
                if (RootChecker.runSuAndCheck(cmd))
                {
                    RootChecker.runSuCommand("-c", cmd);
                }
                else
                {
                    throw new Exception();
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.log("Exception: " + e.fillInStackTrace());
            // The exception is rethrown after logging, so the caller sees the failure.
            throw e;
        }
    }


    /**
     * Gets an intent for the Android Settings lock settings page.
     * It is similar to openLockSettingsCommand() method, the only difference is
     * it uses intent to start the page instead of shell command.
     *
     * @param context the context
     * @return the intent
     */
    @SuppressLint("InlinedApi")
    public static Intent getLockSettingsIntent(final Context context)
    {
        // This returns null when the Settings activity cannot be resolved.
        Intent intent = null;

        // Checks if Android Settings App is available.
        if (ApplicationUtil.isActivityResolvable(context, "com.android.settings",
                "com.android.settings.ChooseLockGeneric"))
        {
            // Android Settings App is available.

            intent = new Intent();

            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // SDK 7 gets the pattern page and later SDKs get the generic lock page.
            if (SdkVersion.isSdkEquals7())
            {
                // Starts the Choose Lock Pattern page
                intent.setComponent(new ComponentName(
                        "com.android.settings", "com.android.settings.ChooseLockPattern"));
            }
            else if (SdkVersion.isSdkAbove7())
            {
                // Starts the Choose Lock Generic App settings page
                intent.setComponent(new ComponentName(
                        "com.android.settings", "com.android.settings.ChooseLockGeneric"));
            }
        }

        return intent;
    }
}
