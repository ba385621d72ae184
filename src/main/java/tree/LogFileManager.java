/*
 * Manages the app's log files on disk: dated log and SHA-512 hash files in the primary
 * app-specific external directory, one log in internal storage, and clean-up of expired files.
 * writeLogWithHash chooses the external or internal path from preferences. External writes go
 * through writeTextToFile, which finds the directory with getExternalLogDirs. Two AppState fields
 * carry state between calls: deleteMode selects how deleteExpiredLogs picks files, and
 * archiveChecked makes archiveOldLogs run once. The class also reads a password quality value from
 * an XML stream and copies a file with a root shell command.
 */
package tree;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import au.com.lorsaro.droidset.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Centralise file input / output operation for log files and SHA-512 files.
 */
public class LogFileManager {
    private static final String TAG = ClassNames.getSimpleClassName(LogFileManager.class);

    /**
     * deleteExpiredLogs sets AppState.archiveChecked, so later calls return at once. Mode 3
     * switches deleteExpiredLogs to age-based retention instead of deleting today's files by name,
     * for this run only.
     */
    public static void archiveOldLogs(Context context) {
        // archiveChecked stays false when no external directory is found, because
        // deleteExpiredLogs is then never reached, so a later call tries again.
        if (AppState.archiveChecked) return;
        if (LogAutoDeleteUtils.isLogAutoDeleteEnabled(context)) {
            AppState.deleteMode = 3;
            File[] extRoot = getExternalLogDirs(context);

            // Only the first entry, the primary external directory, is pruned; any other volume
            // listed by getExternalLogDirs is left alone.
            if (extRoot != null
                    && extRoot[0].length() > 0)
                deleteExpiredLogs(context, extRoot[0]);
            AppState.deleteMode = 0;
        }
    }

    public static void writeLogWithHash(Context context, String data) {
        if (PrefAccessor.isLogAutoSave(context)) {
            // Appends the entry to today's dated file in the primary external directory;
            // writeTextToFile adds the line separator because no sub-directory is given.
            writeTextToFile(context, data, null, getLogFileName(context), true);
            // also save hash
            String hash = computeLogHash(context);

            // The digest covers the whole log as it stands after this append, and the hash file is
            // overwritten rather than appended, so it holds one value for the current log. When
            // computeLogHash returns null the old hash file is left as it was.
            if (hash != null) writeTextToFile(context, hash, null, getHashFileName(context), false);
        } else writeInternalLog(context, data, true);
    }

    public static File[] getExternalLogDirs(Context context) {
        File[] extRoot = null;

        try {
            // With a null type the result holds one app-specific files directory per external
            // volume; index 0 is the primary one, which every caller here uses.
            extRoot = ContextCompat.getExternalFilesDirs(context, null);
        } catch (NoSuchMethodError e) {
            // The error is logged and null is returned, so callers must check for null before
            // indexing.
            LogUtil.log("NoSuchMethodError: " + e.fillInStackTrace());
        }

        return extRoot;
    }

    public static String getLogFileName(Context context) {
        // The name embeds the current date formatted with FormatUtils.currentDateStamp(), so each
        // date stamp gets its own log; getHashFileName uses the same stem with a .SHA-512 suffix
        // so the two files pair up.
        return context.getPackageName() + "_"
                + FormatUtils.formatDate(Calendar.getInstance().getTime(),
                FormatUtils.currentDateStamp()) + ".log";
    }

    public static String getDeviceSuffix() {
        return "device";
    }

    public static String getHashFileName(Context context) {
        return context.getPackageName() + "_"
                + FormatUtils.formatDate(Calendar.getInstance().getTime(),
                FormatUtils.currentDateStamp()) + ".SHA-512";
    }

    /**
     * Returns the IntegrityChecker SHA-512 digest of today's external log, or null when there is
     * no external directory or the log has zero length, which File.length also reports for a file
     * that doesn't exist.
     */
    public static String computeLogHash(Context context) {
        File[] extRoot = getExternalLogDirs(context);

        if (extRoot != null
                && extRoot[0].length() > 0) {
            File logDir = new File(extRoot[0].toString());

            if (logDir.length() > 0) {
                String logFileName = getLogFileName(context);
                File logFile = new File(logDir, logFileName);

                if (logFile.length() > 0) return IntegrityChecker.hashFile(logFile, "SHA-512");
            }
        }

        return null;
    }

    /**
     * Unlike the dated names above, these names come from the fixed getDeviceSuffix, so they don't
     * change from day to day.
     */
    public static String getDeviceLogFileName(Context context) {
        return context.getPackageName() + "_" + getDeviceSuffix() + ".log";
    }

