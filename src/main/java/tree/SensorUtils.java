/*
 * Looks up device sensors through SystemServices.getSensorManager and turns their properties into
 * display strings. Availability checks pair a sensor lookup with SDK and FeatureCheck tests. Range
 * and resolution share one unit picker keyed on sensor type. getSensorByType gates each type code
 * on the SDK level where it is fetched, and getSensorTypeName maps a sensor's type to a localized
 * name. The file also holds a single static wake lock shared by acquireWakeLock and
 * releaseWakeLock, plus quiet-mode checks based on two screen preferences.
 */
package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import au.com.lorsaro.droidset.R;

import java.util.List;

/**
 * Sensor utilities
 */
public final class SensorUtils {

	/** Class Simple Name */
	private static final String TAG = ClassNames
			.getSimpleClassName(SensorUtils.class);

	/** Wake lock volatile static object */
	private static volatile PowerManager.WakeLock wakeLock;

	/**
	 * Sensor.TYPE_ALL returns every sensor the manager reports, not only default ones.
	 */
	public static List<Sensor> getSensorList2(final Context context) {
		final SensorManager sensorManager = SystemServices
				.getSensorManager(context);

		return sensorManager.getSensorList(Sensor.TYPE_ALL);
	}

	/**
	 * Returns null when the device has no default accelerometer.
	 */
	public static Sensor getAccelerometer(final Context c) {

		final SensorManager sensorManager = SystemServices.getSensorManager(c);

		return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public static String getAccelerometerStatus(final Context c) {

		// Starts as "not available", so a device below SDK 7, or one failing both checks, reports
		// not available.
		String response = c.getString(R.string.sensor_accelerometer_not_available);

		// At exactly SDK 7 a non-null sensor is enough.
		if (SdkVersion.isSdkEquals7()) {
			if (getAccelerometer(c) != null) {
				response = c.getString(R.string.sensor_accelerometer_available);
			}
		}

		// Above SDK 7 the package manager feature must also be present. A sensor object without
		// the declared feature still reports not available.
		if (SdkVersion.isSdkAbove7()) {
            if ((getAccelerometer(c) != null) && FeatureCheck.hasAccelerometer(c)) {
            	response = c.getString(R.string.sensor_accelerometer_available);
            }
        }

		return response;
	}

	public static Sensor getLightSensor(final Context c) {

		final SensorManager sensorManager = SystemServices.getSensorManager(c);

		return sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	}

	/**
	 * Follows the same two-stage SDK rule as getAccelerometerStatus, using the light sensor and
	 * hasLightSensor.
	 */
	public static String getLightStatus(final Context c) {

		String response = c.getString(R.string.sensor_light_not_available);

		if (SdkVersion.isSdkEquals7()) {
			if (getLightSensor(c) != null) {
				response = c.getString(R.string.sensor_light_available);
			}
		}

		if (SdkVersion.isSdkAbove7()) {
            if ((getLightSensor(c) != null) && FeatureCheck.hasLightSensor(c)) {
            	response = c.getString(R.string.sensor_light_available);
            }
        }

		return response;
	}

	public static Sensor getProximitySensor(final Context c) {

		final SensorManager sensorManager = SystemServices.getSensorManager(c);

		return sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	/**
	 * Follows the same two-stage SDK rule, using the proximity sensor and hasProximitySensor.
	 */
	public static String getProximityStatus(final Context c) {

		String response = c.getString(R.string.sensor_proximity_not_available);

		if (SdkVersion.isSdkEquals7()) {
			if (getProximitySensor(c) != null) {
				response = c.getString(R.string.sensor_proximity_available);
			}
		}

		if (SdkVersion.isSdkAbove7()) {
            if ((getProximitySensor(c) != null) && FeatureCheck.hasProximitySensor(c)) {
            	response = c.getString(R.string.sensor_proximity_available);
            }
        }

		return response;
	}

	public static String getSensorRange(final Context c, final Sensor sensor) {
		// The maximum range is printed with String.valueOf on a float, so 100 shows as "100.0"
		// followed by the unit text.
		return (String.valueOf(sensor.getMaximumRange()) + getSensorUnit(c,
				sensor));
	}

	private static String getSensorUnit(final Context c, final Sensor sensor) {

		// Ambient and legacy temperature sensors get a Celsius unit plus a bracketed Fahrenheit
		// figure. The other branches return only a unit symbol.
		if ((sensor.getType() == Sensor.TYPE_TEMPERATURE)
				|| (sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)) {

			// The Fahrenheit part is computed from the maximum range, the same value shown
			// before it. For example, a range of 100 passes 100 to the converter.
			return (c.getString(R.string.unit_degree_c) + " ("
					+ String.valueOf(FormatUtils.celsiusToFahrenheit(sensor
							.getMaximumRange()))
					+ c.getString(R.string.unit_degree_f) + ")");

		} else if ((sensor.getType() == Sensor.TYPE_GYROSCOPE)
				|| (sensor.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED)) {

			return (c.getString(R.string.unit_rps));

		} else if (sensor.getType() == Sensor.TYPE_LIGHT) {

			return (c.getString(R.string.unit_lx));

		} else if ((sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				|| (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)) {

			return (c.getString(R.string.unit_mt));

		} else if (sensor.getType() == Sensor.TYPE_PRESSURE) {

			return (c.getString(R.string.unit_hpa));

		} else if (sensor.getType() == Sensor.TYPE_PROXIMITY) {

			return (c.getString(R.string.unit_cm));

		} else if (sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {

			return (c.getString(R.string.symbol_percent_sign));

		} else {

			// Any type not matched above falls back to m/s², including types without acceleration
			// units, such as the step counter or rotation vectors.
			return (c.getString(R.string.unit_mps2));
		}
	}

	public static String getSensorName(final Sensor sensor) {
		return (sensor.getName());
	}

	public static String getSensorPower(final Context c, final Sensor sensor) {
		// The power draw is shown as a float followed by the mA unit, for example "0.5" then the
		// unit text.
		return (String.valueOf(sensor.getPower()) + c
				.getString(R.string.unit_ma));
	}

	public static String getSensorResolution(final Context c,
			final Sensor sensor) {

		// This reuses getSensorUnit, so for temperature sensors the bracketed Fahrenheit part is
		// derived from the maximum range, not from this resolution value.
		return (String.valueOf(sensor.getResolution()) + getSensorUnit(c,
				sensor));
	}

	public static Sensor getSensorByType(final Context c, final int sensorCode) {
		// Stays null for an unmatched code or when the SDK gate for that type fails, so callers
		// must handle null.
		Sensor sensor = null;

		switch (sensorCode) {
		case Sensor.TYPE_ACCELEROMETER:
			sensor = getAccelerometer(c);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			sensor = SystemServices.getSensorManager(c).getDefaultSensor(
					Sensor.TYPE_MAGNETIC_FIELD);
			break;
		case Sensor.TYPE_GYROSCOPE:
			sensor = SystemServices.getSensorManager(c).getDefaultSensor(
					Sensor.TYPE_GYROSCOPE);
			break;
		case Sensor.TYPE_LIGHT:
			sensor = getLightSensor(c);
			break;
		case Sensor.TYPE_PRESSURE:
			sensor = SystemServices.getSensorManager(c).getDefaultSensor(
					Sensor.TYPE_PRESSURE);
			break;
		case Sensor.TYPE_TEMPERATURE:
			// The legacy temperature type is only fetched below SDK 15. At 15 and above this
			// returns null, and TYPE_AMBIENT_TEMPERATURE is the route to a temperature sensor.
			if (SdkVersion.isSdkBelow15()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_TEMPERATURE);
			}
			break;
		case Sensor.TYPE_PROXIMITY:
			sensor = getProximitySensor(c);
			break;
		case Sensor.TYPE_GRAVITY:
			// Gravity, linear acceleration and the rotation vector are fetched only above SDK 8.
			if (SdkVersion.isSdkAbove8()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_GRAVITY);
			}
			break;
		case Sensor.TYPE_LINEAR_ACCELERATION:
			if (SdkVersion.isSdkAbove8()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_LINEAR_ACCELERATION);
			}
			break;
		case Sensor.TYPE_ROTATION_VECTOR:
			if (SdkVersion.isSdkAbove8()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_ROTATION_VECTOR);
			}
			break;
		case Sensor.TYPE_RELATIVE_HUMIDITY:
			if (SdkVersion.isSdkAbove13()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_RELATIVE_HUMIDITY);
			}
			break;
		case Sensor.TYPE_AMBIENT_TEMPERATURE:
			if (SdkVersion.isSdkAbove13()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_AMBIENT_TEMPERATURE);
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
			// The uncalibrated, game rotation and significant motion types require the SDK to be
			// above 17.
			if (SdkVersion.isSdkAbove17()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
			}
			break;
		case Sensor.TYPE_GAME_ROTATION_VECTOR:
			if (SdkVersion.isSdkAbove17()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_GAME_ROTATION_VECTOR);
			}
			break;
		case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
			if (SdkVersion.isSdkAbove17()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
			}
			break;
		case Sensor.TYPE_SIGNIFICANT_MOTION:
			if (SdkVersion.isSdkAbove17()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_SIGNIFICANT_MOTION);
			}
			break;
		case Sensor.TYPE_STEP_DETECTOR:
			if (SdkVersion.isSdkAbove18()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_STEP_DETECTOR);
			}
			break;
		case Sensor.TYPE_STEP_COUNTER:
			if (SdkVersion.isSdkAbove18()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_STEP_COUNTER);
			}
			break;
		case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
			if (SdkVersion.isSdkAbove18()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
			}
			break;
		case Sensor.TYPE_HEART_RATE:
			if (SdkVersion.isSdkAbove19()) {

				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_HEART_RATE);
			}
			break;
		case Sensor.TYPE_STATIONARY_DETECT:
			// Stationary detect, motion detect and heart beat require the SDK to be above 23.
			if (SdkVersion.isSdkAbove23()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_STATIONARY_DETECT);
			}
			break;
		case Sensor.TYPE_MOTION_DETECT:
			if (SdkVersion.isSdkAbove23()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_MOTION_DETECT);
			}
			break;
		case Sensor.TYPE_HEART_BEAT:
			if (SdkVersion.isSdkAbove23()) {
				sensor = SystemServices.getSensorManager(c).getDefaultSensor(
						Sensor.TYPE_HEART_BEAT);
			}
			break;

		// Codes such as TYPE_ACCELEROMETER_UNCALIBRATED or TYPE_POSE_6DOF are named by
		// getSensorTypeName but are not fetched here, so they return null.
		default:
			break;
		}
		return sensor;
	}

	public static String getSensorTypeName(final Context c, final Sensor sensor) {

		// A type with no case, including vendor-specific values, falls through to the "unknown"
		// label.
		switch (sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:

			return (c.getString(R.string.sensor_accelerometer));

		case Sensor.TYPE_MAGNETIC_FIELD:

			return (c.getString(R.string.sensor_magnetic_field));

		case Sensor.TYPE_GYROSCOPE:

			return (c.getString(R.string.sensor_gyroscope));

		case Sensor.TYPE_LIGHT:

			return (c.getString(R.string.sensor_light));

		case Sensor.TYPE_PRESSURE:

			return (c.getString(R.string.sensor_pressure));

		case Sensor.TYPE_TEMPERATURE:

			return (c.getString(R.string.sensor_temp));

		case Sensor.TYPE_PROXIMITY:

			return (c.getString(R.string.sensor_proximity));

		case Sensor.TYPE_GRAVITY:

			return (c.getString(R.string.sensor_gravity));

		case Sensor.TYPE_LINEAR_ACCELERATION:

			return (c.getString(R.string.sensor_linear_acceleration));

		case Sensor.TYPE_ROTATION_VECTOR:

			return (c.getString(R.string.sensor_rotation_vector));

		case Sensor.TYPE_RELATIVE_HUMIDITY:

			return (c.getString(R.string.sensor_relative_humidity));

		case Sensor.TYPE_AMBIENT_TEMPERATURE:

			return (c.getString(R.string.sensor_ambient_temp));

		case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:

			return (c.getString(R.string.sensor_magnetic_field_uncalibrated));

		case Sensor.TYPE_GAME_ROTATION_VECTOR:

			return (c.getString(R.string.sensor_game_rotation_vector));

		case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:

			return (c.getString(R.string.sensor_gyroscope_uncalibrated));

		case Sensor.TYPE_SIGNIFICANT_MOTION:

			return (c.getString(R.string.sensor_signification_motion));

		case Sensor.TYPE_STEP_DETECTOR:

			return (c.getString(R.string.sensor_step_detector));

		case Sensor.TYPE_STEP_COUNTER:
			return (c.getString(R.string.sensor_step_counter));

		case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
			return (c.getString(R.string.sensor_geomagnetic_rotation_vector));

		case Sensor.TYPE_HEART_RATE:
			return (c.getString(R.string.sensor_heart_rate));

		case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
			return (c.getString(R.string.sensor_accelerometer_uncalibrated));

		case Sensor.TYPE_STATIONARY_DETECT:
			return (c.getString(R.string.sensor_stationary_detect));

		case Sensor.TYPE_MOTION_DETECT:
			return (c.getString(R.string.sensor_motion_detect));

		case Sensor.TYPE_HEART_BEAT:
			return (c.getString(R.string.sensor_heart_beat));

		case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
			return (c.getString(R.string.sensor_low_latency_offbody_detect));
            case Sensor.TYPE_POSE_6DOF:
                return (c.getString(R.string.sensor_pose));



		default:
			break;

		}
		return (c.getString(R.string.unknown));
	}

	public static String getSensorVendor(final Sensor sensor) {
		return (sensor.getVendor());
	}

	public static String getSensorVersion(final Sensor sensor) {
		// The version is an int, so version 1 is returned as "1".
		return (String.valueOf(sensor.getVersion()));
	}

	/**
	 * Acquire wake lock
	 *
	 * @param context
	 */
	@SuppressLint("Wakelock")
	public static void acquireWakeLock(final Context context) {
		final PowerManager powerManager = SystemServices
				.getPowerManager(context);

		// Each call creates a new lock and overwrites the shared static field. The flags turn the
		// screen on when the lock is acquired and keep it on briefly after release.
		wakeLock = powerManager
				.newWakeLock(
						PowerManager.FULL_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.ON_AFTER_RELEASE,
						"com.example.droidset:Wakelock");
		// Without reference counting, a single release frees the lock no matter how many acquire
		// calls happened.
		wakeLock.setReferenceCounted(false);
		// The lock times out on its own after 10000 ms, that is 10 seconds.
		wakeLock.acquire(10000);
	}

	/**
	 * Release wake lock
	 */
	public static void releaseWakeLock() {
		// If the 10 second timeout has already expired, isHeld is false, so nothing is released
		// and the field keeps its reference.
		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

    public static boolean isSilentModeActive(final Context context) {
        final int screenLockMode = PrefAccessor.getScreenLock(context);

        // Only values 1 to 3 count as active. For example, 0 gives false, 2 gives true and 4 gives
        // false.
        if ((screenLockMode > 0) && (screenLockMode < 4)) {
            return (true);
        } else {
            return (false);
        }
    }

    public static boolean isDoNotDisturbActive(final Context context) {
        final int screenUnlockMode = PrefAccessor.getScreenUnlock(context);

        // Uses the screen unlock preference with the same 1 to 3 rule as isSilentModeActive.
        if ((screenUnlockMode > 0) && (screenUnlockMode < 4)) {
            return (true);
        } else {
            return (false);
        }
    }

    public static boolean isQuietModeActive(final Context context) {
        // True when either preference is in its 1 to 3 range.
        if ((isSilentModeActive(context)) || (isDoNotDisturbActive(context))) {
            return (true);
        } else {
            return (false);
        }
    }

}
