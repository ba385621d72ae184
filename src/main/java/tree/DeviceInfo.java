/*
 * Collects device, build, security, memory and storage facts for display, through static methods
 * that return strings or booleans. Values come from android.os.Build, system properties read
 * through SystemPropertyReader, /proc/meminfo, /proc/mounts, ActivityManager memory info and file
 * system space queries. Vendor-specific properties are read only when isSamsung matches; otherwise
 * most of those getters return null. Memory and storage figures are first read as byte counts by
 * private helpers, then turned into text by formatSize or formatSizeWithPercent, which return null
 * rather than a zero size. No state is kept between calls, so each getter queries its sources
 * afresh and the getters can be called in any order.
 */
package tree;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;

import au.com.lorsaro.droidset.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Holds only static methods and no instance state; callers pass a Context wherever a string
 * resource or system service is needed.
 */
public final class DeviceInfo {

    private static final String TAG = ClassNames.getSimpleClassName(DeviceInfo.class);

    public static boolean isSamsung() {
        // Matches when the manufacturer string starts with samsung in any letter case; (?i) makes
        // the rest of the pattern case-insensitive and .* accepts any suffix.
        return Build.MANUFACTURER.matches("^(?i)samsung.*$");
    }

    @SuppressLint("InlinedApi")
    public static boolean isTablet(Context context) {
        // screenLayout packs several fields into one int, so masking with SCREENLAYOUT_SIZE_MASK
        // isolates the size class before the comparison; both the large and xlarge size classes
        // count as a tablet.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (xlarge || large);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getClientIdBase(Context context) {
        String clientIdBase = SystemPropertyReader.getSystemProperty("ro.com.google.clientidbase");

        // A missing or empty property falls back to the localized unknown text, so callers get
        // that text instead of null or an empty string.
        if (clientIdBase == null || clientIdBase.length() <= 0) {
            clientIdBase = context.getString(R.string.unknown);
        }

        return clientIdBase;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Reads the ANDROID_ID secure setting through the caller's ContentResolver on every call;
        // nothing is cached here.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    @SuppressLint("NewApi")
    public static String getHardware() {
        return Build.HARDWARE;
    }

    @SuppressLint("NewApi")
    public static String getGmsVersion() {
        return SystemPropertyReader.getSystemProperty("ro.com.google.gmsversion");
    }

    @SuppressLint("NewApi")
    public static String getRevision() {
        return SystemPropertyReader.getSystemProperty("ro.revision");
    }

    public static String getSerialNumber() {
        // getBuildSerial is evaluated once for the null test and again for the result; the
        // ro.boot.serialno property is read only when that result is null.
        if (getBuildSerial() != null) {
            return getBuildSerial();
        } else {
            return SystemPropertyReader.getSystemProperty("ro.boot.serialno");
        }
    }

    // Requires API level 26+
    @SuppressLint({ "NewApi", "HardwareIds", "MissingPermission" })
    private static String getBuildSerial() {
        // On the newer path Build.getSerial throws SecurityException when the app lacks the needed
        // permission; the exception is logged and control falls through to the Build.SERIAL field
        // instead of failing.
        if (SdkVersion.isSdkAbove25()) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                LogUtil.log("SecurityException: " + e.fillInStackTrace());
            }
        }

        // Reached on older SDKs and after a SecurityException, so one of the two sources is
        // returned in every case.
        return Build.SERIAL;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getPlatform(Context context) {
        String platform = SystemPropertyReader.getSystemProperty("ro.board.platform");

        // Same fallback as getClientIdBase: a missing or empty ro.board.platform value becomes the
        // localized unknown text.
        if (platform == null || platform.length() <= 0) {
            platform = context.getString(R.string.unknown);
        }

        return platform;
    }

