package tree;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import au.com.lorsaro.droidset.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Stateless helpers that turn battery broadcast extras into display text. Every string comes from
 * the caller's Context resources.
 */
public final class BatteryInfo {

    /** String for logging class. */
    private static final String tag = ClassNames.getSimpleClassName(BatteryInfo.class);

    /**
     * Check the battery's state.
     * 
     * @param context
     *            of the caller.
     * @param present
     *            boolean of the battery's presence.
     * @return The battery's presence.
     */
    public static String describePresence(final Context context, final boolean present) {
        String statusString = null;

        if (present) {
            statusString = context.getString(R.string.battery_status_present);

        } else {
            statusString = context.getString(R.string.battery_status_not_present);
        }
        return statusString;
    }

    /**
     * Get's the battery's health.
     * 
     * @param context
     *            of the caller.
     * @param health
     *            int of the battery's health.
     * @return The battery's health.
     */
    public static String getHealthText(final Context context, final int health) {
        String healthString = context.getString(R.string.battery_health_unknown);

        switch (health) {
        case BatteryManager.BATTERY_HEALTH_COLD:
            healthString = context.getString(R.string.battery_health_cold);
            break;
        case BatteryManager.BATTERY_HEALTH_DEAD:
            healthString = context.getString(R.string.battery_health_dead);
            break;
        case BatteryManager.BATTERY_HEALTH_GOOD:
            healthString = context.getString(R.string.battery_health_good);
            break;
        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            healthString = context.getString(R.string.battery_health_overheat);
            break;
        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            healthString = context.getString(R.string.battery_health_over_voltage);
            break;
        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            healthString = context.getString(R.string.battery_health_failure);
            break;
        default:
            break;
        }

        return healthString;
    }

    /**
     * Get's the battery's level.
     * 
     * @param context
     *            of the caller.
     * @param level
     *            int of the battery's level.
     * @param scale
     *            int of the battery's scale.
     * @return The battery's level.
     */
    public static String getLevelText(final Context context, final int level, final int scale) {

        // Integer division truncates, so level 37 on scale 50 gives 3700 / 50 = 74. Scale must be
        // non-zero, because zero throws ArithmeticException.
        int percentOfBatteryLevel = level * 100 / scale;

        String healthString = context.getString(R.string.battery_health_unknown);

        // The bands are 5 and below, 6 to 19, 20 to 49, 50 to 79, and 80 and above. Every int
        // falls in one band, negatives included, so the initial unknown text is always replaced.
        if (percentOfBatteryLevel <= 5) {
            healthString = context.getString(R.string.critically_low);

        } else if (percentOfBatteryLevel > 5 && percentOfBatteryLevel < 20) {
            healthString = context.getString(R.string.low);

        } else if (percentOfBatteryLevel >= 20 && percentOfBatteryLevel < 50) {
            healthString = context.getString(R.string.average);

        } else if (percentOfBatteryLevel >= 50 && percentOfBatteryLevel < 80) {
            healthString = context.getString(R.string.good);

        } else if (percentOfBatteryLevel >= 80) {
            healthString = context.getString(R.string.excellent);
        }

        // The result is the level label, a space, the truncated percentage, the percent sign, then
        // the band text in parentheses.
        return context.getString(R.string.battery_level) + " " + String.valueOf(percentOfBatteryLevel)
                + context.getString(R.string.symbol_percent_sign) + " (" + healthString + ")";
    }

    /**
     * Check the battery's state.
     * 
     * @param context
     *            Of the caller.
     * @return The battery's current plugged state.
     */
    public static int getPluggedState(final Context context) {
        // With a null receiver nothing is registered. The call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, so there is nothing to unregister.
        Intent localIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (localIntent != null) {
            // -1 is returned both when the extra is absent and when no sticky intent exists.
            return localIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }
        return -1;
    }

