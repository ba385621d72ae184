package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.TextUtils;

import au.com.lorsaro.droidset.R;

/**
 * Provides access to display settings.
 *
 */

public final class DisplaySettings
{
    // Current class name
    private static final String logTag = ClassNames.getSimpleClassName(DisplaySettings.class);


    /**
     * Gets the OpenGL ES version.
     *
     * @return the OpenGL ES version
     */
    public static String getOpenGlesVersion()
    {
        // The property value is returned unchanged unless it is a non-empty string of digits only.
        // In that case it is replaced by a computed version text, and it can also come back null.
        String openGlesVersion = SystemPropertyReader.getSystemProperty("ro.opengles.version");

        // The length check is needed because TextUtils.isDigitsOnly returns true for an empty
        // string, which Integer.parseInt would reject. The digits-only check keeps signs and
        // decimal points away from the parse.
        if (openGlesVersion != null && openGlesVersion.length() > 0 && TextUtils.isDigitsOnly(openGlesVersion))
        {
            // Calculates the current OpenGL ES version
            int version = Integer.parseInt(openGlesVersion);
            openGlesVersion = (version >> 16) + "." + (version & 0xffff);
        }

        return openGlesVersion;
    }


    /**
     * Gets the scaled screen width.
     *
     * @param context the context
     * @param scale the scale value
     * @return the scaled screen width
     */
    public static double getScaledScreenWidth(final Context context, final double scale)
    {
        // widthPixels is the width in the current orientation, so the result changes when the
        // device rotates.
        final double screenWidth = (double) context.getResources().getDisplayMetrics().widthPixels;
        final double scaledScreenWidth = screenWidth * scale;

        return scaledScreenWidth;
    }


    /**
     * Method to determine if auto-rotation is enabled.
     *
     * @param context the context
     * @return boolean value
     */
    public static boolean isAutoRotateEnabled(final Context context)
    {
        // A missing setting reads as 0, so a device without the setting reports auto-rotation as
        // disabled.
        int rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        return rotation == 1;
    }


