package com.nortafen.m2m;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.IoUtil;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Static entry point for the M2M library. Every method except the init overloads needs a Context
 * stored in State, which initApplication sets.
 */
public final class M2MBeaconMonitor {

    private static String TAG = "inmarket." + M2MBeaconMonitor.class.getSimpleName();

    private M2MBeaconMonitor() {
    }

    private static final int LOCATION_PERMISSION_CODE = 107;
    private static String applicationUuid = null;

    private static boolean started = false;
    private static AlertDialog dialog = null;

    private static String DEPR_PUBINIT = "The method M2MBeaconMonitor.init() has been deprecated.  Please obtain an application uuid for this application in your inMarket dashboard and use M2MBeaconMonitor.initApplication() instead.";

    /**
     * Counts started minus stopped activities. The app counts as foreground while this is above
     * zero, so every onActivityStart needs a matching onActivityStop.
     */
    private static int startedActivities = 0;

    /**
     * No longer supported; always throws. Use initApplication() instead.
     */
    public static void init(Context context, String publisherId, M2MListenerInterface adStatusListener) {
        throw new RuntimeException(DEPR_PUBINIT);
    }

    /**
     * No longer supported; always throws. Use initApplication() instead.
     */
    public static void init(Context context, String publisherId) {
        throw new RuntimeException(DEPR_PUBINIT);
    }

    /**
     * The onActivityStart and onActivityStop methods must be called from the activity lifecycle.
     * @param activity The activity which is starting.
     */
    public static void onActivityStart(Activity activity) {
        State.singleton().setCurrentActivity(activity);
        startedActivities++;
        Log.PUB_INFO.i("inmarket.M2M", "onActivityStart");
        // Only the change from 0 to 1 started activities triggers the foreground work. Later
        // starts only update the current activity.
        if (startedActivities == 1) {
            Log.PUB_INFO.i("inmarket.M2M", "App is In ForeGround");
            onForeground();
        }
        Log.v(TAG, "onActivityStart() ACTIVITY COUNT: " + startedActivities);
    }

    /**
     * The onActivityStart and onActivityStop methods must be called from the activity lifecycle.
     * @param activity The activity which is stopping.
     */
    public static void onActivityStop(Activity activity) {
        // The next activity starts before this one stops, so only this activity is cleared.
        if (State.singleton().getCurrentActivity() == activity) {
            State.singleton().setCurrentActivity(null);
        }
        startedActivities--;
        Log.PUB_INFO.i("inmarket.M2M", "onActivityStop");
        Log.v(TAG, "onActivityStop() ACTIVITY COUNT: " + startedActivities);
        // Only the change back to 0 triggers the background work.
        if (startedActivities == 0) {
            Log.PUB_INFO.i("inmarket.M2M", "App is In Background");
            onBackground();
        }
    }

    /**
     * Obtain the M2M version.
     * @return the version String
     */
    public static String getVersion() {
        Date d = new Date(Constants_BuildGenerated.buildTime);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        // Formatted in UTC, so the zone suffix from Z is always +0000.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowAsISO = df.format(d);
        StringBuilder version = new StringBuilder();
        // RELSNO "251" divided by 100 gives 2.51, so the result looks like
        // "v2.51.225(<time>)".
        float releaseVersion = (float) (Integer.parseInt(Constants_BuildGenerated.RELSNO) / 100.0);
        version.append("v").append(releaseVersion).append(".").append(Constants_BuildGenerated.BUILDNO);
        version.append("(").append(nowAsISO).append(")");
        return version.toString();
    }

    /**
     * Return true if the provided intent has the m2m_entry extra set.
     * @param intent The intent from the activity onCreate().
     * @return Boolean True if the m2m_entry extra is set.
     */
    public static boolean isM2MIntent(Intent intent) {
        // Returns false when the intent has no m2m_entry extra.
        return intent.getBooleanExtra("m2m_entry", false);
    }

    /**
     * Start the M2M service
     * @return True on success
     */
    public static boolean startService() {
        return startM2MService(null);
    }