    public static String getDeviceHashFileName(Context context) {
        return context.getPackageName() + "_" + getDeviceSuffix() + ".SHA-512";
    }

    public static void deleteFile(File file) {
        // Missing, read-only and directory paths are skipped; the result of delete is ignored, so
        // the caller can't tell whether the file went.
        if (file.exists()
                && file.canWrite()
                && !file.isDirectory()) {
            try {
                file.delete();
            } catch (Exception e) {
                LogUtil.log("Exception: " + e.fillInStackTrace());
            }
        }
    }

    /**
     * Maps the auto-delete preference to days kept: 0 or less gives 1, 1 to 3 pass through
     * unchanged, 4 gives 7, 5 gives 14, 6 gives 28, and 7 or more gives 56. For example a stored 5
     * keeps files for 14 days.
     */
    private static int getLogRetentionDays(Context context) {
        int days = PrefAccessor.getLogAutoDelete(context);

        if (days <= 0) {
            days = 1;
        } else if (days == 4) {
            days = 7;
        } else if (days == 5) {
            days = 14;
        } else if (days == 6) {
            days = 28;
        } else if (days == 7) {
            days = 56; // 8 weeks
        } else if (days > 7) {
            days = 56;
        }

        return days;
    }

    public static void deleteExpiredLogs(Context context, File directory) {
        // Returns without setting archiveChecked when storage isn't mounted or directory is null.
        if (!isExtStorageMounted() || directory == null) return;
        int numDaysToKeep = 1;

        // In any other mode numDaysToKeep stays 1 but is not read, because only mode 3 compares
        // ages.
        if (AppState.deleteMode == 3) numDaysToKeep = getLogRetentionDays(context);

        if (directory.exists()
                && directory.canWrite()
                && directory.isDirectory()) {
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) continue;
                    if (AppState.deleteMode == 3) {
                        // Age in milliseconds against days times 86400000: with 14 days kept, a
                        // file last modified 15 days ago is 1296000000 ms old, over the 1209600000
                        // limit, and is deleted. The long literal matters because 56 days,
                        // 4838400000 ms, is beyond int range.
                        if ((new Date().getTime() - file.lastModified()) > (numDaysToKeep * 86400000L)) {
                            file.delete();
                        }
                    } else {
                        // Outside mode 3 only today's log and hash files are removed, matched by
                        // name ignoring case, whatever their age.
                        if (file.getName().equalsIgnoreCase(getLogFileName(context))) file.delete();
                        if (file.getName().equalsIgnoreCase(getHashFileName(context))) file.delete();
                    }
                }
            }
        }

        // Set even when the directory is missing or not writable, so archiveOldLogs won't try
        // again.
        AppState.archiveChecked = true;
    }

    public static void deleteDirectory(File directory) {
        // Only plain files at the top level are removed; if a sub-directory remains, the final
        // delete fails because File.delete won't remove a non-empty directory.
        if (!isExtStorageMounted()) return;

        if (directory.exists()
                && directory.canWrite()
                && directory.isDirectory()) {
            File[] files = directory.listFiles();

            if (files != null) {
                for (File file : files) {
                    if (file == null) continue;
                    if (file.isDirectory()) continue;
                    file.delete();
                }
            }

            directory.delete();
        }
    }

    public static void copyLogFileWithShell(Context context, String source, String fileName) {
        File[] extRoot = getExternalLogDirs(context);

        if (extRoot != null
                && extRoot[0].length() > 0) {
            File targetDir = new File(extRoot[0].toString());

            if (targetDir.canWrite()) {
                try {
                    // Runs cp through RootChecker.runSuCommand, copying source/fileName to the
                    // same name in the primary external directory; any exception is only logged.
                    RootChecker.runSuCommand("-c", "cp " + source + "/" + fileName + " " + targetDir + "/" + fileName);
                } catch (Exception e) {
                    LogUtil.log("Exception: " + e.fillInStackTrace());
                }
            }
        }
    }

    /**
     * Scans the XML stream for active-password start tags and reads their quality attribute; when
     * several appear the last one wins. Returns 0 if there is no such tag, the attribute is absent
     * or not all digits, or parsing fails before one is found. The stream is not closed here.
     */
    public static int getPasswordQuality(InputStream inputStream) {
        int quality = 0;
        XmlPullParserFactory factory;
        XmlPullParser parser;
        int event;
        String name;
        String passwordQuality = null;

        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events, so name is only used under the START_TAG
                // check.
                event = parser.getEventType();
                name = parser.getName();

                if (event == XmlPullParser.START_TAG) {
                    if (name.contentEquals("active-password")) {
                        passwordQuality = parser.getAttributeValue(null, "quality");
                    }
                }

                event = parser.next();
            }
        } catch (IOException e) {
            LogUtil.log("IOException: " + e.fillInStackTrace());
        } catch (XmlPullParserException e) {
            LogUtil.log("XmlPullParserException: " + e.fillInStackTrace());
        }

        if (passwordQuality != null
                && TextUtils.isDigitsOnly(passwordQuality)) quality = Integer.parseInt(passwordQuality);

        return quality;
    }

    /**
     * Reads the whole internal log, creating an empty file if none exists, ends each line with
     * AppState.lineSeparator and trims the result. The not_available string comes back when the
     * directory or file can't be read or any exception is thrown.
     */
    public static String readLog(Context context) {
        BufferedReader bufReader = null;
        StringBuilder builder;
        String line;
        File logDir;
        String result = null;
        String logFileName;
        File logFile;

        try {
            builder = new StringBuilder();
            logDir = new File(context.getFilesDir().getPath());

            if (!logDir.canRead()) return context.getString(R.string.not_available);
            logFileName = context.getPackageName() + ".log";
            if (logFileName == null) return context.getString(R.string.not_available);
            logFile = new File(logDir, logFileName);
            if (!logFile.exists()) logFile.createNewFile();
            if (!logFile.canRead()) return context.getString(R.string.not_available);
            // UTF-8 matches the encoding the writers below use; 8192 is the buffer size in chars.
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"), 8192);

            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
                builder.append(AppState.lineSeparator);
            }

            result = builder.toString();
        } catch (Exception e) {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    LogUtil.log("IOException: " + e.fillInStackTrace());
                }
            }
        }

        if (result != null) result = result.trim();
        else result = context.getString(R.string.not_available);

        return result;
    }

    public static void writeTextToFile(Context context, String data, String targetDir, String name, boolean append) {
        BufferedWriter bufWriter = null;

        try {
            // Nothing is written while external storage isn't mounted, and the caller isn't told.
            if (!isExtStorageMounted()) return;
            File[] extRoot = getExternalLogDirs(context);

            if (extRoot != null
                    && extRoot[0].length() > 0) {
                File extRootDir;

                // targetDir is joined as a relative path under the primary external directory and
                // created with mkdirs when missing.
                if (targetDir != null) extRootDir = new File(extRoot[0].toString() + "/" + targetDir);
                else extRootDir = new File(extRoot[0].toString());

                if (!extRootDir.exists()) extRootDir.mkdirs();

                if (extRootDir.canWrite()) {
                    File logFile = new File(extRootDir, name);
                    bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, append), "UTF-8"), 8192);

                    // files in a sub-directory are written as they are, log entries end with a line separator
                    if (targetDir != null) bufWriter.write(data);
                    else bufWriter.write(data + AppState.lineSeparator);
                    bufWriter.flush();
                }
            }
        } catch (Exception e) {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException e) {
                    LogUtil.log("IOException: " + e.fillInStackTrace());
                }
            }
        }
    }

    /**
     * Writes to packageName.log in internal storage, the file readLog reads. A null data writes no
     * text, though opening the stream still creates the file or, when not appending, empties it.
     */
    public static void writeInternalLog(Context context, String data, boolean append) {
        BufferedWriter bufWriter = null;

        try {
            File logDir = new File(context.getFilesDir().getPath());

            if (!logDir.exists()) logDir.mkdirs();
            if (!logDir.canWrite()) return;
            String logFileName = context.getPackageName() + ".log";

            for (File file : logDir.listFiles()) {
                if (file.getName().equalsIgnoreCase(logFileName)) {
                    // Once the log passes 128000 bytes the next write overwrites it from the
                    // start, which keeps the file's size bounded.
                    if ((new Date().getTime() - file.lastModified()) == 1000
                            || file.length() > 128000) {
                        append = false;
                        break;
                    }
                }
            }

            if (logFileName == null) return;
            if (data == null) data = "";
            else data += AppState.lineSeparator;
            AppState.logWritten = false;
            File logFile = new File(logDir, logFileName);
            bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, append), "UTF-8"), 8192);

            bufWriter.write(data);
            bufWriter.flush();
        } catch (Exception e) {
            LogUtil.log("Exception: " + e.fillInStackTrace());
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException e) {
                    LogUtil.log("IOException: " + e.fillInStackTrace());
                }
            }
        }
    }

    private static boolean isExtStorageMounted() {
        // Compares with the value of Environment.MEDIA_MOUNTED; read-only or removed storage
        // counts as not mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

}