    /**
     * Toggles auto-rotation.
     *
     * @param context the context
     */
    @SuppressLint("NewApi")
    public static void toggleAutoRotate(final Context context)
    {
        // Writing system settings requires the WRITE_SETTINGS permission,
        // so opens Write Settings page if it is not granted.
        if (SdkVersion.isSdkAbove22())
        {
            // From SDK 23 on, the write happens only when write-settings access is held. Otherwise
            // the user is sent to the settings page and the value is left unchanged, so the toggle
            // only takes effect on a later call.
            if (Settings.System.canWrite(context))
            {
                // The value written is the inverse of the value read just before, so two calls in
                // a row restore the original state.
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, !isAutoRotateEnabled(context) ? 1 : 0);
            }
            else
            {
                // Opens Write Settings page
                SettingsLauncher.openWriteSettings(context);
            }
        }
        else
        {
            // Older SDKs have no runtime check here, so the write is attempted directly.
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, !isAutoRotateEnabled(context) ? 1 : 0);
        }
    }


    /**
     * Gets auto-rotate text.
     *
     * @param context the context
     * @param isInternalUse if the app uses it
     * @return text
     */
    public static String getAutoRotateText(final Context context, final boolean isInternalUse)
    {
        String autoRotateText;

        // The flag only chooses between the in-app strings and the external string variants; the
        // state itself is read the same way either way.
        if (isInternalUse)
        {
            autoRotateText = isAutoRotateEnabled(context) ? context.getString(R.string.rotation_state_on) : context.getString(R.string.rotation_state_off);
        }
        else
        {
            autoRotateText = isAutoRotateEnabled(context) ? context.getString(R.string.rotation_state_on_external) : context.getString(R.string.rotation_state_off_external);
        }

        return autoRotateText;
    }


    /**
     * Gets the display orientation.
     *
     * @param context the context
     * @return orientation
     */
    private static int getOrientation(final Context context)
    {
        return context.getResources().getConfiguration().orientation;
    }


    /**
     * Returns if the screen is in portrait mode.
     *
     * @param context the context
     * @return boolean value
     */
    public static boolean isPortrait(final Context context)
    {
        boolean isPortrait = false;

        // Only ORIENTATION_PORTRAIT counts, so square or undefined configurations report false.
        if (getOrientation(context) == Configuration.ORIENTATION_PORTRAIT)
        {
            isPortrait = true;
        }

        return isPortrait;
    }


    /**
     * Returns display orientation text format.
     *
     * @param context the context
     * @return orientation text
     */
    public static String getOrientationText(final Context context)
    {
        // The undefined text stays when the orientation is neither portrait nor landscape.
        String orientationText = context.getString(R.string.orientation_undefined);

        if (isPortrait(context))
        {
            orientationText = context.getString(R.string.orientation_state_portrait);
        }
        else if (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
        {
            orientationText = context.getString(R.string.orientation_state_landscape);
        }

        return orientationText;
    }


    /**
     * Gets the display logical density text.
     *
     * @param context the context
     * @return density logical text
     */
    public static String getDensityDipText(final Context context)
    {
        String densityDipText = null;
        float density = context.getResources().getDisplayMetrics().density;

        // A density of zero or less yields null rather than text, so callers must handle null.
        if (density > 0.0)
        {
            densityDipText = String.valueOf(density) + context.getString(R.string.unit_dip);
        }

        return densityDipText;
    }


    /**
     * Gets the display screen density in dpi.
     *
     * @param context the context
     * @return density text
     */
    public static String getDensityDpiText(final Context context)
    {
        String densityDpiText = null;
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // The int is widened for the comparison with 0.0, so any value of 0 or less yields null.
        if (densityDpi > 0.0)
        {
            densityDpiText = String.valueOf(densityDpi) + context.getString(R.string.unit_dpi);
        }

        return densityDpiText;
    }


    /**
     * Gets the display screen scaled density.
     *
     * @param context the context
     * @return scaled density text
     */
    public static String getScaledDensityText(final Context context)
    {
        String scaledDensityText = null;
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        if (scaledDensity > 0.0)
        {
            // Scaled density uses the same dip unit string as logical density.
            scaledDensityText = String.valueOf(scaledDensity) + context.getString(R.string.unit_dip);
        }

        return scaledDensityText;
    }


    /**
     * Gets the height of display screen.
     *
     * @param context the context
     * @return height text
     */
    public static String getHeightText(final Context context)
    {
        String heightText = null;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;

        // A non-positive height yields null, which also makes getResolutionText return null.
        if (heightPixels > 0)
        {
            heightText = String.valueOf(heightPixels) + context.getString(R.string.unit_px);
        }

        return heightText;
    }


    /**
     * Gets the width of display screen.
     *
     * @param context the context
     * @return width in pixels
     */
    public static int getWidthPixels(final Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }


    /**
     * Gets the width of display screen in text.
     *
     * @param context the context
     * @return width text
     */
    public static String getWidthText(final Context context)
    {
        String lengthText = null;
        int widthPixels = getWidthPixels(context);

        // A non-positive width yields null, which also makes getResolutionText return null.
        if (widthPixels > 0)
        {
            lengthText = String.valueOf(widthPixels) + context.getString(R.string.unit_px);
        }

        return lengthText;
    }


    /**
     * Gets the display resolution pixels.
     *
     * @param context the context
     * @return resolution text values
     */
    public static String getResolutionText(final Context context)
    {
        String resolutionText = null;

        String heightValue = getHeightText(context);
        String widthValue = getWidthText(context);

        // Height comes first and width second. For example, 1920 and 1080 give the height text,
        // then " x ", then the width text, each with its unit string. If either part is null, the
        // whole result is null.
        if (heightValue != null && widthValue != null)
        {
            resolutionText = heightValue + " x " + widthValue;
        }

        return resolutionText;
    }


    /**
     * Gets the display screen physical density.
     *
     * @param context the context
     * @return physical density in text
     */
    public static String getDpiText(final Context context)
    {
        String dpiResult = null;
        float xDpi = context.getResources().getDisplayMetrics().xdpi;
        float yDpi = context.getResources().getDisplayMetrics().ydpi;

        // Both axes must be positive, or the result is null.
        if (xDpi > 0.0 && yDpi > 0.0)
        {
            dpiResult = String.valueOf(xDpi) + " " + context.getString(R.string.x_dimension) + ", " + String.valueOf(yDpi) + " " + context.getString(R.string.y_dimension);
        }

        return dpiResult;
    }


    /**
     * Gets the display refresh rate.
     *
     * @param context the context
     * @return refresh rate in text
     */
    public static String getRefreshRateText(final Context context)
    {
        String refreshRateText = null;
        // The rate comes from the window manager's default display, not from the display a given
        // window is on.
        float refreshRate = SystemServices.getWindowManager(context).getDefaultDisplay().getRefreshRate();

        // A rate of zero or less yields null.
        if (refreshRate > 0.0)
        {
            refreshRateText = String.valueOf(refreshRate) + context.getString(R.string.unit_fps);
        }

        return refreshRateText;
    }


    /**
     * Gets the screen state for interactivity.
     *
     * @param context the context
     * @param isInteractive state of interactivity flag of the screen
     * @return screen interactive state text
     */
    public static String getScreenStateText(final Context context, final boolean isInteractive)
    {
        if (isInteractive)
        {
            return context.getString(R.string.screen_state_on);
        }
        else
        {
            return context.getString(R.string.screen_state_off);
        }
    }


    /**
     * Gets the display brightness level text.
     *
     * @param context the context
     * @return text
     */
    public static String getBrightnessLevelText(final Context context)
    {
        // In automatic mode, the text shows the mode instead of a percentage, because the stored
        // level is not what the screen shows then.
        if (isAutoBrightness(context))
        {
            // auto brightness
            return getAutoBrightnessText(context, true);
        }
        else
        {
            // manual brightness
            return String.format(context.getString(R.string.screen_brightness_level_current),
                    getBrightnessPercent(context) + context.getString(R.string.symbol_percent_sign));
        }
    }


    /**
     * Method to determine if auto brightness is enabled.
     *
     * @param context the context
     * @return boolean value
     */
    @SuppressLint("InlinedApi")
    public static boolean isAutoBrightness(final Context context)
    {
        // The default is manual, so a missing setting never reads as automatic.
        int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }


    /**
     * Gets auto brightness text.
     *
     * @param context the context
     * @param isInternalUse use either by activity
     * @return auto brightness text value
     */
    public static String getAutoBrightnessText(final Context context, final boolean isInternalUse)
    {
        String autoBrightnessText;

        if (isInternalUse)
        {
            autoBrightnessText = isAutoBrightness(context) ?
                    context.getString(R.string.screen_brightness_auto_mode) : context.getString(R.string.screen_brightness_manual_mode);
        }
        else
        {
            autoBrightnessText = isAutoBrightness(context) ?
                    context.getString(R.string.screen_brightness_auto_mode_external) : context.getString(R.string.screen_brightness_manual_mode_external);
        }

        return autoBrightnessText;
    }
    	
    	
    /**
     * Gets screen brightness value (i.e. 0 to 1)
     *
     * @param context the context
     * @return current brightness level (float value)
     */
    public static float getBrightness(final Context context)
    {
        // A missing setting reads as 0, which gives 0.0.
        int level = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);

        // The stored level runs from 0 to 255, so 128 gives about 0.502 and 255 gives 1.0.
        return (float) level / 255.0F;
    }


    /**
     * Gets screen brightness value percentage
     *
     * @param context the context
     * @return current brightness level in percentage
     */
    public static int getBrightnessPercent(final Context context)
    {
        int brightness = -1;
        float brightnessValue = getBrightness(context);

        // Only a negative stored level can reach this branch, and it is reported as 0 percent.
        if (brightnessValue < 0.0F)
        {
            return 0;
        }
        else
        {
            // Worked example: 128 / 255 * 100 = 50.196, which rounds to 50.
            brightness = Math.round(brightnessValue * 100.0F);
        }

        return brightness;
    }


    /**
     * Gets screen brightness percentage text.
     *
     * @param context the context
     * @param percentValue the percentage value
     * @param isInternalUse use either by activity
     * @return screen brightness percentage text
     */
    public static String getBrightnessText(final Context context, final int percentValue, final boolean isInternalUse)
    {
        String brightnessText;

        if (isInternalUse)
        {
            brightnessText = String.format(context.getString(R.string.screen_brightness_level), percentValue + context.getString(R.string.symbol_percent_sign));
        }
        else
        {
            brightnessText = String.format(context.getString(R.string.screen_brightness_level_external), percentValue + context.getString(R.string.symbol_percent_sign));
        }

        return brightnessText;
    }


    /**
     * Sets the screen auto brightness state.
     *
     * @param context the context
     * @param isAuto the mode state
     */
    @SuppressLint("NewApi")
    public static void setAutoBrightness(final Context context, final boolean isAuto)
    {
        // Writing system settings requires the WRITE_SETTINGS permission,
        // so opens Write Settings page if it is not granted.
        if (SdkVersion.isSdkAbove22())
        {
            if (Settings.System.canWrite(context))
            {
                // isAuto picks automatic or manual mode; any other mode value is never written.
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        isAuto == true ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                );
            }
            else
            {
                // Opens Write Settings page
                SettingsLauncher.openWriteSettings(context);
            }
        }
        else
        {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    isAuto == true ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            );
        }
    }
    	
    	
    /**
     * Sets screen brightness, and auto brightness is disabled.
     *
     * @param context the context
     * @param percent the percentage value to be set for the screen brightness
     */
    @SuppressLint("NewApi")
    public static void setBrightness(final Context context, final float percent)
    {
        int brightness = 0;

        // The cast truncates. For example, 50 percent gives 127.5, which becomes 127, and 127
        // reads back as 50 percent. No clamping is applied, so callers must pass 0 to 100.
        brightness = (int) (percent / 100.0F * 255.0F);

        // Disables auto brightness
        if (SdkVersion.isSdkAbove7())
        {
            // Manual mode is written before the level below, so the level written next applies as
            // a manual level.
            if (SdkVersion.isSdkAbove22())
            {
                if (Settings.System.canWrite(context))
                {
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                    );
                }
                else
                {
                    // Opens Write Settings page
                    SettingsLauncher.openWriteSettings(context);
                }
            }
            else
            {
                // Disables auto brightness
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                );
            }
        }

        // On newer SDKs, the level is written only when write access is held, just like the mode
        // above.
        if (SdkVersion.isSdkAbove22())
        {
            if (Settings.System.canWrite(context))
            {
                // Sets the brightness level
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
            else
            {
                // Opens Write Settings page
                SettingsLauncher.openWriteSettings(context);
            }
        }
        else
        {
            // Sets the brightness level
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        }

    }


    /**
     * Gets the screen time out in text.
     *
     * @param context the context
     * @param isInternalUse if the method is used internally
     * @return text
     */
    public static String getScreenTimeoutText(final Context context, final boolean isInternalUse)
    {
        // This reads 15000 when the setting is missing, and 15000 then shows as 15 seconds.
        int screenTimeout = getScreenTimeout(context);

        // Any value not listed below keeps the "unknown" text.
        String screenTimeoutText = context.getString(R.string.unknown);

        // if Timeout is set to -1 or 86400000, then display Timeout specific text
        if (screenTimeout == AppState.noScreenTimeout || screenTimeout == 86400000)
        {
            // Both -1 and 86400000 are treated as "never".
            screenTimeoutText = context.getString(R.string.screen_timeout_never_expire);
        }
        else if (screenTimeout == 15000)
        {
            screenTimeoutText = "15 " + context.getString(R.string.time_seconds);
        }
        else if (screenTimeout == 30000)
        {
            screenTimeoutText = "30 " + context.getString(R.string.time_seconds);
        }
        else if (screenTimeout == 60000)
        {
            screenTimeoutText = "1 " + context.getString(R.string.time_minute);
        }
        else if (screenTimeout == 120000)
        {
            screenTimeoutText = "2 " + context.getString(R.string.time_minutes);
        }
        else if (screenTimeout == 300000)
        {
            screenTimeoutText = "5 " + context.getString(R.string.time_minutes);
        }
        else if (screenTimeout == 600000)
        {
            screenTimeoutText = "10 " + context.getString(R.string.time_minutes);
        }
        else if (screenTimeout == 1800000)
        {
            screenTimeoutText = "30 " + context.getString(R.string.time_minutes);
        }
        else if (screenTimeout == 3600000)
        {
            screenTimeoutText = "1 " + context.getString(R.string.time_hour);
        }

        String timeoutStateText = null;

        // Display
        if (isInternalUse)
        {
            timeoutStateText = String.format(context.getString(R.string.screen_timeout_state), screenTimeoutText);
        }
        else
        {
            timeoutStateText = String.format(context.getString(R.string.screen_timeout_state_external), screenTimeoutText);
        }

        return timeoutStateText;
    }


    /**
     * Checks if the timeout value from the preferences is valid.
     *
     * @param timeoutValue the timeout value to check
     * @return boolean value
     */
    public static boolean isValidTimeout(final int timeoutValue)
    {
        // These are the values getScreenTimeoutText has text for, with AppState.noScreenTimeout in
        // the first slot.
        final int[] timeoutValueArray =
        {
            AppState.noScreenTimeout, 86400000, 15000, 30000, 60000, 120000, 300000, 600000, 1800000, 3600000
        };

        boolean found = false;

        // The bound of 10 must be kept equal to the array length whenever entries are added or
        // removed.
        for (int index = 0; index < 10; index++)
        {
            if (timeoutValue == timeoutValueArray[index])
            {
                found = true;
                break;
            }
        }

        // Result
        return found;
    }


    /**
     * Gets the screen timeout duration in text.
     *
     * @param context the context
     * @return text
     */
    public static String getTimeoutDurationText(final Context context)
    {
        int currentTimeout = getScreenTimeout(context);
        String timeoutDurationText;

        // Zero and negative values, including -1, show as unknown here, unlike
        // getScreenTimeoutText.
        if (currentTimeout <= 0)
        {
            timeoutDurationText = context.getString(R.string.unknown);
        }
        else if (currentTimeout > 0 && currentTimeout <= 60000)
        {
            // Values up to 60000 are shown in whole seconds. Integer division drops the rest, so
            // 15500 shows 15 and 60000 shows 60.
            timeoutDurationText = String.valueOf(currentTimeout / 1000) + " " + context.getString(R.string.time_seconds);
        }
        else
        {
            // Longer values are shown in whole minutes, truncated, so 90000 shows 1.
            timeoutDurationText = FormatUtils.formatAny(currentTimeout / 1000 / 60) + " " + context.getString(R.string.time_minutes);
        }

        return timeoutDurationText;
    }


    /**
     * Gets the current screen timeout in milliseconds.
     *
     * @param context the context
     * @return timeout value
     */
    public static int getScreenTimeout(final Context context)
    {
        // This fallback is used only when the setting does not exist.
        int defValue = 15000;

        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defValue);
    }


    /**
     * Sets the screen timeout in milliseconds.
     *
     * @param context the context
     * @param value milliseconds
     */
    @SuppressLint("NewApi")
    public static void setScreenTimeout(final Context context, final int value)
    {
        // The starting value 86400000 is kept by any branch below that does not assign. For
        // example, -1 on an SDK where isSdkAbove16 is true is stored as 86400000.
        int newValue = 86400000;

        // ensure Timeout is set in milliseconds
        if (value == -1)
        {
            // Only SDKs where isSdkAbove16 is false keep -1 as given.
            if (!SdkVersion.isSdkAbove16())
            {
                newValue = value;
            }
        }
        else if (value < -1)
        {
            // For values below -1, SDKs where isSdkAbove16 is false store -1, and the rest keep
            // 86400000.
            if (!SdkVersion.isSdkAbove16())
            {
                newValue = -1;
            }
            else if (!SdkVersion.isSdkAbove16())
            {
                newValue = value;
            }
        }
        else if (value > 3600000 && value != 86400000)
        {
            // Values above one hour, other than 86400000, are capped at one hour.
            newValue = 3600000;
        }
        else
        {
            newValue = value;
        }

        // The rollback copy is saved only together with a successful timeout write, so it always
        // matches the last value written by this method.
        if (SdkVersion.isSdkAbove22())
        {
            // Without write access, nothing is written and the settings page is opened instead.
            if (Settings.System.canWrite(context))
            {
                // Set new timeout
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, newValue);
                // Saves for rollback usage
                saveTimeoutRollback(context, newValue);
            }
            else
            {
                // Opens Write Settings page
                SettingsLauncher.openWriteSettings(context);
            }
        }
        else
        {
            // Set new timeout
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, newValue);
            // Saves for rollback usage
            saveTimeoutRollback(context, newValue);
        }
    }


    /**
     * Saves the screen timeout value in the system settings for rollback usage.
     *
     * @param context the context
     * @param timeoutValue the timeout value in milliseconds
     */
    private static void saveTimeoutRollback(final Context context, final int timeoutValue)
    {
        // A failure to store the rollback copy is logged and swallowed, so the timeout already
        // written stays in place.
        try
        {
            Settings.System.putInt(context.getContentResolver(),
                    "screen_off_timeout_rollback", timeoutValue);
        }
        catch (Exception e)
        {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        }
    }
}
