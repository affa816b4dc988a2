/*
 * Holds process-wide identifier state in a lazily created singleton. That state includes four
 * IdCache holders, a cached answer to whether a content provider is supported, and the receiver
 * that resets holders. isProviderSupported checks that the provider authority resolves, queries
 * it, and compares the id from readIdFromCursor with an expected value. It caches that outcome in
 * supported. IdBroadcastReceiver reaches the holders through getInstance, so they are the same
 * objects this class exposes.
 */
package app.ids.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * IDS cache
 */
public class IdRepository {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    public static volatile IdRepository instance;

    public BroadcastReceiver receiver;

    /**
     * Boxed so that null can mean the check has not run yet.
     */
    public Boolean supported;

    public IdCache firstIdHolder = new IdCache(decode(new char[]{}, ""));

    public IdCache secondIdHolder = new IdCache(decode(new char[]{}, ""));

    public IdCache thirdIdHolder = new IdCache(decode(new char[]{}, ""));

    public IdCache fourthIdHolder = new IdCache(decode(new char[]{}, ""));

    public static IdRepository getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (IdRepository.class) {
                if (instance == null) {
                    instance = new IdRepository();
                }
            }
        }
        return instance;
    }

    public final void registerReceiver(Context context) {
        // Locking on this repository makes registration happen at most once, even with concurrent
        // callers.
        synchronized (this) {
            if (receiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(decode(new char[]{}, ""));
                receiver = new IdBroadcastReceiver();
                // The overload with flags exists from Android 13 (TIRAMISU). RECEIVER_EXPORTED
                // lets broadcasts from other apps reach the receiver, still limited by the
                // permission string passed alongside it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, intentFilter, decode(new char[]{}, ""), null);
                } else {
                    context.registerReceiver(receiver, intentFilter, decode(new char[]{}, ""), null, Context.RECEIVER_EXPORTED);
                }
            }
        }
    }

    public final boolean isProviderSupported(Context context, boolean refresh) {
        // A cached result is reused unless refresh is true.
        if (supported != null && !refresh) {
            return supported;
        }

        String authority = decode(new char[]{}, "");
        boolean resolved;
        try {
            // resolveContentProvider returns null when no provider has the authority. In that case
            // the query is skipped and false is cached.
            resolved = context.getPackageManager().resolveContentProvider(authority, 0) != null;
        } catch (Exception e) {
            resolved = false;
        }
        if (!resolved) {
            supported = false;
            return false;
        }

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(decode(new char[]{}, ""));
            // A single selection argument is passed with no selection string.
            cursor = context.getContentResolver().query(uri, null, null, new String[]{decode(new char[]{}, "")}, null);
            if (cursor == null) {
                supported = false;
                return false;
            }
            // Calling equals on the expected constant means a null id yields false instead of
            // throwing.
            supported = decode(new char[]{}, "").equals(readIdFromCursor(cursor).id);
            return supported;
        } catch (Exception e) {
            // Caches false. The finally block closes the cursor, and the method then returns
            // false.
            supported = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static CursorResult readIdFromCursor(Cursor cursor) {
        // Any field not found keeps its default: a null id and a flag of 0.
        CursorResult result = new CursorResult(null, 0);
        if (cursor.isClosed()) {
            return result;
        }
        try {
            // Only the first row is read. The return value is not checked, so on an empty cursor
            // the reads below throw into the catch.
            cursor.moveToFirst();
            int idColumn = cursor.getColumnIndex(decode(new char[]{}, ""));
            // getColumnIndex returns -1 for a missing column, so absent columns are skipped.
            if (idColumn >= 0) {
                result.id = cursor.getString(idColumn);
            }
            int flagColumn = cursor.getColumnIndex(decode(new char[]{}, ""));
            if (flagColumn >= 0) {
                result.flag = cursor.getInt(flagColumn);
            }
            int timeColumn = cursor.getColumnIndex(decode(new char[]{}, ""));
            if (timeColumn >= 0) {
                result.timestamp = cursor.getLong(timeColumn);
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    // Decodes an obfuscated string in place.
    public static String decode(char[] chars, String key) {
        int length = key.length();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > '\u00ff') {
                chars[i] = (char) ((c ^ 0xff & key.charAt(i % length)) & 0xffff);
            } else {
                int step1 = ((((c << 7 | c >> 1) & 0xff) + i & 0xff ^ i) & 0xff) + 118 & 0xff;
                int step2 = ((step1 << 7 & 0xff ^ step1 >> 1 & 0xff) & 0xff) - 138 & 0xff;
                chars[i] = (char) (((step2 << 5 & 0xff | step2 >> 3 & 0xff) & 0xff ^ key.charAt(i % length)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
