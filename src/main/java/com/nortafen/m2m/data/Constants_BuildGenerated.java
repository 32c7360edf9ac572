/*
 * Holds fixed values the rest of the app reads: a build number, a build timestamp, an environment
 * name and release number, a set of debug switches, the API host and scheme, and the REST path
 * suffixes for each endpoint. Every field is a static final primitive or String set from a
 * literal, so Java inlines them into the classes that use them; changing a value means recompiling
 * those classes as well.
 */
package com.nortafen.m2m.data;

public class Constants_BuildGenerated {

    static public final int BUILDNO       = 225;
    /**
     * The trailing l makes this a long literal, which is needed because the number is beyond int
     * range.
     */
    static public final long buildTime    = 1505331224892l;
    static public final String ENV        = "PROD";
    static public final String RELSNO     = "251";

    /**
     * All debug switches are off here, so any code branching on one of them takes its non-debug
     * path.
     */
    public static final boolean DEBUG_LOGGING   = false;
    public static final boolean DEBUG_NETWORK   = false;
    public static final boolean DEBUG_GEO       = false;
    public static final boolean DEBUG_BT        = false;
    public static final boolean DEBUG_NOTIFS    = false;

    /** Variables used for API communication */
    public static final boolean API_SECURE  = true;
    public static final String API_HOST     = "api-host.example";
    public static final String API_HOST_FOR_X509VERIFIER = "verifier-host.example";
    public static final String API_SCHEME   = "https://";

    /** Variables used for API communication: M2M REST API Paths */
    public static final String DEVICE_INIT_PATH = "/device/init";
    public static final String LOCATION_LOG_PATH = "/location/log";
    public static final String LOCATION_NOTIFY_PATH = "/location/notify";
    public static final String LOCATION_NOTIFYEXIT_PATH = "/location/notify-exit";
    public static final String PUBLISHER_INIT_PATH = "/publisher/init";
    public static final String CHECKIN_LOCATIONS_AVAILABLE_PATH = "/location/check-in-available";
    public static final String DEVICELOG_ENTRY_PATH = "/device-log/entry";
    public static final String GEOFENCE_GETLOCATIONS_PATH = "/location/loc";
    public static final String GEOFENCE_LOGGING_REACTIONS_PATH = "/location/debug";
    public static final String IBEACON_NOTIFY_PATH = "/i-beacon/notify";
    public static final String IBEACON_NOTIFYEXIT_PATH = "/i-beacon/notify-exit";
    public static final String IBEACON_NOTIFYWILD_PATH = "/i-beacon/notify-wild";
    public static final String ADVERTISER_DECISION_PATH = "/advertiser/decision";
    public static final String CHECKIN_PATH = "/advertiser/checkin";
    public static final String QA_STATE_CHANGE_PATH = "/qa/state-change";
}
