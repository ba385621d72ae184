package tree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import au.com.lorsaro.droidset.CheckActivity;
import au.com.lorsaro.droidset.InitActivity;
import au.com.lorsaro.droidset.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Simple integrity checking class that performs some basic checks on the installed application.
 *
 */
public class IntegrityChecker
{
    private static final String TAG = ClassNames.getSimpleClassName(IntegrityChecker.class);

    /**
     * Simple hash algorithm using the given type for the string, converted to hex.
     *
     * @param key String to hash.
     * @param algorithm Algorithm to use.
     * @return String of the hashed key.
     */
    private static String hashString(final String key, final String algorithm)
    {
        final byte[] result;

        try
        {
            // getBytes with a charset name can throw UnsupportedEncodingException, an IOException,
            // hence that catch; both failures become unchecked.
            result = MessageDigest.getInstance(algorithm).digest(key.getBytes("UTF-8"));
        }
        catch (final IOException | NoSuchAlgorithmException any)
        {
            throw new RuntimeException(any);
        }

        return toHex(result);
    }

    /**
     * Standardised method for hashing a file.
     *
     * @param file File to hash.
     * @param algorithm Algorithm to use.
     * @return String hash result of the file.
     */
    public static String hashFile(final File file, final String algorithm)
    {
        FileInputStream fis = null;
        byte[] messageDigest = null;

        try
        {
            try
            {
                final MessageDigest digest = MessageDigest.getInstance(algorithm);
                byte[] buffer = new byte[1024];

                boolean fileExists = false;

                // A path that is not an existing regular file leaves messageDigest null, so the
                // method returns an empty string instead of throwing.
                if (file.isFile())
                {
                    if (file.exists())
                    {
                        fileExists = true;
                    }
                }

                if (fileExists)
                {
                    int bytesRead;
                    fis = new FileInputStream(file);

                    // Reads up to 1024 bytes at a time until read returns -1, feeding the digest
                    // only the bytes actually read.
                    do
                    {
                        bytesRead = fis.read(buffer);

                        if (bytesRead != -1)
                        {
                            digest.update(buffer, 0, bytesRead);
                        }

                    } while (bytesRead != -1);

                    messageDigest = digest.digest();
                }
            }
            catch (final Exception any)
            {
                // Any failure, including an unknown algorithm or a read error, is rethrown
                // unchecked; the stream is still closed in finally.
                throw new RuntimeException(any);
            }
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (final IOException except)
                {
                    LogUtil.log("IOException: " + except.fillInStackTrace());
                }
            }
        }