    @SuppressLint("NewApi")
    public static String getBootloader() {
        return Build.BOOTLOADER;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getFirmwareRelease(Context context) {
        // Starts as the unknown text, so any SDK level not listed in the switch, older or newer,
        // keeps that label.
        String apiRelease = context.getString(R.string.unknown);

        // Maps the running SDK_INT to a release name resource; each case only selects a string,
        // and no case falls through to the next.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.ECLAIR_MR1:
                apiRelease = context.getString(R.string.firmware_release_eclair_mr1);
                break;
            case Build.VERSION_CODES.FROYO:
                apiRelease = context.getString(R.string.firmware_release_froyo);
                break;
            case Build.VERSION_CODES.GINGERBREAD:
                apiRelease = context.getString(R.string.firmware_release_gingerbread);
                break;
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                apiRelease = context.getString(R.string.firmware_release_gingerbread_mr1);
                break;
            case Build.VERSION_CODES.HONEYCOMB:
                apiRelease = context.getString(R.string.firmware_release_honeycomb);
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR1:
                apiRelease = context.getString(R.string.firmware_release_honeycomb_mr1);
                break;
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                apiRelease = context.getString(R.string.firmware_release_honeycomb_mr2);
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                apiRelease = context.getString(R.string.firmware_release_ice_cream_sandwich);
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                apiRelease = context.getString(R.string.firmware_release_ice_cream_sandwich_mr1);
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
                apiRelease = context.getString(R.string.firmware_release_jelly_bean);
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
                apiRelease = context.getString(R.string.firmware_release_jelly_bean_mr1);
                break;
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                apiRelease = context.getString(R.string.firmware_release_jelly_bean_mr2);
                break;
            case Build.VERSION_CODES.KITKAT:
                apiRelease = context.getString(R.string.firmware_release_kitkat);
                break;
            case Build.VERSION_CODES.LOLLIPOP:
                apiRelease = context.getString(R.string.firmware_release_lollipop);
                break;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                apiRelease = context.getString(R.string.firmware_release_lollipop_mr1);
                break;
            case Build.VERSION_CODES.M:
                apiRelease = context.getString(R.string.firmware_release_marshmallow);
                break;
            case Build.VERSION_CODES.N:
                apiRelease = context.getString(R.string.firmware_release_nougat);
                break;
            case Build.VERSION_CODES.N_MR1:
                apiRelease = context.getString(R.string.firmware_release_nougat_mr1);
                break;
            case Build.VERSION_CODES.O:
                apiRelease = context.getString(R.string.firmware_release_oreo);
                break;
            case Build.VERSION_CODES.O_MR1:
                apiRelease = context.getString(R.string.firmware_release_oreo_mr1);
                break;
        }

        // Builds text of the form Android, then Build.VERSION.RELEASE, then the selected label in
        // parentheses.
        return "Android " + Build.VERSION.RELEASE + " (" + apiRelease + ")";
    }

    public static String getCscInfo() {
        // Gives the sales code followed by the country code in parentheses; if either property is
        // null, string concatenation inserts the text null, and when isSamsung does not match the
        // whole result is null.
        return (isSamsung()) ? SystemPropertyReader.getSystemProperty("ro.csc.sales_code") + " (" + SystemPropertyReader.getSystemProperty("ro.csc.country_code") + ")" : null;
    }

    @SuppressLint("NewApi")
    public static String getRadioVersion() {
        String radioVersion = null;

        // On the newer path the radio version is kept only when it has non-blank text, otherwise
        // null is returned; the older path returns the gsm.version.baseband property without that
        // check.
        if (SdkVersion.isSdkAbove13()) {
            if ((Build.getRadioVersion() != null) && (Build.getRadioVersion().trim().length() > 0)) {
                radioVersion = Build.getRadioVersion();
            }
        } else {
            radioVersion = SystemPropertyReader.getSystemProperty("gsm.version.baseband");
        }

        return radioVersion;
    }

    public static String getIncrementalVersion() {
        return SystemPropertyReader.getSystemProperty("ro.build.version.incremental");
    }

    public static String getSdkVersion() {
        return SystemPropertyReader.getSystemProperty("ro.build.version.sdk");
    }

    public static String getOfficialCscVersion() {
        return (isSamsung()) ? SystemPropertyReader.getSystemProperty("ril.official_cscver") : null;
    }

