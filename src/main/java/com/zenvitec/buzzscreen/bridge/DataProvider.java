/*
 * Serves string values to other apps through a content provider, keyed by the last segment of the
 * URI. Insert stores the ContentValues entry under that key in shared preferences, and query
 * returns it as a one-row KEY/VAL cursor. onCreate must run Prefs.init before any insert or query
 * reaches Prefs. Delete and update change nothing and report zero rows.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class DataProvider extends ContentProvider {
    private static final String TAG = DataProvider.class.getSimpleName();

    public DataProvider() {
    }

    @Override
    public boolean onCreate() {
        Prefs.init(getContext(), "BridgeDataProvider");
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Logger.d(TAG, "insert called : " + uri + ", " + contentValues.toString());

        // The key comes from the URI, and the ContentValues entry must use that same key, as
        // DataStorage.put does.
        String key = uri.getLastPathSegment();
        String value = contentValues.getAsString(key);
        Prefs.putString(key, value);

        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.d(TAG, "query called : " + uri);

        String key = uri.getLastPathSegment();
        String val = Prefs.getString(key, null);

        Logger.d(TAG, "query result : " + key + ", " + val);

        MatrixCursor cursor = null;
        // A missing key yields a null cursor rather than an empty one, which readFirstValue in
        // DataStorage treats as not found.
        if(val != null) {
            cursor = new MatrixCursor(new String[]{"KEY", "VAL"}, 2);
            cursor.addRow(new String[]{key, val});
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
