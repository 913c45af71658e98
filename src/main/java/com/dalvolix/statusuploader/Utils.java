package com.dalvolix.statusuploader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";
    private static final String DATA_COLUMN = "_data";

    /**
     * Formats a duration as m:ss, so 65000 gives "1:05".
     */
    public static String formatMillis(long millis) {
        // Integer division drops the remainder, so 65999 ms counts as 65 s.
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * The file path behind a picked file:// or content:// URI, or null where there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // The scheme is compared ignoring case, and the path is returned without checking that the
        // file exists.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A media document id looks like "video:42".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            // The last colon-separated part is the row id, so "video:42" queries _ID=42 in the
            // external video table. An id with no colon is used whole.
            return getDataColumn(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media._ID + "=?", new String[]{parts[parts.length - 1]});
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // try-with-resources closes the cursor on every path and skips closing when query returns
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{DATA_COLUMN}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider has no _data column; the catch
                // below turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(DATA_COLUMN));
            }
        } catch (Exception e) {
            // Any failure, a SecurityException included, is only logged, and the method then
            // returns null.
            log("getPath: " + e.getMessage());
        }
        return null;
    }
}
