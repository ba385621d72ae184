package tree;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Our local contact database. Allows querying for a given phone number
 * and returning whether or not a contact with that phone number is present
 *
 */
public final class ContactLookup {
    // the permissions we need for this lookup
    private final String[] permissions = new String[]{
            android.Manifest.permission.READ_CONTACTS,
    }; // end permissions list

    // app member
    private final String tag = "LocalContactDb";

    // tracks the current activity used for permission access
    private final ActivityTracker activityTracker = ActivityTracker.getInstance();

    private final PermissionHelper permissionHelper = new PermissionHelper();

    /**
     * Lookup if a contact has already been saved for the received phone number
     *
     * @param phoneNumber The phone number to check
     * @return boolean TRUE if contact exists, FALSE otherwise
     */
    public boolean hasContact(final Context context, final String phoneNumber) {
        // Above API 22, contacts can be read only after the runtime permission check. Older
        // versions read them directly.
        if (SdkVersion.isSdkAbove22() == true) {
            // activity for permission access
            Activity activity = null;

            // check if set
            if (activityTracker.activity != null) {
                activity = activityTracker.activity;
            }

            // check the needed permissions before reading the contacts
            if (PermissionHelper.checkPermissions(activity, context, 253, permissions) == true) {
                return containsPhoneNumber(context, phoneNumber);
            }
        } else {
            return containsPhoneNumber(context, phoneNumber);
        } // end Android M above check

        // Reached only when the permission is not granted, so false here means "unknown", not
        // "absent".
        return false;
    } // end hasContact method

    private static boolean containsPhoneNumber(final Context context, final String phoneNumber) {
        boolean isFound = false;
        // Every contact is scanned, and a second query is made per contact that reports a phone
        // number. The cost grows with the size of the contact list.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        // A null number or a failed query skips the search and returns false. The cursor is still
        // closed below.
        if (phoneNumber != null && cursor != null) {
            Cursor phones = null;
            String phoneNumberSt = null;
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String contactId = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts._ID));
                        cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        String hasPhone = cursor
                                .getString(cursor
                                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed only when it holds
                        // digits.
                        if (hasPhone != null && TextUtils.isDigitsOnly(hasPhone) == true) {
                            if (Integer.parseInt(hasPhone) > 0) {
                                // release the previous contact's phone cursor
                                if (phones != null) {
                                    phones.close();
                                }
                                // contact has phone number
                                phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                + " = ?", new String[]{contactId}, null);
                                if (phones != null) {
                                    while (phones.moveToNext()) {
                                        phoneNumberSt = phones
                                                .getString(phones
                                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                                        if (phoneNumberSt != null) {
                                            // PhoneNumberUtils.compare matches loosely, so the
                                            // same number written with different formatting still
                                            // counts as a match.
                                            isFound = PhoneNumberUtils.compare(phoneNumber,
                                                    phoneNumberSt);

                                            if (isFound == true) {
                                                // breakout of needles search, haystack located
                                                break;
                                            }
                                        } // end temp string null check
                                    } // end phone cursor loop
                                } // end phone not null check
                            } // end hasPhone > 0
                        } // end isDigitsOnly check

                        // a match was found, break out of the contacts loop
                        if (isFound == true) {
                            break;
                        }
                    } // end contacts cursor loop
                }
            } catch (Exception e) {
                // Any failure during the scan is logged, and the result found so far is returned.
                // The finally block still closes both cursors.
                LogUtil.log("Exception: " + e.fillInStackTrace());
            } finally {
                if (phones != null) {
                    phones.close();
                } // end null check
                cursor.close();
            } // end cursor access try/catch block
            return isFound;
        }

        if (cursor != null) {
            cursor.close();
        } // end null cursor check

        return isFound;
    }
} // end ContactLookup class