    public static String getPda() {
        return (isSamsung()) ?  SystemPropertyReader.getSystemProperty("ro.build.PDA") : null;
    }

    public static String getOsVersion() {
        // Uses JVM system properties, not Android system properties, joining os.name and
        // os.version with one space.
        return (System.getProperty("os.name") + " " + System.getProperty("os.version"));
    }

    public static String getDisplay() {
        return Build.DISPLAY;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getHost() {
        return Build.HOST;
    }

    public static String getUser() {
        return Build.USER;
    }

    public static String getBuildType() {
        return Build.TYPE;
    }

    public static String getBuildDate() {
        // Build.TIME is in milliseconds since the epoch and is handed to
        // FormatUtils.formatDateTime for display.
        return FormatUtils.formatDateTime(Build.TIME, 0, 0);
    }

    /**
     * Returns 0 unless isSamsung matches and a digits-only warranty bit property is found;
     * ro.warranty_bit takes precedence and ro.boot.warranty_bit is read only when the first is
     * null.
     */
    private static int getWarrantyBit() {
        int warrantyBit = 0;

        if (isSamsung()) {
            try {
                String warrantyBitString = null;

                if (SystemPropertyReader.getSystemProperty("ro.warranty_bit") != null) {
                    warrantyBitString = SystemPropertyReader.getSystemProperty("ro.warranty_bit");
                } else {
                    warrantyBitString = SystemPropertyReader.getSystemProperty("ro.boot.warranty_bit");
                }

                // isDigitsOnly keeps signs and letters away from parseInt; any parse failure, such
                // as an empty or overlong digit string, is caught below and leaves the result at
                // 0.
                if (warrantyBitString != null && TextUtils.isDigitsOnly(warrantyBitString)) {
                    warrantyBit = Integer.parseInt(warrantyBitString);
                }
            } catch (Exception e) {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
        }

        return warrantyBit;
    }

    public static String getKnoxStatus(Context context) {
        // Defaults to the not-available text, which is replaced only when isSamsung matches and
        // ro.config.knox marks the feature as present.
        String knoxStatus = context.getString(R.string.knox_not_available);

        if (isSamsung()) {
            try {
                boolean knoxAvailable = false;

                if (isSamsung()) {
                    String knoxConfig = SystemPropertyReader.getSystemProperty("ro.config.knox");

                    // A trimmed length of at least two characters is required, so a missing value
                    // or a single-character value counts as not available.
                    if ((knoxConfig != null) && (knoxConfig.trim().length() > 1)) {
                        knoxAvailable = true;
                    }
                }

                // Only a warranty bit of exactly 1 selects the void label; 0, a missing property
                // or any other number selects the good label.
                if (knoxAvailable) {
                    // Knox is available, report the warranty bit state.
                    knoxStatus = (getWarrantyBit() == 1) ?
                            context.getString(R.string.warranty_void) : context.getString(R.string.warranty_good);
                }
            } catch (Exception e) {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
        }

        return knoxStatus;
    }

    /**
     * Shared gate for the vendor property getters below: the named system property is read only
     * when isSamsung matches, otherwise null is returned without reading it.
     */
    private static String getSamsungProperty(String property) {
        return (isSamsung()) ? SystemPropertyReader.getSystemProperty(property) : null;
    }

    public static String getKnoxScepVersion() {
        return getSamsungProperty("net.knoxscep.version");
    }

    public static String getKnoxBillingVersion() {
        return getSamsungProperty("sys.enterprise.billing.version");
    }

    public static String getKnoxIslVersion() {
        return getSamsungProperty("net.knoxisl.version");
    }

    public static String getKnoxOtpVersion() {
        return getSamsungProperty("sys.enterprise.otp.version");
    }

    public static String getKnoxSharedDeviceVersion() {
        return getSamsungProperty("net.knox.shareddevice.version");
    }

    public static String getKnoxSsoVersion() {
        return getSamsungProperty("net.knoxsso.version");
    }

    public static String getTimaVersion() {
        return getSamsungProperty("ro.config.timaversion");
    }

    public static String getKnoxVpnVersion() {
        return getSamsungProperty("net.knoxvpn.version");
    }

    public static String getAsksVersion() {
        return getSamsungProperty("security.ASKS.version");
    }

    public static String getAsksPolicyVersion() {
        return getSamsungProperty("security.ASKS.policy_version");
    }

    public static String getFipsBsslVersion() {
        return getSamsungProperty("ro.security.fips_bssl.ver");
    }

    public static String getFipsFmpVersion() {
        return getSamsungProperty("ro.security.fips_fmp.ver");
    }

    public static String getFipsScryptoVersion() {
        return getSamsungProperty("ro.security.fips_scrypto.ver");
    }

    public static String getFipsSkcVersion() {
        return getSamsungProperty("ro.security.fips_skc.ver");
    }

    public static String getMdppVersion() {
        // Tries the mdpp key first and falls back to the mdf key when the first result is null or
        // empty; when isSamsung does not match both lookups give null.
        String mdppVer = getSamsungProperty("ro.security.mdpp.ver");

        if (mdppVer == null || mdppVer.length() == 0) {
            mdppVer = getSamsungProperty("ro.security.mdf.ver");
        }

        return mdppVer;
    }

    public static String getMdppRelease() {
        // Same two-key fallback as getMdppVersion, applied to the release keys.
        String mdppRel = getSamsungProperty("ro.security.mdpp.release");

        if (mdppRel == null || mdppRel.length() == 0) {
            mdppRel = getSamsungProperty("ro.security.mdf.release");
        }

        return mdppRel;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getSecurityPatchDate() {
        String securityPatch;

        // Newer SDKs expose the patch level as Build.VERSION.SECURITY_PATCH; older ones read the
        // ro.build.version.security_patch property instead.
        if (SdkVersion.isSdkAbove22()) {
            securityPatch = Build.VERSION.SECURITY_PATCH;
        } else {
            securityPatch = SystemPropertyReader.getSystemProperty("ro.build.version.security_patch");
        }

        if (securityPatch != null && !securityPatch.isEmpty()) {
            // The value must parse with the pattern yyyy-MM-dd and is then rewritten as day, full
            // month name and year; null, empty or unparseable input returns null rather than the
            // raw string.
            Date securityPatchDate = FormatUtils.parseDate(securityPatch, "yyyy-MM-dd");

            if (securityPatchDate != null) {
                securityPatch = FormatUtils.formatDate(securityPatchDate, "dd MMMM yyyy");

                return securityPatch;
            }
        }

        return null;
    }

    public static String getVpnppVersion() {
        return getSamsungProperty("ro.security.vpnpp.ver");
    }

    public static String getVpnppRelease() {
        return getSamsungProperty("ro.security.vpnpp.release");
    }

    public static String getWlanVersion() {
        return getSamsungProperty("ro.security.wlan.ver");
    }

    public static String getWlanRelease() {
        return getSamsungProperty("ro.security.wlan.release");
    }

    public static String getSelinuxPolicyVersion() {
        return getSamsungProperty("selinux.policy_version");
    }

    public static String getSelinuxStatus(Context context) {
        if (isSamsung()) {
            String selinuxStatus = SystemPropertyReader.getSystemProperty("ro.build.selinux.enforce");

            // Only a non-empty, digits-only property is interpreted: 0 and 1 pick their own labels
            // and any other number picks the third. The result starts with a space and parentheses
            // so it can be appended to another value.
            if (selinuxStatus != null && !selinuxStatus.isEmpty() && TextUtils.isDigitsOnly(selinuxStatus)) {
                int selinuxStatusValue = Integer.parseInt(selinuxStatus);

                if (selinuxStatusValue == 0) {
                    return " (" + context.getString(R.string.selinux_policy_0) + ")";
                } else if (selinuxStatusValue == 1) {
                    return " (" + context.getString(R.string.selinux_policy_1) + ")";
                } else {
                    return " (" + context.getString(R.string.selinux_policy_2) + ")";
                }
            }
        }

        return null;
    }

    @SuppressLint("NewApi")
    private static long getMemBuffers() {
        RandomAccessFile reader = null;

        try {
            // Parse /proc/meminfo:
            reader = new RandomAccessFile("/proc/meminfo", "r");

            // Read up to the "Buffers:" line:
            // Each line is cut at " kB" and split on single spaces, so the padding yields empty
            // tokens and the number is always the last token. Example: "Buffers:     2048 kB"
            // gives "2048", returned as 2048 * 1024 = 2097152 bytes.
            String line[] = reader.readLine().split(" kB")[0].split(" ");
            // The loop stops at the line whose field name is "Buffers:", wherever it appears.
            while (!line[0].equals("Buffers:")) {
                line = reader.readLine().split(" kB")[0].split(" ");
            }

            // The finally block closes the reader as well, which covers the path where a read
            // throws before reaching this line.
            reader.close();

            // Convert the kB value to bytes:
            return Long.parseLong(line[line.length - 1]) * 1024;
        } catch (IOException e) {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.log("IOException: " + e.fillInStackTrace());
            }
        }

        // Reached only after an IOException; formatSize turns this 0 into null, so the formatted
        // getter shows nothing rather than a zero size.
        return 0;
    }

    public static String getMemBuffersFormatted(Context context) {
        // Rereads /proc/meminfo on each call; gives null when the read failed or the Buffers
        // figure is 0.
        return formatSize(context, getMemBuffers());
    }

    @SuppressLint("NewApi")
    private static long getMemCached() {
        RandomAccessFile reader = null;

        try {
            // Parse /proc/meminfo:
            reader = new RandomAccessFile("/proc/meminfo", "r");

            // Read up to the "Cached:" line:
            String line[] = reader.readLine().split(" kB")[0].split(" ");
            // Same parsing as getMemBuffers. Only the field name selects the line, so the three
            // meminfo readers differ only in this name.
            while (!line[0].equals("Cached:")) {
                line = reader.readLine().split(" kB")[0].split(" ");
            }

            reader.close();

            // Convert the kB value to bytes:
            return Long.parseLong(line[line.length - 1]) * 1024;
        } catch (IOException e) {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.log("IOException: " + e.fillInStackTrace());
            }
        }

        // Same failure result as getMemBuffers: 0, which the formatted getter turns into null.
        return 0;
    }

    public static String getMemCachedFormatted(Context context) {
        return formatSize(context, getMemCached());
    }

    @SuppressLint("NewApi")
    private static long getMemSwapCached() {
        RandomAccessFile reader = null;

        try {
            // Parse /proc/meminfo:
            reader = new RandomAccessFile("/proc/meminfo", "r");

            // Read up to the "SwapCached:" line:
            String line[] = reader.readLine().split(" kB")[0].split(" ");
            // The loop stops at the line whose field name is "SwapCached:", wherever it appears.
            while (!line[0].equals("SwapCached:")) {
                line = reader.readLine().split(" kB")[0].split(" ");
            }

            reader.close();

            // Convert the kB value to bytes:
            return Long.parseLong(line[line.length - 1]) * 1024;
        } catch (IOException e) {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtil.log("IOException: " + e.fillInStackTrace());
            }
        }

        return 0;
    }

    public static String getMemSwapCachedFormatted(Context context) {
        return formatSize(context, getMemSwapCached());
    }

    private static long getAvailableRam(Context context) {
        // Fills a fresh MemoryInfo from the ActivityManager and returns its availMem byte count.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = SystemServices.getActivityManager(context);

        activityManager.getMemoryInfo(mi);

        return mi.availMem;
    }

    public static String getRamUsagePercentFormatted(Context context) {
        long ramAvailable = getAvailableRam(context);
        long ramTotal = getTotalRam(context);
        // Percentage of total RAM that is available. The multiply and divide run in long
        // arithmetic, so the fraction is truncated before Math.round sees it: 1,500 MB available
        // of 4,000 MB gives 150,000 / 4,000 = 37. A total of 0 gives 0, which makes
        // formatSizeWithPercent return null.
        long ramTotalPercent = (ramTotal > 0) ? Math.round((double) ((ramAvailable * 100) / ramTotal)) : 0;

        return formatSizeWithPercent(context, ramAvailable, ramTotalPercent);
    }

    @SuppressLint("NewApi")
    private static long getTotalRam(Context context) {
        // Newer SDKs take totalMem from ActivityManager; older ones parse the first line of
        // /proc/meminfo with the same kB split as getMemBuffers and return 0 after an IOException.
        if (SdkVersion.isSdkAbove15()) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

            ActivityManager activityManager = SystemServices.getActivityManager(context);

            activityManager.getMemoryInfo(mi);

            return mi.totalMem;
        } else {
            RandomAccessFile reader = null;

            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                // No field name is checked on this path; the number is taken from whatever the
                // first line of the file holds.
                final String line[] = reader.readLine().split(" kB")[0].split(" ");
                reader.close();
                return Long.parseLong(line[line.length - 1]) * 1024;
            } catch (IOException e) {
                LogUtil.log("IOException: " + e.fillInStackTrace());
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    LogUtil.log("IOException: " + e.fillInStackTrace());
                }
            }

