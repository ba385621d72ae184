/*
 * Stores named profiles in one SQLite table, where each row holds a name, a Schedule timestamp and
 * a set of integer fields such as WiFi, Bluetooth, volumes and screen settings. SQLiteOpenHelper
 * calls onCreate and onUpgrade, which build the table and a name index through executeSql. Each
 * query method opens the database, reads through a cursor, then closes both in finally, so callers
 * need no open or close calls. Failures are logged and turned into defaults (0, false, null or an
 * empty list) instead of being thrown. The static helpers build ContentValues from a JSON array
 * whose element order follows the table's columns after ID.
 */
package tree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileDatabase extends SQLiteOpenHelper {
    public static final String TAG = ClassNames.getSimpleClassName(ProfileDatabase.class);

    //Table
    private final String tableName = "Profiles";

    //Columns
    private final String autosyncColumn = "Autosync";
    /**
     * Column names used by onCreate and the queries. The static JSON helpers repeat these names as
     * string literals, so renaming a column means changing both places.
     */
    private final String bluetoothColumn = "Bluetooth";
    private final String compareScheduleColumn = "Compare_Schedule";
    private final String idColumn = "ID";
    private final String networkColumn = "Network";
    private final String orientationColumn = "Orientation";
    private final String planeColumn = "Plane";
    private final String profileColumn = "Profile";
    private final String repeatColumn = "Repeat";
    private final String ringmodeColumn = "Ringmode";
    private final String scheduleColumn = "Schedule";
    private final String screenBrightnessColumn = "Screen_Brightness";
    private final String screenTimeoutColumn = "Screen_Timeout";
    private final String systemColumn = "System";
    private final String themeColumn = "Theme";
    private final String volumeAlarmColumn = "Volume_Alarm";
    private final String volumeMediaColumn = "Volume_Media";
    private final String volumeNotificationColumn = "Volume_Notification";
    private final String volumeRingtoneColumn = "Volume_Ringtone";
    private final String volumeSystemColumn = "Volume_System";
    private final String volumeVoiceColumn = "Volume_Voice";
    private final String wifiColumn = "WiFi";

    public ProfileDatabase(Context context) {
        // The database file is Profiles.db at version 1. onUpgrade runs only when this number is
        // raised above the version stored on the device.
        super(context, "Profiles.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE clause lets two rows share a name as long as Schedule or Compare_Schedule
        // differ; an insert that repeats all three is aborted. Because Profile is NOCASE, "Work"
        // and "work" count as the same name in that check and in comparisons on the column.
        executeSql(db, "CREATE TABLE IF NOT EXISTS " + tableName
                + " (" + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + profileColumn + " TEXT NOT NULL COLLATE NOCASE, "
                + scheduleColumn + " DATETIME, "
                + repeatColumn + " INTEGER, "
                + themeColumn + " INTEGER, "
                + wifiColumn + " INTEGER, "
                + networkColumn + " INTEGER, "
                + bluetoothColumn + " INTEGER, "
                + orientationColumn + " INTEGER, "
                + ringmodeColumn + " INTEGER, "
                + volumeAlarmColumn + " INTEGER, "
                + volumeMediaColumn + " INTEGER, "
                + volumeRingtoneColumn + " INTEGER, "
                + volumeVoiceColumn + " INTEGER, "
                + volumeNotificationColumn + " INTEGER, "
                + volumeSystemColumn + " INTEGER, "
                + screenBrightnessColumn + " INTEGER, "
                + screenTimeoutColumn + " INTEGER, "
                + systemColumn + " INTEGER, "
                + autosyncColumn + " INTEGER, "
                + planeColumn + " INTEGER, "
                + compareScheduleColumn + " INTEGER, UNIQUE ("
                + profileColumn + ", "
                + scheduleColumn + ", "
                + compareScheduleColumn + ") ON CONFLICT ABORT);");

        // The index uses the same NOCASE collation as the Profile column.
        executeSql(db, "CREATE INDEX PROFILE_INDEX ON "
                + tableName + " (" + profileColumn + " COLLATE NOCASE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table statement uses IF NOT EXISTS, so rerunning onCreate here keeps an existing
        // table and its rows. Any failure is logged by executeSql rather than thrown.
        if (newVersion > oldVersion) onCreate(db);
    }

    private static void executeSql(SQLiteDatabase db, String sql) {
        // Each statement runs in its own transaction. compileStatement parses the SQL first, so a
        // syntax error throws before execSQL runs. Only when both calls succeed is the transaction
        // marked successful, and endTransaction then commits; otherwise it rolls back. Errors are
        // logged, not rethrown, so onCreate still reaches its next statement.
        db.beginTransaction();
        try {
            db.compileStatement(sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (IllegalStateException e) {
            LogUtil.log("IllegalStateException: " + e.fillInStackTrace());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The column count comes from a SELECT * cursor, which reports columns even when the table has
     * no rows. With the 22 columns made in onCreate (ID through Compare_Schedule), it returns 21.
     * It returns 0 if the query fails.
     */
    public final int getLastColumnIndex() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        int columnCount;
        try {
            db = getReadableDatabase();

            cursor = db.rawQuery("SELECT * FROM " + tableName + ";", null);

            columnCount = cursor.getColumnCount();

            return columnCount - 1;
        } catch (SQLiteException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (NullPointerException e) {
            LogUtil.log("NullPointerException: " + e.fillInStackTrace());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            // Closing the database here means the next call to any method reopens it through
            // getReadableDatabase.
            if (db != null && db.isOpen()) db.close();
        }

        return 0;
    }

    /**
     * The values hold only the Profile key, so an update with them changes the name and leaves
     * every other column as it was.
     */
    public static ContentValues profileContentValues(String newName) {
        ContentValues values = new ContentValues();
        values.put("Profile", newName);
        return values;
    }

    /**
     * JSON index k maps to the (k+1)th table column, counting ID as the first; for example, index
     * 0 is Profile and index 20 is Compare_Schedule. If a read fails, the values already put are
     * still returned. For example, a 10-element array fills Profile through Volume_Alarm, then
     * getInt(10) throws and the rest are missing.
     */
    public static ContentValues contentValuesFromJson(JSONArray json) {
        ContentValues values = new ContentValues();

        try {
            values.put("Profile", json.getString(0));
            // Schedule is read as a long; hasConflictingSchedule later turns the stored value into
            // a Date as milliseconds.
            values.put("Schedule", json.getLong(1));
            values.put("Repeat", json.getInt(2));
            values.put("Theme", json.getInt(3));
            values.put("WiFi", json.getInt(4));
            values.put("Network", json.getInt(5));
            values.put("Bluetooth", json.getInt(6));
            values.put("Orientation", json.getInt(7));
            values.put("Ringmode", json.getInt(8));
            values.put("Volume_Alarm", json.getInt(9));
            values.put("Volume_Media", json.getInt(10));
            values.put("Volume_Ringtone", json.getInt(11));
            values.put("Volume_Voice", json.getInt(12));
            values.put("Volume_Notification", json.getInt(13));
            values.put("Volume_System", json.getInt(14));
            values.put("Screen_Brightness", json.getInt(15));
            values.put("Screen_Timeout", json.getInt(16));
            values.put("System", json.getInt(17));
            values.put("Autosync", json.getInt(18));
            values.put("Plane", json.getInt(19));
            values.put("Compare_Schedule", json.getInt(20));
        } catch (JSONException e) {
            LogUtil.log("JSONException: " + e.fillInStackTrace());
        }

        return values;
    }

    /**
     * Returns element 0, the same position contentValuesFromJson uses for Profile, or null if the
     * array is empty or that element can't be read.
     */
    public static String profileNameFromJson(JSONArray json) {
        String dbProfileName = null;

        try {
            dbProfileName = json.getString(0);
        } catch (JSONException e) {
            LogUtil.log("JSONException: " + e.fillInStackTrace());
        }

        return dbProfileName;
    }

    /**
     * Returns a flat list, not one entry per profile. For each row in ID order, it adds every
     * column as a string, with NULL columns added as null.
     */
    public final List<String> getAllProfiles() {
        List<String> profileList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            cursor = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY " + idColumn + " ASC;", null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        profileList.add(cursor.getString(i));
                    }
                    // Dropping the last value added removes the Compare_Schedule column, so each
                    // row contributes 21 entries (ID through Plane). Two rows give 42 entries.
                    profileList.remove(profileList.size() - 1);

                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (NullPointerException e) {
            LogUtil.log("NullPointerException: " + e.fillInStackTrace());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }

        return profileList;
    }

    public final String getProfileNameByCompareSchedule(int compareSchedule) {
        String dbProfileName = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // Casting the column to text lets the int argument, bound as a string, match stored
            // integers; for example, 3 becomes "3".
            cursor = db.rawQuery("SELECT " + profileColumn + " FROM " + tableName + " WHERE CAST(" + compareScheduleColumn + " AS TEXT) = ?;", new String[]{String.valueOf(compareSchedule)});

            if (cursor.moveToFirst()) {
                while (true) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Only the Profile column is selected, and each row overwrites the
                        // variable. With several matches, the name from the last row the cursor
                        // returns wins, and no ORDER BY fixes that order. The result is null when
                        // nothing matches.
                        dbProfileName = cursor.getString(i);
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        } catch (SQLiteException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (NullPointerException e) {
            LogUtil.log("NullPointerException: " + e.fillInStackTrace());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }

        return dbProfileName;
    }

    /**
     * The number of bound arguments must match the placeholders in query. A non-null searchValue
     * with compareSchedule -1 binds one value; any other compareSchedule binds searchValue then
     * compareSchedule. A null searchValue binds nothing and ignores compareSchedule. The method
     * returns 0 on error.
     */
    public final int countRows(String query, String searchValue, int compareSchedule) {
        int rowCount = 0;

        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            if (searchValue != null) {
                cursor = compareSchedule == -1 ?
                        db.rawQuery(query, new String[]{searchValue}) :
                        db.rawQuery(query, new String[]{searchValue, String.valueOf(compareSchedule)});
            } else {
                cursor = db.rawQuery(query, null);
            }

            if (cursor != null) {
                rowCount = cursor.getCount();
            }
        } catch (SQLiteException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (NullPointerException e) {
            LogUtil.log("NullPointerException: " + e.fillInStackTrace());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }

        return rowCount;
    }

    public final boolean profileExists(String searchProfileName) {
        // Compares lower() of both sides, so the match ignores case. Passing -1 keeps countRows to
        // the single bound argument.
        return countRows("SELECT * FROM " + tableName + " WHERE lower(" + profileColumn + ") = lower(?);", searchProfileName, -1) > 0;
    }

    /**
     * currentSchedule is a time of day written as an HHmm integer, such as 705 for 07:05. The
     * method reports whether any row for another profile has a Schedule with the same hour and
     * minute, whatever its date.
     */
    public final boolean hasConflictingSchedule(String currentProfileName, int currentSchedule) {
        boolean hasConflictingSchedule = false;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            // Profile is declared NOCASE, so this != treats names that differ only in case as
            // equal and excludes them too.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + profileColumn + " != ?", new String[]{currentProfileName});

            if (cursor.moveToFirst()) {
                // Only taken over once every row has been read
                boolean matchFound = false;
                while (true) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Each pass reads the Schedule column at index 2 as milliseconds, formats
                        // it as "HHmm" and parses the text as an int. For example, 07:05 becomes
                        // "0705", then 705, and is compared with currentSchedule.
                        int rowTime = Integer.parseInt(FormatUtils.formatDate(new Date(cursor.getLong(2)), "HHmm"));

                        if (rowTime == currentSchedule) {
                            matchFound = true;
                            break;
                        }
                    }

                    if (!cursor.moveToNext()) {
                        hasConflictingSchedule = matchFound;
                        break;
                    }
                }
            }
        } catch (SQLiteException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (NullPointerException e) {
            LogUtil.log("NullPointerException: " + e.fillInStackTrace());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }

        return hasConflictingSchedule;
    }

    /**
     * Runs a caller-supplied query with either no bound argument or only whereValue. It adds every
     * column of every row, in cursor order, to one flat list. The list is empty when there are no
     * rows or the query fails.
     */
    public final List<String> queryColumnValues(String query, String whereValue) {
        List<String> valueList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();

            cursor = whereValue != null ?
                    db.rawQuery(query, new String[]{whereValue}) :
                    db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        valueList.add(cursor.getString(i));
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            LogUtil.log("SQLiteException: " + e.fillInStackTrace());
        } catch (NullPointerException e) {
            LogUtil.log("NullPointerException: " + e.fillInStackTrace());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
        }

        return valueList;
    }
}
