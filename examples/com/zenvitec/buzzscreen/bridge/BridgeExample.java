/*
 * Plays both sides of the bridge to a partner app inside one Robolectric process. A content
 * provider registered under the partner's authority holds the partner's data, and DataStorage
 * reads and writes through it. EventHandler delivers a posted event to a listener registered
 * statically. MsgSender then sends two request codes to a bound MessengerService; the binder is
 * supplied through Robolectric. After each post or send, idle() runs the main looper so callbacks
 * are printed in order.
 */
package com.zenvitec.buzzscreen.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    /**
     * The package name of the partner. The provider's authority and the component name for binding
     * are built from it.
     */
    static final String PARTNER = "com.partner.app";

    // the partner app's DataProvider, with its own storage
    public static class PartnerProvider extends ContentProvider {
        /**
         * The partner's storage. The test writes keys into it directly to simulate data the
         * partner already has.
         */
        final Map<String, String> vals = new HashMap<>();
        public boolean onCreate() { return true; }
        /**
         * The key is the last segment of the URI path. A missing key returns a null cursor; a
         * present key returns a single KEY/VAL row.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String k = u.getLastPathSegment();
            if (!vals.containsKey(k)) return null;
            MatrixCursor c = new MatrixCursor(new String[]{"KEY", "VAL"});
            c.addRow(new String[]{k, vals.get(k)});
            return c;
        }
        /**
         * Stores the value held in the ContentValues under the same key as the last path segment,
         * then returns the URI unchanged.
         */
        public Uri insert(Uri u, ContentValues v) { vals.put(u.getLastPathSegment(), v.getAsString(u.getLastPathSegment())); return u; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    /**
     * Runs all work posted to the main looper, which is where the async answers and deliveries get
     * printed.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider under the authority "com.partner.app.DataProvider", so resolver
        // calls to that authority reach this instance.
        PartnerProvider partner = Robolectric.setupContentProvider(PartnerProvider.class, PARTNER + ".DataProvider");
        partner.vals.put("user_name", "Ana");
        partner.vals.put("ds_local_only_pin", "1234");
        partner.vals.put("ds_local_sync_theme", "dark");

        DataStorage ds = new DataStorage(app, PARTNER);
        ds.put("greeting", "hello");
        ds.put("ds_local_only_token", "my-token");
        ds.put("ds_local_sync_lang", "en");
        // Reads local keys, partner keys and prefixed keys, plus "no_such_key", for which the
        // provider returns a null cursor.
        for (String k : new String[]{"greeting", "user_name", "ds_local_only_token", "ds_local_only_pin", "ds_local_sync_theme", "no_such_key"}) {
            System.out.println("get(" + k + ") = " + ds.get(k));
        }
        // Shows which of the keys written through DataStorage ended up in the provider.
        System.out.println("partner holds: " + partner.vals.keySet());
        // Added only after the earlier puts, so "score" exists solely in the provider when
        // getAsync asks for it.
        partner.vals.put("score", "42");
        ds.getAsync("score", r -> System.out.println("getAsync(score) = " + r));
        ds.getAsync("greeting", r -> System.out.println("getAsync(greeting) = " + r));

        // the partner listens for an event
        EventHandler.addOnEventListener("com.partner.UNLOCKED", b -> System.out.println("event UNLOCKED: by " + b.getString("by") + ", count " + b.getInt("count")));
        Bundle extras = new Bundle();
        extras.putString("by", "swipe");
        extras.putInt("count", 3);
        new EventHandler(app, PARTNER).post("com.partner.UNLOCKED", extras);
        idle();

        // the partner's MessengerService answers code 1
        MsgRequestHandler.addResponder(1, req -> {
            Bundle r = new Bundle();
            r.putString("points", "12 for " + req.getString("user"));
            return r;
        });
        IBinder binder = Robolectric.buildService(MessengerService.class).create().get().onBind(new Intent());
        // Makes bindService calls for this component name return the binder created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(PARTNER, MessengerService.class.getName()), binder);
        MsgSender sender = new MsgSender(app, PARTNER);
        for (final int code : new int[]{1, 99}) {
            Bundle data = new Bundle();
            data.putString("user", "Ana");
            sender.send(new Request(code, data, new Request.Listener() {
                public void onResponse(Bundle d) { System.out.println("request " + code + " -> " + d.getString("points")); }
                public void onFail(Request.FailReason f) { System.out.println("request " + code + " failed: " + f); }
            }));
            idle();
        }
    }
}