    /**
     * Check the battery's state.
     * 
     * @param context
     *            of the caller.
     * @param plugged
     *            integer of the battery's plugged source.
     * @return The battery's charging source text.
     */
    public static String getChargingSourceText(final Context context, final int plugged) {
        String source = null;

        // AC is checked first through isAcPlugged. Any value other than AC, 2 or 4, including 0,
        // leaves the result null.
        if (isAcPlugged(plugged)) {
            source = context.getString(R.string.battery_status_charging_ac);

        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            source = context.getString(R.string.battery_status_charging_usb);

        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            source = context.getString(R.string.battery_status_charging_wireless);
        }
        return source;
    }

    /**
     * Check the battery's state.
     * 
     * @param context
     *            of the caller.
     * @param status
     *            integer of the battery's status.
     * @param plugged
     *            integer of the battery's plugged source.
     * @return The battery's status text.
     */
    public static String getStatusText(final Context context, final int status, final int plugged) {
        String statusString = context.getString(R.string.battery_status_unknown);

        switch (status) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
            // This can be null when the plugged value matches no source. buildSummary then drops
            // the status segment.
            statusString = getChargingSourceText(context, plugged);
            break;

        case BatteryManager.BATTERY_STATUS_DISCHARGING:
            statusString = context.getString(R.string.battery_status_discharging);
            break;

        case BatteryManager.BATTERY_STATUS_FULL:
            statusString = context.getString(R.string.battery_status_full);
            break;

        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            statusString = context.getString(R.string.battery_status_not_charging);
            break;

        default:
            break;
        }

