/*
 * Reads and writes string values through this app's DataProvider and a partner package's
 * DataProvider, choosing the route by key prefix. Each authority is a package name plus the
 * provider's simple class name, and each key becomes the URI's last path segment. Keys with the
 * sync prefix are also written to the partner, and are copied locally when only the partner has
 * them. Keys with the local-only prefix never reach the partner. Partner calls use a fresh
 * AsyncQueryHandler per call, whose worker prints exceptions instead of throwing them.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class DataStorage {
    private static final String TAG = DataStorage.class.getSimpleName();

    public static final String LOCAL_ONLY_PREFIX = "ds_local_only_";
    public static final String LOCAL_SYNC_PREFIX = "ds_local_sync_";

    public interface AsyncQueryListener {
        public void onQueryComplete(String result);
    }

    private ContentResolver resolver;
    private String localAuthority;
    private String partnerAuthority;

    /**
     * Reduces a partner query to its first value and passes it to an optional listener on the
     * thread that created the handler.
     */
    private static class DataStorageAsyncQueryHandler extends AsyncQueryHandler {
        private AsyncQueryListener listener;
        DataStorageAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        private void setListener(AsyncQueryListener listener) {
            this.listener = listener;
        }

        protected class DataStorageWorkerHandler extends WorkerHandler {
            DataStorageWorkerHandler(Looper looper) {
                super(looper);
            }

            /**
             * Any exception from a provider call on the worker thread is printed and dropped, so
             * the caller gets no callback for that operation.
             */
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Handler createHandler(Looper looper) {
            return new DataStorageWorkerHandler(looper);
        }

        /**
         * A null cursor, or one that does not have exactly one row, gives a null result.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            String result = readFirstValue(cursor);
            if (listener != null) {
                listener.onQueryComplete(result);
            }
        }
    }

    public DataStorage(Context context, String partnerPackage) {
        resolver = context.getContentResolver();
        localAuthority = context.getPackageName() + "." + DataProvider.class.getSimpleName();
        partnerAuthority = partnerPackage + "." + DataProvider.class.getSimpleName();
    }

    /**
     * The local write is synchronous. For sync keys the same values then go to the partner in the
     * background with no listener, so a partner failure never reaches the caller.
     */
    public void put(String key, String value) {
        Uri uri = buildUri(localAuthority, key);
        ContentValues values = new ContentValues();
        values.put(key, value);
        resolver.insert(uri, values);
        if (isLocalSyncKey(key)) {
            uri = buildUri(partnerAuthority, key);
            DataStorageAsyncQueryHandler queryHandler = new DataStorageAsyncQueryHandler(resolver);
            queryHandler.startInsert(-1, null, uri, values);
        }
    }

    /**
     * Tries the local provider first, then the partner unless the key is local-only, and the first
     * non-null value wins. Example: ds_local_sync_x is missing locally but present at the partner,
     * so the partner value is returned and also stored locally, and the next get is answered
     * locally.
     */
    public String get(String key) {
        String result = null;

        String[] authorities = {localAuthority, partnerAuthority};
        for (String authority : authorities) {

            //skip the partner provider call if only local storage is allowed
            if (isLocalOnlyKey(key) && authority.equals(partnerAuthority)) {
                continue;
            }

            Uri uri = buildUri(authority, key);
            Cursor cursor = resolver.query(uri, null, null, null, null);
            String value = readFirstValue(cursor);
            if (value != null) {
                if (isLocalSyncKey(key) && authority.equals(partnerAuthority)) {
                    ContentValues values = new ContentValues();
                    values.put(key, value);
                    Uri localUri = buildUri(localAuthority, key);
                    resolver.insert(localUri, values);
                }

                result = value;
                break;
            }
        }
        if (result == null) {
            Logger.w(TAG, "Not found");
        }

        return result;
    }

    /**
     * Answers at once on the caller's thread when the local value exists, or when the key is
     * local-only, possibly with null. Otherwise it queries the partner in the background and, for
     * sync keys, stores a non-null result locally before calling the listener.
     */
    public void getAsync(final String key, final AsyncQueryListener listener) {
        Uri uri = buildUri(localAuthority, key);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String value = readFirstValue(cursor);
        if (value != null || isLocalOnlyKey(key)) {
            listener.onQueryComplete(value);
            return;
        }

        DataStorageAsyncQueryHandler queryHandler = new DataStorageAsyncQueryHandler(resolver);
        queryHandler.setListener(new AsyncQueryListener() {
            @Override
            public void onQueryComplete(String result) {
                if (result != null && isLocalSyncKey(key)) {
                    ContentValues values = new ContentValues();
                    values.put(key, result);
                    Uri localUri = buildUri(localAuthority, key);
                    resolver.insert(localUri, values);
                }

                listener.onQueryComplete(result);
            }
        });

        uri = buildUri(partnerAuthority, key);
        queryHandler.startQuery(-1, null, uri, null, null, null, null);
    }

    private Uri buildUri(String authority, String key) {
        return Uri.withAppendedPath(Uri.parse("content://" + authority), key);
    }

    /**
     * Returns the second column (VAL) only when the cursor has exactly one row, so zero or several
     * rows give null. A non-null cursor is always closed.
     */
    private static String readFirstValue(Cursor cursor) {
        String result = null;
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToNext();
                result = cursor.getString(1);
            }
            cursor.close();
        }
        return result;
    }

    private boolean isLocalSyncKey(String key) {
        return key.startsWith(LOCAL_SYNC_PREFIX);
    }

    private boolean isLocalOnlyKey(String key) {
        return key.startsWith(LOCAL_ONLY_PREFIX);
    }
}
