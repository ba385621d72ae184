/*
 * Rewrites stored preferences from an older layout into the current one in a single background
 * pass with no result. It deletes a set of obsolete keys outright, remaps the theme and log
 * auto-delete values, and converts list choices stored as digit strings into integers that are
 * shifted down by one and clamped. It also copies a group of integer preferences to renamed keys.
 * Each converted old key is removed after the new value is written, except prefLogAutoDelete,
 * which keeps its key but becomes an integer. A String-type check keeps that entry from being
 * remapped again.
 */
package tree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public final class PreferenceMigrationTask extends AsyncTask<Void, Void, Void> {

    /**
     * If the context has been collected by the time the task runs, nothing is migrated.
     */
    protected final WeakReference<Context> contextRef;

    public PreferenceMigrationTask(final Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected final Void doInBackground(Void... params) {
        final Context context = this.contextRef.get();
        if (context != null) {
            // Used only to test for presence and stored type; all reads and writes go through the
            // Preferences helpers.
            final SharedPreferences defPref =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // These keys are dropped with no replacement value.
            Preferences.remove2(context, "fromActivity");
            Preferences.remove2(context, "prefDeviceAdmin");
            Preferences.remove2(context, "prefSecurityConfig");
            Preferences.remove2(context, "prefScreenLockCat");
            Preferences.remove2(context, "prefScreenUnlockCat");
            Preferences.remove2(context, "timeoutInternal");
            Preferences.remove2(context, "prefLogDateFormat");
            Preferences.remove2(context, "prefLangSystem");

            if (defPref.contains("prefAppTheme")) {
                // Only an integer-typed theme is converted; any other type reaches the removal
                // below without a prefTheme being written.
                if (PrefAccessor.hasIntegerPref(defPref, "prefAppTheme")) {
                    int oldTheme = Preferences.getInt2(context, "prefAppTheme", 0);

                    // Move the old theme value to the new key, shifted down by one.
                    if (oldTheme == 3) {
                        oldTheme = 2;
                    } else if (oldTheme == 2) {
                        oldTheme = 1;
                    } else if (oldTheme == 1) {
                        oldTheme = 0;
                    }
                    // 0 and values above 3 are written unchanged, so old 1 and old 0 both end as
                    // 0.
                    Preferences.putInt2(context, "prefTheme", oldTheme);
                }
                // Removed in every case once present, converted or not.
                Preferences.remove2(context, "prefAppTheme");
            }

            if (defPref.contains("prefLogAutoDelete")) {
                // The loop finds the stored type of prefLogAutoDelete, since SharedPreferences has
                // no direct type query; found is set only for a String.
                Map<String, ?> keys = defPref.getAll();
                boolean found = false;
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    if (entry.getKey().equals("prefLogAutoDelete")) {
                        if (entry.getValue().getClass().equals(String.class)) {
                            found = true;
                            break;
                        }
                    }
                }

                // The converted value is written back under the same key as an integer, so a later
                // run finds no String there and skips the remap.
                if (found) {
                    String oldVal = Preferences.getString2(context, "prefLogAutoDelete", null);
                    if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                        int oldValVal = Integer.parseInt(oldVal);
                        // 7, 14, 28 and 56 become 4, 5, 6 and 7; any other digit string is stored
                        // as its own number, for example "3" becomes 3.
                        if (oldValVal == 7) {
                            oldValVal = 4;
                        } else if (oldValVal == 14) {
                            oldValVal = 5;
                        } else if (oldValVal == 28) {
                            oldValVal = 6;
                        } else if (oldValVal == 56) {
                            oldValVal = 7;
                        }
                        Preferences.putInt2(context, "prefLogAutoDelete", oldValVal);
                    }
                }
            }

            // The old string becomes old minus one, clamped to 0..4, under the new key, and the
            // old key is then removed: "1" gives 0, "0" gives 0 after clamping -1, and "9" gives
            // 4. Absent or non-digit values are left in place untouched.
            String oldVal = Preferences.getString2(context, "prefAutosync", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                int oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 4) {
                    oldValVal = 4;
                }
                Preferences.putInt2(context, "autosync", oldValVal);
                Preferences.remove2(context, "prefAutosync");
            }
            // Same conversion with an upper bound of 8, so "12" becomes 8.
            oldVal = Preferences.getString2(context, "prefBattery", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                int oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 8) {
                    oldValVal = 8;
                }
                Preferences.putInt2(context, "battery", oldValVal);
                Preferences.remove2(context, "prefBattery");
            }

            oldVal = Preferences.getString2(context, "prefGps", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                int oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 7) {
                    oldValVal = 7;
                }
                Preferences.putInt2(context, "gps", oldValVal);
                Preferences.remove2(context, "prefGps");
            }

            // Shared by all the remaining conversions; each step assigns it before reading.
            int oldValVal;

            // The value moves to a differently named key, with the same minus-one step and a cap
            // of 7.
            oldVal = Preferences.getString2(context, "prefPhoneStateListener", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 7) {
                    oldValVal = 7;
                }
                Preferences.putInt2(context, "networkStateListener", oldValVal);
                Preferences.remove2(context, "prefPhoneStateListener");
            }

            oldVal = Preferences.getString2(context, "prefProcessor", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 5) {
                    oldValVal = 5;
                }
                Preferences.putInt2(context, "cpu", oldValVal);
                Preferences.remove2(context, "prefProcessor");
            }

            oldVal = Preferences.getString2(context, "prefScreenLock", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 3) {
                    oldValVal = 3;
                }
                Preferences.putInt2(context, "screenLock", oldValVal);
                Preferences.remove2(context, "prefScreenLock");
            }

            // Integer values are copied unchanged. The -1 default doubles as the absent marker, so
            // a stored -1 is neither copied nor removed.
            oldValVal = Preferences.getInt2(context, "prefLockMovementSensitivity", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "lockFaceSensitivity", oldValVal);
                Preferences.remove2(context, "prefLockMovementSensitivity");
            }

            oldValVal = Preferences.getInt2(context, "prefLockShakeCount", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "lockShakeCount", oldValVal);
                Preferences.remove2(context, "prefLockShakeCount");
            }

            oldValVal = Preferences.getInt2(context, "prefLockShakeExpiry", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "lockShakeExpiry", oldValVal);
                Preferences.remove2(context, "prefLockShakeExpiry");
            }

            oldValVal = Preferences.getInt2(context, "prefLockShakeStrength", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "lockShakeStrength", oldValVal);
                Preferences.remove2(context, "prefLockShakeStrength");
            }

            oldValVal = Preferences.getInt2(context, "prefLockWaveCount", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "lockWaveCount", oldValVal);
                Preferences.remove2(context, "prefLockWaveCount");
            }

            oldValVal = Preferences.getInt2(context, "prefLockWaveExpiry", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "lockWaveExpiry", oldValVal);
                Preferences.remove2(context, "prefLockWaveExpiry");
            }

            oldVal = Preferences.getString2(context, "prefScreenUnlock", null);
            if ((oldVal != null) && TextUtils.isDigitsOnly(oldVal)) {
                oldValVal = Integer.parseInt(oldVal);
                oldValVal--;
                if (oldValVal < 0) {
                    oldValVal = 0;
                }
                if (oldValVal > 3) {
                    oldValVal = 3;
                }
                Preferences.putInt2(context, "screenUnlock", oldValVal);
                Preferences.remove2(context, "prefScreenUnlock");
            }

            // The movement sensitivity value is copied unchanged to the face sensitivity key, just
            // as for the lock variant.
            oldValVal =
                    Preferences.getInt2(context, "prefUnlockMovementSensitivity", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "unlockFaceSensitivity", oldValVal);
                Preferences.remove2(context, "prefUnlockMovementSensitivity");
            }

            oldValVal = Preferences.getInt2(context, "prefUnlockShakeCount", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "unlockShakeCount", oldValVal);
                Preferences.remove2(context, "prefUnlockShakeCount");
            }

            oldValVal = Preferences.getInt2(context, "prefUnlockShakeExpiry", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "unlockShakeExpiry", oldValVal);
                Preferences.remove2(context, "prefUnlockShakeExpiry");
            }

            oldValVal = Preferences.getInt2(context, "prefUnlockShakeStrength", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "unlockShakeStrength", oldValVal);
                Preferences.remove2(context, "prefUnlockShakeStrength");
            }

            oldValVal = Preferences.getInt2(context, "prefUnlockWaveCount", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "unlockWaveCount", oldValVal);
                Preferences.remove2(context, "prefUnlockWaveCount");
            }

            oldValVal = Preferences.getInt2(context, "prefUnlockWaveExpiry", -1);
            if (oldValVal != -1) {
                Preferences.putInt2(context, "unlockWaveExpiry", oldValVal);
                Preferences.remove2(context, "prefUnlockWaveExpiry");
            }
        }

        return null;
    }
}