        return toHex(messageDigest);
    }

    /**
     * Converts a byte array to an upper case hexadecimal string, keeping two characters per byte.
     *
     * @param data Byte array to decode.
     * @return String Hexadecimal result.
     */
    private static String toHex(final byte[] data)
    {
        final StringBuilder builder = new StringBuilder();

        if (data != null)
        {
            // Example: byte 0x0A gives 10 + 256 = 266, hex "10a", then "0a", upper-cased below to
            // "0A". A null array gives an empty string.
            for (int i = 0; i < data.length; i++)
            {
                // Adding 0x100 keeps the leading zero of values below 16, and substring(1) drops
                // the extra leading digit.
                builder.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1));
            }
        }

        final String result = builder.toString();

        if (!result.isEmpty())
        {
            return result.toUpperCase();
        }

        return result;
    }

    /**
     * Treat the app as tampered with if the installer or the market package is not the expected one.
     *
     * @param context Application context.
     */
    private static void verifyInstaller(final Context context)
    {
        try
        {
            final String encoded = "126,183,183,178,183,93,61,122,181,181,61,177,178,185,61,172,177,184,185,162,175,175,166,165,61,167,183,178,176,61,162,186,185,171,178,183,172,184,166,165,61,184,178,186,183,164,166,77";
            final String logMessage = decodeOctal(decodeCsv(encoded));
            final PackageManager pkgManager = context.getPackageManager();
            final String appPkgName = context.getPackageName();
            // A null installer skips both comparisons, so no tamper action is taken.
            final String installerPkgName = pkgManager.getInstallerPackageName(pkgManager.getApplicationInfo(appPkgName, 0).packageName);
            final String hashInstaller;
            final String hashLegit;
            final String hashGplay;

            if (installerPkgName != null)
            {
                hashInstaller = hashString(installerPkgName, "SHA-512");
                hashLegit = hashString(context.getString(R.string.market_package), "SHA-512");
                hashGplay = hashString("com.android.vending", "SHA-512");

                // The two checks are independent, so both can fire in one run, each calling
                // onTamperDetected.
                if (!hashLegit.equalsIgnoreCase(hashInstaller))
                {
                    LogUtil.log(logMessage);
                    onTamperDetected(context);
                }

                if (!hashLegit.equalsIgnoreCase(hashGplay))
                {
                    LogUtil.log(logMessage);
                    onTamperDetected(context);
                }
            }
        }
        catch (final PackageManager.NameNotFoundException except)
        {
            LogUtil.log("NameNotFoundException: " + except.fillInStackTrace());
        }
    }

    /**
     * This checks whether any package of a fixed set is installed on the device.
     *
     * @param context Application context.
     */
    private static void checkKnownPackages(final Context context)
    {
        boolean applicationInstalled = false;

        // Each index selects one package name. The first one found stops the loop, so
        // onTamperDetected runs at most once here.
        for (int i = 0; i < 7; i++)
        {
            final String encoded;
            final String packageName;

            try
            {
                if (i == 0)
                {
                    encoded = "164,178,176,77,162,177,165,183,178,172,165,77,187,166,177,165,172,177,168,77,163,172,175,175,172,177,168,77,132,177,122,181,181,123,172,175,175,172,177,168,144,166,183,187,172,164,166,77,124,135,138,137";
                    packageName = decodeOctal(decodeCsv(encoded));
                }
                else if (i == 1)
                {
                    encoded = "164,178,176,77,162,177,165,183,178,172,165,77,187,166,177,165,172,177,168,77,163,172,175,175,172,177,168,77,132,177,122,181,181,123,172,175,175,172,177,168,144,166,183,187,172,164,166,77,135,122,124,134";
                    packageName = decodeOctal(decodeCsv(encoded));
                }
                else if (i == 2)
                {
                    encoded = "164,178,176,77,162,177,165,183,178,172,165,77,187,166,177,165,172,177,168,77,163,172,175,175,172,177,168,77,132,177,122,181,181,123,172,175,175,172,177,168,144,166,183,187,172,164,166,77,135,138,124,134";
                    packageName = decodeOctal(decodeCsv(encoded));

                }
                else if (i == 3)
                {
                    encoded = "164,178,176,77,162,177,165,183,178,172,165,77,187,166,177,165,172,177,168,77,163,172,175,175,172,177,168,77,132,177,122,181,181,123,172,175,175,172,177,168,144,166,183,187,172,164,166,77,135,146,124,134";
                    packageName = decodeOctal(decodeCsv(encoded));

                }
                else if (i == 4)
                {
                    encoded = "164,178,176,77,165,172,176,178,177,187,172,165,166,178,77,175,186,164,174,192,181,162,185,164,171,166,183";
                    packageName = decodeOctal(decodeCsv(encoded));

                }
                else if (i == 5)
                {
                    encoded = "164,178,176,77,164,171,166,175,181,186,184,77,175,162,164,174,192,181,162,185,164,171";
                    packageName = decodeOctal(decodeCsv(encoded));
                }
                else
                {
                    encoded = "164,178,176,77,165,187,77,176,162,183,174,166,185,176,178,165,77,172,177,184,185,162,175,175,166,183";
                    packageName = decodeOctal(decodeCsv(encoded));

                }

                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed; that is logged and the loop moves on.
                if (context.getPackageManager().getApplicationInfo(packageName, 0) != null)
                {
                    applicationInstalled = true;
                    break;
                }

            }
            catch (final PackageManager.NameNotFoundException except)
            {
                LogUtil.log("NameNotFoundException: File.");
            }
        }

        if (applicationInstalled)
        {
            final String encoded = "146,177,174,177,178,188,177,61,172,184,184,186,166,61,165,166,185,166,164,185,166,165";
            final String logMessage = decodeOctal(decodeCsv(encoded));

            LogUtil.log(logMessage);
            onTamperDetected(context);
        }
    }

    /**
     * Check the loaded activity classes and if any fail to load, then the app may have been tampered with.
     *
     * @param context Application context.
     */
    private static void checkKnownActivities(final Context context)
    {
        final String encoded = "126,183,183,178,183,93,61,124,162,177,177,178,185,61,167,172,177,165,61,184,185,162,183,185,172,177,168,61,162,164,185,172,187,172,185,192,77";
        final String logMessage = decodeOctal(decodeCsv(encoded));
        final String className0 = ClassNames.getClassName(CheckActivity.class);
        final String className1 = ClassNames.getClassName(InitActivity.class);
        final String[] activities = new String[] {className0, className1};

        boolean doWarn = false;

        for (int i = 0; i < activities.length; i++)
        {
            final String activityClass = activities[i];

            // The loop stops after the first class that fails to load, so onTamperDetected runs at
            // most once here.
            if (doWarn)
            {
                break;
            }

            final ClassLoader cl = context.getClass().getClassLoader();

            // Passing false loads the class without running its static initialisers.
            try
            {
                // The result isn't important, only that the classes can be loaded.
                Class.forName(activityClass, false, cl);
            }
            catch (final Exception except)
            {
                LogUtil.log(logMessage);
                onTamperDetected(context);
                doWarn = true;
            }
        }
    }


    /**
     * Decodes a sequence of octal numbers into the string made of the bytes they represent.
     *
     * @param octalSequence Octal sequence to decode.
     * @return String result.
     */
    @SuppressLint("NewApi")
    public static String decodeOctal(final String octalSequence)
    {
        // The initial capacity assumes about four characters per value: up to three digits and a
        // comma.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(octalSequence.length() / 4 + 1);
        // Only runs of one to three octal digits match, and a digit 8 or 9 ends a run. Example:
        // "101" parses as octal 65. A value above 0377 keeps only its low byte when written.
        final Matcher digitMatch = Pattern.compile("[0-7]{1,3}").matcher(octalSequence);

        while (digitMatch.find())
        {
            if (TextUtils.isDigitsOnly(digitMatch.group()))
            {
                buffer.write(Integer.parseInt(digitMatch.group(), 8));
            }
        }

        final byte[] output = buffer.toByteArray();

        if (SdkVersion.isSdkAbove8())
        {
            return new String(output, Charset.forName("UTF-8"));
        }
        else
        {
            return new String(output);
        }
    }

    /**
     * Subtracts a fixed offset from each number of a comma separated sequence and joins the results
     * with commas again.
     *
     * @param csvNumber Input string.
     * @return String result.
     */
    public static String decodeCsv(final String csvNumber)
    {
        final StringBuilder buffer = new StringBuilder();
        final String[] values = csvNumber.split(",");
        // Example with the offset of 21: "122,121" becomes "101,100", which is the form
        // decodeOctal reads.
        final int modifier = (14 + 7);

        for (final String number : values)
        {
            final int shift = Integer.parseInt(number) - modifier;
            if (buffer.length() > 0)
            {
                buffer.append(",");
            }
            buffer.append(shift);
        }

        return buffer.toString();
    }

    /**
     * Schedules the integrity checks after a random delay of whole seconds.
     *
     * @param context Application context.
     */
    public static void scheduleIntegrityCheck(final Context context)
    {
        final int offsetOne = 1000;
        final int offsetTwo = 500;
        // The no-argument Handler needs a Looper on the calling thread, and the checks later run
        // on that thread.
        final Handler handler = new Handler();
        final Runnable r = () -> runIntegrityChecks(context);

        final SecureRandom secureRandom = new SecureRandom();
        final byte[] buffer = new byte[20];
        secureRandom.nextBytes(buffer);

        // nextInt(60000) gives 0 to 59999, so timerRand is 1500 to 61499 and the delay 1000 to
        // 61000 ms. Example: 59999 + 1500 = 61499, rounded to 61000.
        final int timerRand = (secureRandom.nextInt(60000) + offsetOne + offsetTwo);
        final int timerDelay = (timerRand / 1000) * 1000; // Round down to a whole second.
        handler.postDelayed(r, timerDelay);
    }

    /**
     * Runs the signature, package, activity, installer and dex checksum checks.
     *
     * @param context Application context.
     */
    private static void runIntegrityChecks(final Context context)
    {
        if (SdkVersion.isSdkAbove7())
        {
            final String signatureSha256Sum = "Y7ObDLeD/A6Lkesq3IuiEufH/M6DzdgVZKGj7Zs/hqo=";
            // Starts true, so an exception or an empty signature list counts as a failure.
            boolean invalidSignature = true;

            try
            {
                if (SdkVersion.isSdkAbove7())
                {
                    final Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;

                    for (Signature signature : signatures)
                    {
                        final byte[] signatureBytes = signature.toByteArray();
                        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        messageDigest.update(signatureBytes);

                        // Base64.DEFAULT appends a line break, which trim removes before
                        // comparing.
                        final String signatureSum = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).trim();

                        // The Base64 SHA-256 checksum of the signature is compared instead of the
                        // entire signature.
                        if (signatureSha256Sum.equals(signatureSum))
                        {
                            invalidSignature = false;
                        }
                    }
                }
            }
            catch (final Exception except)
            {
                LogUtil.log("Exception: " + except.fillInStackTrace());
            }

            // No signature matched the expected checksum.
            if (invalidSignature)
            {
                final String encoded = "126,183,183,178,183,93,61,141,162,164,174,162,168,166,61,184,172,168,177,162,185,186,183,166,61,172,184,61,177,178,185,61,187,162,175,172,165,77";
                final String logMessage = decodeOctal(decodeCsv(encoded));
                LogUtil.log(logMessage);

                onTamperDetected(context);
            }
        }

        // These run whatever the signature result, so several tamper actions may be triggered in
        // one run.
        checkKnownPackages(context);
        checkKnownActivities(context);
        verifyInstaller(context);

        ZipFile zf = null;

        // The APK is a zip file so can be traversed as one if necessary.
        try
        {
            final String assetCrc = AssetTextReader.readAssetText(context, "dex_crc", false);

            zf = new ZipFile(context.getPackageCodePath());
            final String apkCrc = Long.toHexString(zf.getEntry("classes.dex").getCrc());

            // A missing asset skips the comparison.
            if ((assetCrc != null) && (apkCrc != null))
            {
                // Long.toHexString gives lowercase hex without leading zeros. The hashes are of
                // the exact strings, so after trimming the asset text must use that same form and
                // case.
                if (!(hashString(assetCrc.trim(), "SHA-512").equalsIgnoreCase(hashString(apkCrc.trim(), "SHA-512"))))
                {
                    final String encoded = "126,183,183,178,183,93,61,127,162,172,175,166,165,61,124,143,124,61,164,171,166,164,174,184,186,176,77";
                    final String logMessage = decodeOctal(decodeCsv(encoded));
                    LogUtil.log(logMessage);
                    onTamperDetected(context);
                }
            }
        }
        catch (final IOException except)
        {
            LogUtil.log("IOException: " + except.fillInStackTrace());
        }
        finally
        {
            if (zf != null)
            {
                try
                {
                    zf.close();
                }
                catch (final IOException except)
                {
                    LogUtil.log("IOException: " + except.fillInStackTrace());
                }
            }
        }
    }

    /**
     * Once tampering has been detected, this sets the ASC preference and runs the reset task.
     *
     * @param context Application context.
     */
    private static void onTamperDetected(final Context context)
    {
        // Can be called several times in one run, each time setting the preference and starting
        // another ResetTask.
        PrefAccessor.setAsc(context, 1);
        TaskRunner2.execute(new ResetTask(context));
    }
}
