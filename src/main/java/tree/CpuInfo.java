package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import au.com.lorsaro.droidset.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

/**
 * Obtains CPU information from Android APIs
 *
 */
public final class CpuInfo {
	
	/**
	 * Tag is not read anywhere in this class.
	 */
	private static final String TAG = ClassNames.getSimpleClassName(CpuInfo.class);
	
	/**
	 * Get OS version
	 * 
	 * @return OS version
	 */
	public static String getOsVersion() {
		return System.getProperty("os.name") + " " + 
				System.getProperty("os.arch") + " (" + 
				System.getProperty("os.version") + ")";
	}
	
	/**
	 * Get ARM variant
	 * 
	 * @return ARM variant system property
	 */
	public static String getArmVariant() {
		return SystemPropertyReader.getSystemProperty("dalvik.vm.isa.arm.variant");
	}
	
	/**
	 * Get the primary CPU ABI text
	 * 
	 * @param context  Application context
	 * @return String or null
	 */
	@SuppressLint("NewApi")
	public static String getCpuAbiPrimaryInfo(Context context) {
		String ret = context.getString(R.string.cpu_abi_primary);
		
		if (SdkVersion.isSdkAbove20()) {
			int mc = 0;
			StringBuilder cpuAbiSup = new StringBuilder();
			
			// Only the first, preferred ABI is kept. An empty array leaves just the label followed
			// by ": ".
			for (String cpuAbi : Build.SUPPORTED_ABIS) {
				if (mc == 0) {
					cpuAbiSup = new StringBuilder(cpuAbi.trim());
				}
				
				++mc;
			}
			
			ret = ret + ": " + cpuAbiSup.toString();
		} else if (SdkVersion.isSdkAbove6() && SdkVersion.isSdkAtMost20()) {
			ret = ret + ": " + Build.CPU_ABI;
		} else {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Get the secondary CPU ABI text
	 * 
	 * @param context  Application context
	 * @return String or null
	 */
	@SuppressLint("NewApi")
	public static String getCpuAbiSecondaryInfo(Context context) {
		String ret = context.getString(R.string.cpu_abi_secondary);
		
		if (SdkVersion.isSdkAbove20()) {
			int mc = 0;
			StringBuilder cpuAbiSup = new StringBuilder();
			
			for (String cpuAbi : Build.SUPPORTED_ABIS) {
				// Skips the first, primary ABI. For example, ["arm64-v8a", "armeabi-v7a",
				// "armeabi"] gives "armeabi-v7a, armeabi".
				if (mc > 0) {
					// Separate entries after the first secondary one
					if (mc > 1) {
						cpuAbiSup.append(", ");
					}
					cpuAbiSup.append(cpuAbi.trim());
				}
				++mc;
			}
			
			ret = ret + ": " + cpuAbiSup.toString();
		}  else if (SdkVersion.isSdkAbove6() && SdkVersion.isSdkAtMost20() && SdkVersion.isSdkAbove7()) {
			ret = ret + ": " + Build.CPU_ABI2;
		}  else {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Detect if the device is running on a 64bit environment
	 * 
	 * @param context  Application context
	 * @return String or null
	 */
	@SuppressLint("NewApi")
	public static String getCpuArchitecture(Context context) {
		String ret = null;
		
		if (SdkVersion.isSdkAbove20()) {
			String[] abis32 = Build.SUPPORTED_32_BIT_ABIS;
			String[] abis64 = Build.SUPPORTED_64_BIT_ABIS;
			
			if (abis64 != null && abis64.length > 0) {
				ret = context.getString(R.string.cpu_arch_64);
			}
			
			if (abis32 != null && abis32.length > 0) {
				if (ret != null) {
					// A device listing both ABI sets reports 64 and 32 together.
					ret = ret + " " + context.getString(R.string.and) + " " + context.getString(R.string.cpu_arch_32); //These are 32bit capable devices
				} else {
					ret = context.getString(R.string.cpu_arch_32); //This one device is 32bit only
				}
			}
		} else {
			// Before the per-bitness ABI lists, the device is always reported as 32 bit.
			ret = context.getString(R.string.cpu_arch_32); //This one device is 32bit only
		}
		
		return ret;
	}
	
	/**
	 * Obtain the current CPU frequencies of the device
	 * 
	 * @param context  Application context
	 * @return	Current CPU speed
	 */
	public static String getCpuFrequencies(Context context) {
		StringBuilder curSpeed = null;
		int y = 0;
		
		try {
			curSpeed = new StringBuilder();
			
			// getCpuCount is called on every pass. Paths number cores from 0, while the labels
			// number them from 1.
			while (y < getCpuCount()) {
				curSpeed.append(AppState.newLine);
				curSpeed.append(String.format(context.getString(R.string.cpu_cur_freq), String.valueOf(y+1)));
				curSpeed.append(": ");
				
				final String f = "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"
						.replace("cpu0", "cpu" + y);
				
				final String fCache = RootChecker.runSuAndRead(f);
				
				if (StringChecks.isNumeric(fCache)) {
					// cpufreq reports kHz, so dividing by 1000 gives MHz: 1512000 becomes 1512.
					// Non-numeric output, such as from an offline core or no su, shows as not
					// available.
					curSpeed.append(FormatUtils.formatAny(Integer.parseInt(fCache) / 1000));
					curSpeed.append(context.getString(R.string.unit_mhz));
				} else {
					curSpeed.append(context.getString(R.string.not_available));
				}
				
				curSpeed.append(AppState.newLine);
				curSpeed.append(String.format(context.getString(R.string.cpu_min_freq), String.valueOf(y+1)));
				curSpeed.append(": ");
				
				final String f2 = "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"
						.replace("cpu0", "cpu" + y);
				
				final String fCache2 = RootChecker.runSuAndRead(f2);
				
				if (StringChecks.isNumeric(fCache2)) {
					curSpeed.append(FormatUtils.formatAny(Integer.parseInt(fCache2) / 1000));
					curSpeed.append(context.getString(R.string.unit_mhz));
				} else {
					curSpeed.append(context.getString(R.string.not_available));
				}
				
				curSpeed.append(AppState.newLine);
				curSpeed.append(String.format(context.getString(R.string.cpu_max_freq), String.valueOf(y+1)));
				curSpeed.append(": ");
				
				final String f3 = "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"
						.replace("cpu0", "cpu" + y);
				
				final String fCache3 = RootChecker.runSuAndRead(f3);
				
				if (StringChecks.isNumeric(fCache3)) {
					curSpeed.append(FormatUtils.formatAny(Integer.parseInt(fCache3) / 1000));
					curSpeed.append(context.getString(R.string.unit_mhz));
				} else {
					curSpeed.append(context.getString(R.string.not_available));
				}
				
				++y;
			}
			
		} catch (NumberFormatException e) {
			// The builder is created before the loop, so text gathered up to the failing core is
			// still returned.
			LogUtil.log("NumberFormatException: " + e.fillInStackTrace());
		}
		
		return curSpeed.toString();
	}
	
	/**
	 * Get device CPU governors
	 * 
	 * @param context	Application context
	 * @return CPU governor listing
	 */
	public static String getCpuGovernors(Context context) {
		int x = 0;
		StringBuilder sb = new StringBuilder();
		String spd = "";
		String spdV = "";
		String spdP = "";
		
		while (x < getCpuCount()) {
			spd = readFileContents("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor".replace("cpu0", "cpu" + x));
			spdV = "";
			spdP = AppState.newLine;
			spdP += String.format(context.getString(R.string.cpu_governor), String.valueOf(x+1));
			spdP += ": ";
			// readFileContents returns an empty string for a missing file, which shows as not
			// available.
			if (spd.length() > 0) {
				spdV = spdP;
				sb.append(spdV + spd);
			} else {
				sb.append(spdP + context.getString(R.string.not_available));
			}
			++x;
		}
		
		return sb.toString();
	}
	
	/**
	 * Get chip name 
	 * 
	 * @param context	Application context
	 * @return Chip name
	 */
	public static String getChipName(Context context) {
		String chipName = SystemPropertyReader.getSystemProperty("ro.chipname");
		
		// Both null and empty properties fall back to the unknown text.
		if (chipName != null && chipName.length() > 0) {
			return chipName;
		}
		
		chipName = context.getString(R.string.unknown);
		
		return chipName;
	}
	
	/**
	 * Get the number of CPU's
	 * 
	 * @return Integer = count
	 */
	private static int getCpuCount() {
		int count = 1;
		
		if (SdkVersion.isSdkAbove16()) {
			// Newer releases ask the runtime. Older ones parse the present-CPU file instead.
			count = Runtime.getRuntime().availableProcessors();
		} else {
			count = readCpuPresentCount();
		}
		
		return count;
	}
	
	/**
	 * Get the CPU count
	 * 
	 * @return CPU count text, null if none
	 */
	public static String getCpuCountText() {
		String cpuCount = null;
		int count = getCpuCount();
		
		// Null is returned only for a count that is not positive.
		if (count > 0) {
			cpuCount = String.valueOf(count);
		}
		
		return cpuCount;
	}
	
	/**
	 * Read /sys/devices/system/cpu/present
	 * for the number of CPU's present in the unit
	 * 
	 * @return	Integer = number of CPU's
	 */
	private static int readCpuPresentCount() {
		String filePatternCount = readFileContents("/sys/devices/system/cpu/present");
		int ret = 1;
		
		// Only a single-digit first index such as "0-7" matches. Index 2 skips "0-", so "7" gives
		// 8 CPUs. A single "0", an empty file or any other shape leaves 1.
		if (Pattern.matches("[0-9]-[0-9]+", filePatternCount)) {
			int buk = 2;
			
			try {
				String filePatternCountBuk = filePatternCount.substring(buk, filePatternCount.length());
				ret = Integer.parseInt(filePatternCountBuk) + 1;
			}
			catch (NumberFormatException e) {
				LogUtil.log("NumberFormatException: " + e.fillInStackTrace());
			}
		}
		
		return ret;
	}
	
	/**
	 * Read a file referenced under /sys/devices/system/
	 * 
	 * @param path	File path
	 * @return File contents
	 */
	private static String readFileContents(String path) {
		RandomAccessFile reader = null;
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		File file = new File(path);
		
		if (file.exists()) {
			try {
				reader = new RandomAccessFile(path, "r");
				
				// Lines are joined with no separator.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			}
			catch (FileNotFoundException e) {
				LogUtil.log("FileNotFoundException: " + e.fillInStackTrace());
			}
			catch (IOException e) {
				LogUtil.log("IOException: " + e.fillInStackTrace());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						LogUtil.log("IOException: " + e.fillInStackTrace());
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Get the text for the CPU service
	 * 
	 * @param context	Application context
	 * @param trigger	On / Off
	 * @return Service text
	 */
	public static String getCpuServiceLabel(Context context, boolean trigger) {
		return trigger ? context.getString(R.string.cpu_service_start)
				: context.getString(R.string.cpu_service_stop);
	}
	
	/**
	 * Get the time in milliseconds for the report interval
	 * 
	 * @param context  Application context
	 * @return	Long = milliseconds
	 */
	public static long getCpuReportIntervalMillis(Context context) {
		// An unset preference reads as -1 and maps to -1, which means disabled.
		long ret_long = Preferences.getInt2(context, context.getString(R.string.code_cpu), -1);
		
		if (ret_long == 1) { //5 seconds
			ret_long = 5000;
		} else if (ret_long == 2) { //15 seconds
			ret_long = 15000;
		} else if (ret_long == 3) { //30 seconds
			ret_long = 30000;
		} else if (ret_long == 4) { //60 seconds
			ret_long = 60000;
		} else if (ret_long == 5) { //300 seconds
			ret_long = 300000;
		} else {
			ret_long = -1;
		}
		
		return ret_long;
	}
	
	/**
	 * Get for CPU report display text
	 * 
	 * @param context	Application context
	 * @param selectOption	Selected option
	 * @return CPU report entry
	 */
	public static String describeCpuReportInterval(Context context, int selectOption) {
		String ret = null;
		
		String opt1 = "5 " + context.getString(R.string.time_seconds);
		String opt2 = "15 " + context.getString(R.string.time_seconds);
		String opt3 = "30 " + context.getString(R.string.time_seconds);
		String opt4 = "1 " + context.getString(R.string.time_minute);
		String opt5 = "5 " + context.getString(R.string.time_minutes);
		
		ret = selectOption == 1 ? opt1 : ret;
		ret = selectOption == 2 ? opt2 : ret;
		ret = selectOption == 3 ? opt3 : ret;
		ret = selectOption == 4 ? opt4 : ret;
		ret = selectOption == 5 ? opt5 : ret;
		
		// Only options 1 to 5 produce text, the same range isCpuReportEnabled treats as enabled.
		// Anything else returns null.
		if (selectOption > 0 && selectOption < 6) {
			ret = String.format(context.getString(R.string.cpu_report), ret);
		} else {
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Is Cpu report enabled 
	 * 
	 * @param context	Application context
	 * @return true if cpu record is enabled
	 */
	public static boolean isCpuReportEnabled(Context context) {
		int cpuPrefAcc = PrefAccessor.getCpu(context);
		
		return cpuPrefAcc > 0 && cpuPrefAcc < 6;
	}
}
