package com.nortafen.m2m.internal.geofence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Location tracking settings, persisted in the app's private preferences.
 */
public class Config {

    private static final String PREFS = "inmarket.geofence.Config";

    /** Seconds between location updates. */
    public int sleepSeconds;
    /** Geofences through the Play services API; otherwise only the stored batch is kept. */
    public boolean useGeoFenceApi;
    /** Feet; the radius of a place that comes without one. */
    public int topOppRange;
    /** Seconds inside a geofence before the entry counts. */
    public int minDwellTimeForValidEntry;

    private final SharedPreferences prefs;
    private final SniffAndTellConfig sniffAndTellConfig = new SniffAndTellConfig();

    private Config(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sleepSeconds = prefs.getInt("sleepSeconds", 30);
        useGeoFenceApi = prefs.getBoolean("useGeoFenceApi", true);
        topOppRange = prefs.getInt("topOppRange", 500);
        minDwellTimeForValidEntry = prefs.getInt("minDwellTimeForValidEntry", 60);
        sniffAndTellConfig.survey_id = prefs.getString("survey_id", null);
        sniffAndTellConfig.surveyTimestamp = prefs.getLong("surveyTimestamp", 0L);
        sniffAndTellConfig.range_for_survey = prefs.getLong("range_for_survey", 1L);
    }

    public static Config load(Context context) {
        return new Config(context);
    }

    public SniffAndTellConfig getSniffAndTellConfig() {
        return sniffAndTellConfig;
    }

    public void save() {
        prefs.edit()
                .putInt("sleepSeconds", sleepSeconds)
                .putBoolean("useGeoFenceApi", useGeoFenceApi)
                .putInt("topOppRange", topOppRange)
                .putInt("minDwellTimeForValidEntry", minDwellTimeForValidEntry)
                .putString("survey_id", sniffAndTellConfig.survey_id)
                .putLong("surveyTimestamp", sniffAndTellConfig.surveyTimestamp)
                .putLong("range_for_survey", sniffAndTellConfig.range_for_survey)
                .apply();
    }
}