    /**
     * Check if ACCESS_FINE_LOCATION permission is granted
     * @return true if location permission granted
     */
    public static boolean checkLocationPermission() {
        return checkLocationPermission(getContext());
    }

    /**
     * Check if ACCESS_FINE_LOCATION permission is granted
     * @return true if location permission granted
     */
    public static boolean checkLocationPermission(Context context) {
        boolean permissionGranted = true;
        // Below API 23 location permission is granted at install time, so this returns true there.
        if (Build.VERSION.SDK_INT >= 23) {
            final int granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }
        } else {
            Log.v(TAG, "Not marshmallow SDK");
        }
        return permissionGranted;
    }

    /**
     * Stop the m2m service.
     * Must call startService() or startService(M2MListener) to restart
     * @param context  context to use
     */
    public static void stopService(Context context) {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
        // The stopped flag is committed before doInit so the re-initialisation sees it.
        m2mConfig.setStopped(true);
        m2mConfig.commit(context);
        started = false;
        M2MServiceUtil.doInit(context);
    }

    /**
     * Start the M2M service if it has not been started yet.
     * @return False if location permission is not granted
     */
    public static boolean startM2MService(M2MListenerInterface statusListener) {
        boolean rval = true;
        Log.d("M2MBEACONMONITOR", "START M2M SERVICE");
        boolean stoppedService = false;
        // The static started flag makes only the first successful call do any work until
        // stopService clears it. Later calls return true without checking permission again.
        if (!started) {
            if (!checkLocationPermission()) {
                rval = false;
            } else {
                Log.d("M2MBEACONMONITOR", "PASSED PERMISSION");
                Context context = getContext();
                M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
                Log.PUB_INFO.i("inmarket.M2M", "Start Service with Application Uuid " + applicationUuid);
                // Re-applies the uuid saved by initApplication, in case the stored config lacks
                // it.
                if (applicationUuid != null) {
                    m2mConfig.setApplicationUuid(applicationUuid);
                }
                // A previous stopService left the stopped flag set. Remember that so doInit runs
                // again after the service starts.
                if (m2mConfig.isStopped()) {
                    Log.PUB_INFO.i("inmarket.M2M", "Reset Stopped Flag. Publisher Init soon.");
                    stoppedService = true;
                }
                m2mConfig.setStopped(false);
                m2mConfig.setDidEverStart(true);
                // The config is committed before the service is started. The animation and sound
                // resources are also set before starting.
                m2mConfig.commit(getContext());
                M2MWebViewActivity.slideUpId = R.anim.slide_up;
                M2MWebViewActivity.slideDownId = R.anim.slide_down;
                UiUtil.soundResId = R.raw.two;
                M2MServiceUtil.startM2MService(context, statusListener);
                if (stoppedService) {
                    M2MServiceUtil.doInit(context);
                }
                started = true;
            }
        }
        return rval;
    }

    /**
     * Call this method when you need to tell the m2m library of your platform specific UserId.
     * @param publisherUserId
     */
    public static void setPublisherUserId(String publisherUserId) {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setPublisherUserId(publisherUserId);
        m2mConfig.commit(getContext());
        M2MServiceUtil.doInit(getContext());
    }

    /**
     * Set the notification drawable id for this app
     * @param appIconId Resource identifier for the notification drawable icon
     */
    public static void setNotificationDrawableId(int appIconId) {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setNotificationDrawableId(appIconId);
        m2mConfig.commit(getContext());
    }

    /**
     * Requests the available check-in locations.
     * Use M2MBeaconMonitor.checkInToOpp() to manually check into a store
     * @param listener the M2M callback
     */
    public static void getAvailableOpps(M2MListener listener) {
        M2MServiceUtil.getAvailableCheckinLocations(listener);
    }

    /**
     * Manually checks in to the given place.
     * @param placeId
     * @param listener
     */
    public static void checkInToOpp(String placeId, M2MListener listener) {
        M2MServiceUtil.manualCheckin(placeId, listener);
    }

    /**
     * Call this method with optIn true when you want the LibM2M library to use geofences.
     * @param optIn
     */
    public static void setOptInForGeofencing(boolean optIn) {
        Context context = getContext();
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(context);
        m2mConfig.setOptInForGeofencing(optIn);
        m2mConfig.commit(getContext());
        // The location fix service starts only when opting in with permission granted. Opting out
        // just stores the flag before doInit.
        if (optIn) {
            if (M2MBeaconMonitor.checkLocationPermission()) {
                Log.v(TAG, "START LOCATION FIX SERVICE FROM OPTIN");
                LocationFixService.startService(context);
            }
        }
        M2MServiceUtil.doInit(getContext());
    }

    public static void setOptInForPush(boolean optIn) {
        M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setOptInForPush(optIn);
        m2mConfig.commit(getContext());
        M2MServiceUtil.doInit(getContext());
    }

    /**
     * Passes the push token to the library.
     * @param pushToken
     */
    public static void setPushToken(Context context, String pushToken) {
        State state = State.singleton();
        state.setPushToken(context, pushToken);
    }

    /**
     * Passes a push message to the library.
     * @param intent
     */
    public static boolean handlePushMessage(Intent intent) {
        return M2MServiceUtil.handlePushMessage(intent);
    }

    /**
     * Returns the current configuration values for the library.
     */
    public static M2MConfig getConfig() {
        return M2MSvcConfig.instance(getContext());
    }

    private static Context getContext() {
        State state = State.singleton();
        Context rval = state.getContext();
        if (rval == null) {
            // Thrown for every public call made before initApplication has stored a context.
            throw new RuntimeException("M2MBeaconMonitor.setContext() must be called first.");
        }
        return rval;
    }

    /**
     * Requests the location permission on Android 6.0 and later if it is not granted yet,
     * otherwise starts the service.
     * You must initApplication before this works.
     * @param activity
     */
    public static void requestLocationPermission(Activity activity) {
        requestLocationPermission(activity, true);
    }

    /**
     * Static, so the choice made at request time is still known when onRequestPermissionResult
     * runs later.
     */
    private static boolean startServiceOnGrant = true;
    /**
     * Requests the location permission on Android 6.0 and later if it is not granted yet,
     * otherwise starts the service.
     * You must initApplication before this works.
     * @param activity
     * @param startOnGrant  must call startM2MService explicitly if passed in as false.
     */
    public static void requestLocationPermission(Activity activity, boolean startOnGrant) {
        startServiceOnGrant = startOnGrant;
        // Below API 23 there is no runtime prompt, so the service starts at once.
        if (Build.VERSION.SDK_INT < 23) {
            startService();
        } else {
            if (ContextCompat.checkSelfPermission(getContext(),
                      Manifest.permission.ACCESS_FINE_LOCATION)
                      != PackageManager.PERMISSION_GRANTED) {

                // The result comes back through the activity with LOCATION_PERMISSION_CODE and
                // must be forwarded to onRequestPermissionResult.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION },
                        LOCATION_PERMISSION_CODE);
            } else {
                startService();
            }
        }
    }

    /**
     * Call this method from your activity.onRequestPermissionResult to handle the Location permission callback
     * @return If permission granted then true.  Otherwise false.
     */
    public static boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults, M2MListener listener) {
        boolean rval = false;
        if (requestCode == LOCATION_PERMISSION_CODE) {
            // Checks only the first result, which is ACCESS_FINE_LOCATION in the order requested
            // above. An empty array, such as from a cancelled request, counts as denied.
            if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (startServiceOnGrant) {
                    M2MBeaconMonitor.startM2MService(listener);
                }
                rval = true;
            }
        }
        return rval;
    }

    public static void initApplication(Context context, String appUuid, M2MListenerInterface adStatusListener) {
        // Only a weak reference is held, so the caller must keep the listener reachable or
        // callbacks stop. The listener is set before initialisation so it is in place when init
        // runs.
        M2MServiceUtil.setAdStatusListener(new WeakReference<M2MListenerInterface>(adStatusListener));
        initApplication(context, appUuid);
    }
    /**
     * Stores the application uuid in the configuration and initialises the service.
     * @param appUuid
     */
    public static void initApplication(Context context, String appUuid) {
        Log.PUB_INFO.i("inmarket.M2M", "Setting ApplicationUuid " + appUuid);
        // Kept in a static field so startM2MService can apply it again later.
        applicationUuid = appUuid;
        // The context must be stored first, because getContext() throws until it is.
        State.singleton().setContext(context);
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        config.setApplicationUuid(appUuid);
        config.commit(context);
        if (Constants_BuildGenerated.ENV.equalsIgnoreCase("QA")) {
            if (context instanceof Activity) {
                AlertDialog.Builder myDialog = new AlertDialog.Builder(
                        context);
                ArrayList<String> loadedUrls = IoUtil.loadUrlArray(context);
                if (loadedUrls.size() == 0) {
                    String[] urlArray = new String[]{
                            "qa.beacon-api.example",
                            "dev.beacon-api.example",
                            "beacon-api.example",
                            "dev1.beacon-api.example",
                            "dev2.beacon-api.example",
                            "dev3.beacon-api.example",
                            "dev4.beacon-api.example",
                            "dev5.beacon-api.example",
                            "dev6.beacon-api.example",
                    };
                    loadedUrls = new ArrayList<>(Arrays.asList(urlArray));
                }
                final ArrayList<String> m2mUrls = loadedUrls;
                TextView currentUrl = new TextView(context);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                String m2mUrl = sp.getString("host", "beacon-api.example");
                currentUrl.setText("m2m-url:" + "https://" + m2mUrl);

                EditText editText = new EditText(context);
                ListView listview = new ListView(context);

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(currentUrl);
                layout.addView(listview);
                myDialog.setView(layout);
                ArrayAdapter<String> urlAdapter = new ArrayAdapter<>(
                        context, android.R.layout.simple_list_item_1,
                        android.R.id.text1, m2mUrls);
                listview.setAdapter(urlAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String value = m2mUrls.get(position);
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("host", value);
                        editor.commit();
                        // Dismisses the dialog shown below, through the static field set by
                        // myDialog.show().
                        dialog.dismiss();
                        Util.toast(context, "m2mUrl:" + "https://" + value);
                        M2MServiceUtil.initialise(context, true);
                    }
                });
                listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean rval = false;
                        // Positions 0 to 7 cannot be removed by a long press. Only entries after
                        // the first eight are deleted and persisted.
                        if (position > 7) {
                            m2mUrls.remove(position);
                            // update the view
                            urlAdapter.notifyDataSetChanged();
                            IoUtil.saveUrlArray(context, m2mUrls);
                            rval = true;
                        }
                        return rval;
                    }
                });
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        m2mUrls.add(s.toString());
                        IoUtil.saveUrlArray(context, m2mUrls);
                        M2MServiceUtil.initialise(context, false);
                    }
                });
                myDialog.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = myDialog.show();
            } else {
                M2MServiceUtil.initialise(context, true);
                Log.d(TAG, "Not an Activity Context ");
            }
        } else {
            M2MServiceUtil.initialise(context, false);
        }
    }

    /**
     * Sets custom tag keywords to be associated with current campaign response
     * Set the keywords as a hashmap - only strings are supported as keywords.
     *
     * @param keywords
     */
    public static void setTagKeywords(HashMap<String, String> keywords) {
        State.singleton().setM2mKeywords(keywords);
    }

    /**
     * Returns the custom tag keywords that have been set.
     */
    public static HashMap<String, String> getTagKeywords() {
        return State.singleton().getM2mKeywords();
    }

    private static void onForeground() {
        // only when location permission has been granted
        if (checkLocationPermission()) {
            M2MServiceUtil.onForeground(getContext());
        }
    }

    private static void onBackground() {
        if (checkLocationPermission()) {
            Context context = getContext();
            State state = State.singleton();
            // Marks the app as not in the foreground before asking the service to update. Both
            // steps use the context from State.
            state.setForeground(context, false);
            M2MServiceUtil.updateServiceState(context.getApplicationContext());
        }
    }

}
