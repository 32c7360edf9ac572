/*
 * Robolectric tests of the bridge to the partner package com.partner: a key-value store that can
 * fall back to the partner's content provider, events posted to listeners registered by action,
 * and requests sent to a bound Messenger service with their failure reasons. Partner plays the
 * partner's provider, and setUp empties both its map and the local store before each test.
 * Main-looper work only runs when idle() advances the clock, which lets the timeout test step
 * through time.
 */
package com.zenvitec.buzzscreen.bridge;

import static com.zenvitec.buzzscreen.bridge.Request.FailReason.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    static final String P = "com.partner";
    static final ComponentName SVC = new ComponentName(P, MessengerService.class.getName());
    Application app = RuntimeEnvironment.getApplication();
    DataStorage ds;
    List<Object> got = new ArrayList<>();

    public static class Partner extends ContentProvider {
        static final Map<String, String> vals = new HashMap<>();
        public boolean onCreate() { return true; }
        /**
         * A key with no value gives a null cursor; a known key gives one row of KEY and VAL, so a
         * missing key and an empty store read alike.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            String k = u.getLastPathSegment(), v = vals.get(k);
            if (v == null) return null;
            MatrixCursor c = new MatrixCursor(new String[]{"KEY", "VAL"});
            c.addRow(new String[]{k, v});
            return c;
        }
        /**
         * Stores the ContentValues entry named like the URI's last path segment, so a partner
         * write of key k lands under k.
         */
        public Uri insert(Uri u, ContentValues v) { vals.put(u.getLastPathSegment(), v.getAsString(u.getLastPathSegment())); return u; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public String getType(Uri u) { return null; }
    }

    @Before
    public void setUp() throws Exception {
        // Prefs keeps its store in a static field that outlives a test; nulling it by reflection
        // stops one test's values from reaching the next.
        Field f = Prefs.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, null);
        Partner.vals.clear();
        Robolectric.setupContentProvider(Partner.class, P + ".DataProvider");
        ds = new DataStorage(app, P);
    }

    /**
     * The slot starts as "unset", so a callback that has not run by the time getAsync returns
     * fails the equality checks instead of passing as null.
     */
    String async(String key) {
        String[] r = {"unset"};
        ds.getAsync(key, v -> r[0] = v);
        return r[0];
    }

    @Test
    public void putThenGetStaysLocal() {
        ds.put("k", "v");
        assertEquals("v", ds.get("k"));
        assertFalse(Partner.vals.containsKey("k"));
    }

    /**
     * A plain key missing locally reads the partner's "p"; ds_local_only_ keys never read the
     * partner, sync or async, while ds_local_sync_ keys read it and put writes through to it.
     */
    @Test
    public void partnerFallbackAndPrefixes() {
        Partner.vals.put("f", "p");
        Partner.vals.put("ds_local_only_f", "p");
        Partner.vals.put("ds_local_sync_f", "s");
        assertEquals("p", ds.get("f"));
        assertNull(ds.get("nobody"));
        assertNull(ds.get("ds_local_only_f"));
        assertNull(async("ds_local_only_f"));
        assertEquals("s", async("ds_local_sync_f"));
        ds.put("ds_local_sync_g", "l");
        assertEquals("l", Partner.vals.get("ds_local_sync_g"));
        assertEquals("p", async("f"));
        // After the partner is emptied, ds_local_sync_f still gives "s", so the async read above
        // kept a local copy, while "f" gives null, so plain fallback reads are not kept; a local
        // put then wins.
        Partner.vals.clear();
        assertEquals("s", ds.get("ds_local_sync_f"));
        assertNull(ds.get("f"));
        ds.put("f", "l");
        assertEquals("l", async("f"));
    }

    @Test
    public void eventReachesTheListenerOfItsAction() {
        Bundle x = new Bundle();
        x.putString("k", "v");
        // Only "ev" has a listener, so the "other" post adds nothing, and delivery completes only
        // once the main looper runs.
        EventHandler.addOnEventListener("ev", b -> got.add(b.getString("k")));
        new EventHandler(app, P).post("ev", x);
        new EventHandler(app, P).post("other");
        idle(0);
        assertEquals(List.of("v"), got);
    }

    /**
     * The code is also put in the data under "n" so a responder can echo it; the listener records
     * the reply's "r" or the fail reason in got.
     */
    Request req(int code) {
        Bundle b = new Bundle();
        b.putInt("n", code);
        return new Request(code, b, new Request.Listener() {
            public void onResponse(Bundle d) { got.add(d.getString("r")); }
            public void onFail(Request.FailReason r) { got.add(r); }
        });
    }

    /**
     * unbindService is set not to call onServiceDisconnected, so a disconnect happens only when a
     * test calls it.
     */
    MsgSender sender(IBinder b) {
        shadowOf(app).setComponentNameAndServiceForBindService(SVC, b);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return new MsgSender(app, P);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void requestAnsweredAndUnknownCodeFails() {
        // Code 1 answers "ok" plus its n, giving "ok1"; code 77 has no responder and fails with
        // UNKNOWN_REQUEST.
        MsgRequestHandler.addResponder(1, d -> { Bundle r = new Bundle(); r.putString("r", "ok" + d.getInt("n")); return r; });
        MsgSender s = sender(Robolectric.buildService(MessengerService.class).create().get().onBind(new Intent()));
        s.send(req(1));
        idle(0);
        s.send(req(77));
        idle(0);
        assertEquals(List.of("ok1", UNKNOWN_REQUEST), got);
    }

    @Test
    public void bindFails() {
        // The bind fails at once, so SERVICE_NOT_CONNECTED arrives without idling the looper.
        shadowOf(app).declareComponentUnbindable(SVC);
        new MsgSender(app, P).send(req(2));
        assertEquals(List.of(SERVICE_NOT_CONNECTED), got);
    }

    @Test
    public void eachSentOnceUntilConnectedDisconnectedTimeout() {
        List<Integer> seen = new ArrayList<>();
        // This handler records each request's what and never answers.
        MsgSender s = sender(new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) { seen.add(m.what); }
        }).getBinder());
        s.send(req(3));
        idle(0);
        s.send(req(4));
        // Requests 3 and 4 both go out with the clock at 0 and fail together only when it reaches
        // 5000 ms, after which the connection is unbound.
        idle(4999);
        assertTrue(got.isEmpty());
        idle(1);
        assertEquals(List.of(REQUEST_TIMEOUT, REQUEST_TIMEOUT), got);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        s.send(req(5));
        s.send(req(6));
        idle(0);
        // Requests 5 and 6 rebind and are delivered, and the disconnect reports nothing for them
        // while they wait; request 7 then fails with TEMPORARILY_DISCONNECTED without reaching the
        // service.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(SVC);
        s.send(req(7));
        assertEquals(List.of(3, 4, 5, 6), seen);
        assertEquals(List.of(REQUEST_TIMEOUT, REQUEST_TIMEOUT, TEMPORARILY_DISCONNECTED), got);
    }
}