            return 0;
        }
    }

    public static String getTotalRamFormatted(Context context) {
        return formatSize(context, getTotalRam(context));
    }

    public static String getUsedRamFormatted(Context context) {
        // Used RAM is total minus available, and the percentage is rounded up: 2,500 MB used of
        // 4,000 MB gives 62.5, shown as 63.
        double ramUsed = getTotalRam(context) - getAvailableRam(context);
        double ramTotal = getTotalRam(context);
        double ramTotalPercent = (ramTotal > 0) ? Math.ceil(((ramUsed * 100) / ramTotal)) : 0;

        return formatSizeWithPercent(context, (long) ramUsed, (long) ramTotalPercent);
    }

    @SuppressLint("NewApi")
    private static long getFreeStorage() {
        long freeSpace;

        if (SdkVersion.isSdkAbove15()) {
            File file = new File(Environment.getExternalStorageDirectory().getPath());
            freeSpace = file.getFreeSpace();
        } else {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Block size must be cast to long to avoid integer overflow
            freeSpace =  ((long) statFs.getBlockSize() *
                    statFs.getAvailableBlocks());
        }

        return freeSpace;
    }

    public static String getFreeStorageFormatted(Context context) {
        long freeStorage = getFreeStorage();
        // Free space as a percentage of getTotalStorage, truncated by long division: 3,000 MB free
        // of 16,000 MB gives 300,000 / 16,000 = 18.
        long freeStorageTotalPercent = (getTotalStorage() > 0) ? (freeStorage * 100) / getTotalStorage() : 0;

        return formatSizeWithPercent(context, freeStorage, freeStorageTotalPercent);
    }

    @SuppressLint("NewApi")
    private static long getTotalStorage() {
        long totalSpace;

        if (SdkVersion.isSdkAbove15()) {
            String data = Environment.getDataDirectory().getPath();
            File file = new File(data);
            totalSpace = file.getTotalSpace();
        } else {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // Block size must be cast to long to avoid integer overflow
            totalSpace = ((long) statFs.getBlockSize() *
                    statFs.getBlockCount());
        }

        return totalSpace;
    }

    public static String getTotalStorageFormatted(Context context) {
        return formatSize(context, getTotalStorage());
    }

    public static String getUsedStorageFormatted(Context context) {
        // Used space is total minus free, each queried afresh; the percentage is rounded up, so
        // 12,500 MB used of 16,000 MB gives 78.125, shown as 79.
        double storageUsed = getTotalStorage() - getFreeStorage();
        double storageTotal = getTotalStorage();
        double storageTotalPercent = (storageTotal > 0) ? Math.ceil(((storageUsed * 100) / storageTotal)) : 0;

        return formatSizeWithPercent(context, (long) storageUsed, (long) storageTotalPercent);
    }

    /**
     * Finds the first mount point other than the primary external storage directory by scanning
     * /proc/mounts, or returns null when none is found or the file is absent.
     */
    private static String getExternalStoragePath() {
        String extStoragePath = null;

        // Only track primary external storage path:
        String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        List<String> extStorageList = new ArrayList<>();
        File file = new File("/proc/mounts");

        if (file.exists()) {
            Scanner scanner = null;
            try {
                scanner = new Scanner(file);
                String storage  = null;

                while (scanner.hasNext()) {
                    String line = scanner.nextLine();

                    // Lines containing asec are skipped and only devices under /dev/block/vold/
                    // are considered; the second space-separated field of a mounts line is its
                    // mount point.
                    if (!line.contains("asec")) {
                        if (line.startsWith("/dev/block/vold/")) {
                            storage = line.split(" ")[1];

                            // The primary path is excluded so only a secondary volume can be
                            // returned; duplicates are kept, but only the first entry collected is
                            // used.
                            if (!storage.equals(primaryPath)) {
                                extStorageList.add(storage);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A scanning error is logged, and any entries collected before it are still used
                // below.
                LogUtil.log("Error: " + e.fillInStackTrace());
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }

        if (extStorageList.size() > 0) {
            extStoragePath = extStorageList.get(0);
        }

        return extStoragePath;
    }

    @SuppressLint("NewApi")
    private static long getExternalTotalSpace() {
        long extTotal = 0;
        // Everything below needs a secondary mount from getExternalStoragePath; without one the
        // result stays 0.
        String extPath = getExternalStoragePath();

        if (extPath != null) {
            if (SdkVersion.isSdkAbove8()) {
                // On this path a total is produced only when the primary external storage is
                // mounted and is removable or emulated; otherwise 0 is returned.
                if (isExternalStorageMounted() && (Environment.isExternalStorageRemovable()
                        || Environment.isExternalStorageEmulated())) {

                    if (SdkVersion.isSdkAbove18()) {
                        // File.pathSeparator is a colon on Android, so a colon-joined value keeps
                        // only its first entry, unless that entry contains usb, in which case the
                        // whole string is kept.
                        String[] split = extPath.split(File.pathSeparator);

                        extPath = (split[0].contains("usb")) ? extPath : split[0];
                    } else {
                        // The older branch rescans /proc/mounts, up to twice more, and keeps the
                        // earlier path when that scan returns null.
                        extPath = (getExternalStoragePath() != null) ? getExternalStoragePath() : extPath;
                    }

                    if (extPath != null) {
                        // Rewrites a /mnt/media_rw prefix to /storage before querying, so
                        // /mnt/media_rw/ABCD becomes /storage/ABCD.
                        if (extPath.contains("/mnt/media_rw")) {
                            extPath = extPath.replace("/mnt/media_rw", "/storage");
                        }

                        File fileStorage = new File(extPath);

                        extTotal = fileStorage.getTotalSpace();

                        // A zero total is treated as a failed query; when SECONDARY_STORAGE is
                        // unset, new File(null) throws NullPointerException, which is caught and
                        // leaves 0.
                        if (extTotal == 0) {
                            // Fall back to the SECONDARY_STORAGE environment variable:
                            try {
                                File fileStorageLower = new File(System.getenv("SECONDARY_STORAGE"));
                                extTotal = fileStorageLower.getTotalSpace();
                            } catch (NullPointerException e) {
                                LogUtil.log("NullPointerException: " + e.fillInStackTrace());
                            }
                        }
                    }
                }
            } else {
                try {
                    // The oldest path queries the mount with StatFs directly; StatFs reports an
                    // unusable path with IllegalArgumentException, which is logged and leaves 0.
                    StatFs statfs = new StatFs(extPath);

                    long bytesAvailable = ((long) statfs.getBlockSize() * statfs.getBlockCount());

                    extTotal = bytesAvailable;
                } catch (IllegalArgumentException e) {
                    LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
                }
            }
        }

        return extTotal;
    }

    public static String getExternalTotalFormatted(Context context) {
        return formatSize(context, getExternalTotalSpace());
    }

    @SuppressLint("NewApi")
    private static long getExternalFreeSpace() {
        // Follows getExternalTotalSpace step for step but reads free bytes via getFreeSpace or
        // StatFs available blocks; path selection must stay identical in both methods so the two
        // figures describe the same volume.
        long extFree = 0;
        String extPath = getExternalStoragePath();

        if (extPath != null) {
            if (SdkVersion.isSdkAbove8()) {
                if (isExternalStorageMounted() && (Environment.isExternalStorageRemovable()
                        || Environment.isExternalStorageEmulated())) {

                    if (SdkVersion.isSdkAbove18()) {
                        String[] split = extPath.split(File.pathSeparator);

                        extPath = (split[0].contains("usb")) ? extPath : split[0];
                    } else {
                        extPath = (getExternalStoragePath() != null) ? getExternalStoragePath() : extPath;
                    }

                    if (extPath != null) {
                        if (extPath.contains("/mnt/media_rw")) {
                            extPath = extPath.replace("/mnt/media_rw", "/storage");
                        }

                        File fileStorage = new File(extPath);

                        extFree = fileStorage.getFreeSpace();

                        if (extFree == 0) {
                            // Fall back to the SECONDARY_STORAGE environment variable:
                            try {
                                File fileStorageLower = new File(System.getenv("SECONDARY_STORAGE"));
                                extFree = fileStorageLower.getFreeSpace();
                            } catch (NullPointerException e) {
                                LogUtil.log("NullPointerException: " + e.fillInStackTrace());
                            }
                        }
                    }
                }
            } else {
                try {
                    StatFs statfs = new StatFs(extPath);
                    long bytesAvailable = ((long) statfs.getBlockSize() * statfs.getAvailableBlocks());
                    extFree = bytesAvailable;
                } catch (IllegalArgumentException e) {
                    LogUtil.log("IllegalArgumentException: " + e.fillInStackTrace());
                }
            }
        }

        return extFree;
    }

    public static String getExternalUsedFormatted(Context context) {
        // Each space query rescans /proc/mounts, the total twice; the used percentage is rounded
        // up, so 10,000 MB used of 32,000 MB gives 31.25, shown as 32.
        double extUsed = getExternalTotalSpace() - getExternalFreeSpace();
        double extTotal = getExternalTotalSpace();
        double ramTotalPercent = (extTotal > 0) ?
                Math.ceil(((extUsed * 100) / extTotal)) : 0;

        return formatSizeWithPercent(context, (long) extUsed, (long) ramTotalPercent);
    }

    public static String getExternalFreeFormatted(Context context) {
        long extFree = getExternalFreeSpace();
        long extTotal = getExternalTotalSpace();
        // The free percentage is truncated by long division before rounding: 22,000 MB free of
        // 32,000 MB gives 2,200,000 / 32,000 = 68.
        long extFreeTotalPercent = (extTotal > 0) ?
                Math.round((double) ((extFree * 100) / extTotal)) : 0;

        return formatSizeWithPercent(context, extFree, extFreeTotalPercent);
    }

    private static String formatSize(Context context, long size) {
        String formatted = null;

        // Zero or negative sizes, including the 0 the readers return after a failure, give null
        // rather than a formatted zero.
        if (size > 0) {
            // Format the byte count with android.text.format.Formatter:
            formatted = Formatter.formatFileSize(context, size);
        }

        return formatted;
    }

    private static String formatSizeWithPercent(Context context, long size, long percent) {
        String formatted = null;

        // Both the size and the percent must be positive, so a percent that truncates to 0, such
        // as 50 MB free of 16,000 MB, also yields null even though the size is known.
        if (size > 0 && percent > 0) {
            // Format the byte count with android.text.format.Formatter:
            formatted = Formatter.formatFileSize(context, size);

            // Add percent (%) total:
            formatted += " (" + percent + "" + context.getString(R.string.symbol_percent_sign) + ")";
        }

        return formatted;
    }

    public static boolean isExternalStorageMounted() {
        // Compares the primary external storage state with MEDIA_MOUNTED exactly, so read-only,
        // removed or unmounted states all count as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
