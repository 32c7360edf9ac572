/*
 * Holds one process-wide instance that other classes reach through singleton(). It carries the
 * application context, the current activity, the foreground flag, the keywords, the latest
 * location and a parked display handler. OkNetworkTask reads the context from here, so setContext
 * has to run before any request. DisplayInterstitialActionHandler parks itself here while the app
 * is in background.
 */
package com.nortafen.m2m.internal;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.HashMap;

/**
 * The library's in-memory state for this process.
 */
public class State {

    /**
     * Created when the class loads, so singleton() never returns null.
     */
    private static final State singleton = new State();

    private Context context;
    private Activity currentActivity;
    private boolean foreground;
    private HashMap<String, String> m2mKeywords = new HashMap<>();
    private int wildRangeNum;
    private DisplayInterstitialActionHandler interstitialActionHandler;
    private Location latestLocation;
    private int geofence_loc_refresh_retries_current;

    public static State singleton() {
        return singleton;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        // Keeps the application context rather than the one passed in, so an activity given here
        // is not held past its life. A null argument throws here.
        this.context = context.getApplicationContext();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Gives the flag last stored by setForeground, which is false until the first call.
     */
    public boolean isForeground(Context context) {
        return foreground;
    }

    public void setForeground(Context context, boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * The token is kept with the persisted settings and sent with publisher init.
     */
    public void setPushToken(Context context, String pushToken) {
        // Commits before doInit, so a fresh M2MSvcConfig.instance read made during init already
        // holds the new token.
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        config.setPushToken(pushToken);
        config.commit(context);
        M2MServiceUtil.doInit(context);
    }

    public HashMap<String, String> getM2mKeywords() {
        return m2mKeywords;
    }

    public void setM2mKeywords(HashMap<String, String> m2mKeywords) {
        // Stores the caller's map itself, so the caller's later changes to it show through
        // getM2mKeywords.
        this.m2mKeywords = m2mKeywords;
    }

    public void clearWildRangeNum() {
        wildRangeNum = 0;
    }

    public DisplayInterstitialActionHandler getInterstitialActionHandler() {
        return interstitialActionHandler;
    }

    public void setInterstitialActionHandler(DisplayInterstitialActionHandler interstitialActionHandler) {
        this.interstitialActionHandler = interstitialActionHandler;
    }

    public Location getLatestLocation() {
        return latestLocation;
    }

    /**
     * IMLocationNotifier stores each new fix here, so this holds the most recent fix, or null
     * before the first one.
     */
    public void setLatestLocation(Location latestLocation) {
        this.latestLocation = latestLocation;
    }

    public void setGeofence_loc_refresh_retries_current(int retries) {
        this.geofence_loc_refresh_retries_current = retries;
    }
}
