/*
 * Queries internal-storage audio marked as music and returns the file path or the id from the
 * first matching row. Both methods run the same query and close the cursor themselves.
 */
package tree;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class MediaQuery {

    private static String[] projection() {
        // "*" requests every column, so both _data and _id are available.
        return new String[] { "*" };
    }

    public static String getMusicPath(final Context context) {
        String filePath = null;
        final ContentResolver musicResolver = context.getContentResolver();
        final Uri musicUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        // With no sort order given, the first row is whatever the provider returns first.
        final Cursor cursor = musicResolver.query(musicUri, projection(), "is_music = 1", null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndex is looked up by name because the wildcard projection gives no
                    // fixed column order.
                    filePath = cursor.getString(cursor.getColumnIndex("_data"));
                }
            } finally {
                // The finally block closes the cursor even if reading the row throws.
                cursor.close();
            }
        }

        return filePath;
    }

    public static int getMusicId(final Context context) {
        // 0 is returned when the cursor is null or has no rows.
        int id = 0;
        final ContentResolver musicResolver = context.getContentResolver();
        final Uri musicUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        final Cursor cursor = musicResolver.query(musicUri, projection(), "is_music = 1", null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }

        return id;
    }
}