        return statusString;
    }

    /**
     * Get's the battery's technology text.
     * 
     * @param context
     *            of the caller.
     * @param technology
     *            string of the battery's technology.
     * @return The battery's technology.
     */
    public static String getTechnologyText(final Context context, final String technology) {
        String technologyText = context.getString(R.string.unknown);

        if (technology != null) {
            // Matching ignores case, and both nickel spellings map to the same text. Null or any
            // other value keeps the unknown text.
            if (technology.equalsIgnoreCase("li-ion")) {
                technologyText = context.getString(R.string.battery_type_li_ion);

            } else if (technology.equalsIgnoreCase("ni-mh") || technology.equalsIgnoreCase("nimh")) {
                technologyText = context.getString(R.string.battery_type_ni_mh);
            }
        }
        return context.getString(R.string.battery_technology) + " " + technologyText;
    }

    /**
     * Get's the battery's temperature text.
     * 
     * @param context
     *            of the caller.
     * @param temperature
     *            int of the battery's temperature.
     * @return The battery's temperature.
     */
    public static String getTemperatureText(final Context context, final int temperature) {
        String temperatureText = null;

        // -1 means no reading. The value is tenths of a degree and is truncated before conversion:
        // 287 becomes 28, and Fahrenheit is computed from 28.0, not 28.7.
        if (temperature != -1) {
            temperatureText = context.getString(R.string.battery_temperature);
            int tempInDegreesC = temperature / 10;

            temperatureText = temperatureText + " " + String.valueOf(tempInDegreesC)
                    + context.getString(R.string.unit_degree_c) + " "
                    + String.valueOf(FormatUtils.celsiusToFahrenheit((float) tempInDegreesC))
                    + context.getString(R.string.unit_degree_f);

        } else {
            temperatureText = context.getString(R.string.battery_temperature) + " "
                    + context.getString(R.string.unknown);
        }
        return temperatureText;
    }

    /**
     * Get's the battery's voltage level.
     * 
     * @param context
     *            of the caller.
     * @param voltage
     *            int of the battery's voltage.
     * @return The battery's voltage.
     */
    public static String getVoltageText(final Context context, final int voltage) {

        String voltageText = null;

        if (voltage != -1) {
            // Millivolts become volts before formatting, so 4123 gives 4.123. -1 means no reading.
            Double voltsLevel = (double) voltage / 1000;
            voltageText = context.getString(R.string.battery_voltage) + " " + FormatUtils.formatNumber(voltsLevel)
                    + context.getString(R.string.unit_volts);

        } else {
            voltageText = context.getString(R.string.battery_voltage) + " " + context.getString(R.string.unknown);
        }
        return voltageText;
    }

    /**
     * Get's the battery's low state level.
     * 
     * @param context
     *            of the caller.
     * @param low
     *            int of the battery's low state.
     * @return The battery's low state.
     */
    public static String getLowStateText(final Context context, final int low) {
        String lowStateText;

        // Any non-zero value counts as the low state.
        if (low != 0) {
            lowStateText = context.getString(R.string.battery_low_state);

        } else {
            lowStateText = context.getString(R.string.battery_normal_state);
        }
        return lowStateText;
    }

    /**
     * Gets the battery's update interval.
     * 
     * @param context
     *            of the caller.
     * @return The battery's update interval in millis.
     */
    public static long getUpdateIntervalMillis(final Context context) {

        // Codes 1 to 8 map to 15 s through 2 h, so code 4 is 300000 ms, which is 5 minutes. Any
        // other code returns -1.
        long updateTime = -1;

        int code = PrefAccessor.getBattery(context);

        if (code == 1) {
            updateTime = 15000;

        } else if (code == 2) {
            updateTime = 30000;

        } else if (code == 3) {
            updateTime = 60000;

        } else if (code == 4) {
            updateTime = 300000;

        } else if (code == 5) {
            updateTime = 900000;

        } else if (code == 6) {
            updateTime = 1800000;

        } else if (code == 7) {
            updateTime = 3600000;

        } else if (code == 8) {
            updateTime = 7200000;
        }
        return updateTime;
    }

    /**
     * Get's the battery's report interval.
     * 
     * @param context
     *            of the caller.
     * @param stored
     *            code for period the battery will be reported at.
     * @return The battery's report interval text.
     */
    public static String getReportIntervalText(final Context context, final int stored) {

        String time = null;

        if (stored == 1) {
            time = "15 " + context.getString(R.string.time_seconds);

        } else if (stored == 2) {
            time = "30 " + context.getString(R.string.time_seconds);

        } else if (stored == 3) {
            time = "1 " + context.getString(R.string.time_minute);

        } else if (stored == 4) {
            time = "5 " + context.getString(R.string.time_minutes);

        } else if (stored == 5) {
            time = "15 " + context.getString(R.string.time_minutes);

        } else if (stored == 6) {
            time = "30 " + context.getString(R.string.time_minutes);

        } else if (stored == 7) {
            time = "1 " + context.getString(R.string.time_hour);

        } else if (stored == 8) {
            time = "2 " + context.getString(R.string.time_hours);
        }

        String timeline = null;

        // This uses the same 1 to 8 range as the table above, so time is never null when it is
        // formatted. Out-of-range codes return null.
        if (stored > 0 && stored < 9) {
            timeline = String.format(context.getString(R.string.battery_report), time);
        }

        return timeline;
    }

    /**
     * Get's the battery's status text.
     * 
     * @param context
     *            of the caller.
     * @param active
     *            boolean for battery's service running.
     * @return The battery's service's running status text.
     */
    public static String getServiceText(final Context context, final boolean active) {

        String batteryServiceText;

        if (active) {
            batteryServiceText = context.getString(R.string.battery_service_start);

        } else {
            batteryServiceText = context.getString(R.string.battery_service_stop);
        }
        return batteryServiceText;
    }

    /**
     * Get's the battery's capacity.
     * 
     * @param context
     *            of the caller.
     * @return The battery's capacity.
     */
    public static String getCapacityText(final Context context) {
        String batteryCapacity = null;

        try {
            // PowerProfile is reached by reflection. Each listed reflection failure is logged and
            // leaves the result null, which buildSummary omits.
            Class<?> clazz = Class.forName("com.android.internal.os.PowerProfile");

            Constructor<?> ctor = clazz.getConstructor(Context.class);

            Object powerProfile = ctor.newInstance(context);

            // The boxed Double is unboxed, then rounded to whole mAh, so 2999.6 gives 3000.
            double batteryCapaValue = (Double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", new Class[] { String.class })
                    .invoke(powerProfile, new Object[] { "battery.capacity" });

            batteryCapacity = context.getString(R.string.battery_capacity) + " "
                    + Math.round(batteryCapaValue) + context.getString(R.string.unit_mah);

        } catch (InstantiationException intstexp) {
            LogUtil.log("InstantiationException: " + intstexp.fillInStackTrace());

        } catch (IllegalAccessException illacexp) {
            LogUtil.log("IllegalAccessException: " + illacexp.fillInStackTrace());

        } catch (IllegalArgumentException illaexp) {
            LogUtil.log("IllegalArgumentException: " + illaexp.fillInStackTrace());

        } catch (InvocationTargetException ivkexp) {
            LogUtil.log("InvocationTargetException: " + ivkexp.fillInStackTrace());

        } catch (NoSuchMethodException nsmexp) {
            LogUtil.log("NoSuchMethodException: " + nsmexp.fillInStackTrace());

        } catch (ClassNotFoundException clnfexp) {
            LogUtil.log("ClassNotFoundException: " + clnfexp.fillInStackTrace());
        }
        return batteryCapacity;
    }

    /**
     * Check if the background battery reporting is enabled.
     * 
     * @param context
     *            Of the caller.
     * @return boolean If reporting is enabled.
     */
    public static boolean isReportingEnabled(final Context context) {

        int stored = PrefAccessor.getBattery(context);
        boolean enabled = false;

        // Reporting counts as enabled for exactly the codes that getUpdateIntervalMillis maps to
        // an interval.
        if (stored > 0 && stored < 9) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Builds a summary of the battery's state.
     * 
     * @param context
     *            of the caller.
     * @return A string that details battery state.
     */
    public static String buildSummary(final Context context, final boolean present, final int health,
            final int status, final int plugged, final int level, final int scale, final String technology,
            final int temperature, final int voltage) {

        // Segments are appended in a fixed order, with AppState.SEPARATOR before every segment
        // after presence. Null segments are skipped, and the unknown text is used only if nothing
        // was appended.
        StringBuilder builder = new StringBuilder();

        String presence = BatteryInfo.describePresence(context, present);

        if (presence != null) {
            builder.append(presence);
        }

        String healthText = BatteryInfo.getHealthText(context, health);

        if (healthText != null) {
            builder.append(AppState.SEPARATOR + healthText);
        }

        String statusText = BatteryInfo.getStatusText(context, status, plugged);

        if (statusText != null) {
            builder.append(AppState.SEPARATOR + statusText);
        }

        String levelText = BatteryInfo.getLevelText(context, level, scale);

        if (levelText != null) {
            builder.append(AppState.SEPARATOR + levelText);
        }

        String techText = BatteryInfo.getTechnologyText(context, technology);

        if (techText != null) {
            builder.append(AppState.SEPARATOR + techText);
        }

        String tempText = BatteryInfo.getTemperatureText(context, temperature);

        if (tempText != null) {
            builder.append(AppState.SEPARATOR + tempText);
        }

        String voltText = BatteryInfo.getVoltageText(context, voltage);

        if (voltText != null) {
            builder.append(AppState.SEPARATOR + voltText);
        }

        String capacityText = BatteryInfo.getCapacityText(context);

        if (capacityText != null) {
            builder.append(AppState.SEPARATOR + capacityText);
        }

        String summaryString = null;

        if (builder.length() > 0) {
            summaryString = builder.toString();

        } else {
            summaryString = context.getString(R.string.battery_status_unknown);
        }

        return summaryString;
    }

    /**
     * Only the AC constant matches. USB and wireless return false.
     */
    public static boolean isAcPlugged(int plugged) {
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC);
    }
}
