/*
 * Copies every persisted setting into a field when instance() runs, filling in a default where a
 * key is missing. Each setter updates its field and stages the same key in an editor that was
 * opened at load. Separate instances share no fields: one loaded before another's commit keeps the
 * old values until it is loaded again. Setters take effect in storage only when commit runs.
 */
package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.M2MConfig;

/**
 * The library's persisted settings. instance() reads them from the preferences; commit() writes
 * back only what was set on this object, so a change counts once committed and commits made
 * elsewhere in the meantime are kept.
 */
public class M2MSvcConfig implements M2MConfig {

    private static final String PREFS_NAME = "M2MSvcConfig";

    private String applicationUuid;
    private String publisherUserId;
    private int notificationDrawableId;
    private boolean optInForGeofencing;
    private boolean optInForPush;
    private String pushToken;
    private boolean stopped;
    private boolean gcmKeepAliveEnabled;
    private boolean enableDebugLog;
    private String adUrl;
    /**
     * The editor opened in instance(); it collects every setter's put until commit writes them.
     */
    private SharedPreferences.Editor changes;

    public static M2MSvcConfig instance(Context context) {
        // Every instance opens the same private preferences file.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        M2MSvcConfig config = new M2MSvcConfig();
        config.changes = sp.edit();
        config.applicationUuid = sp.getString("applicationUuid", null);
        config.publisherUserId = sp.getString("publisherUserId", null);
        config.notificationDrawableId = sp.getInt("notificationDrawableId", 0);
        config.optInForGeofencing = sp.getBoolean("optInForGeofencing", false);
        config.optInForPush = sp.getBoolean("optInForPush", false);
        config.pushToken = sp.getString("pushToken", null);
        config.stopped = sp.getBoolean("stopped", false);
        // The only setting that defaults to true: a missing key reads as enabled.
        config.gcmKeepAliveEnabled = sp.getBoolean("gcmKeepAliveEnabled", true);
        config.enableDebugLog = sp.getBoolean("enableDebugLog", false);
        // A missing ad URL reads as an empty string rather than null, unlike the other string
        // settings.
        config.adUrl = sp.getString("adUrl", "");
        return config;
    }

    public void commit(Context context) {
        // SharedPreferences.Editor.commit writes on the calling thread before it returns. Its
        // boolean result is not passed on, so callers cannot tell whether the write failed.
        changes.commit();
    }

    @Override
    public String getApplicationUuid() {
        return applicationUuid;
    }

    public void setApplicationUuid(String applicationUuid) {
        this.applicationUuid = applicationUuid;
        changes.putString("applicationUuid", applicationUuid);
    }

    @Override
    public String getPublisherUserId() {
        return publisherUserId;
    }

    public void setPublisherUserId(String publisherUserId) {
        this.publisherUserId = publisherUserId;
        changes.putString("publisherUserId", publisherUserId);
    }

    @Override
    public int getNotificationDrawableId() {
        return notificationDrawableId;
    }

    public void setNotificationDrawableId(int notificationDrawableId) {
        this.notificationDrawableId = notificationDrawableId;
        changes.putInt("notificationDrawableId", notificationDrawableId);
    }

    @Override
    public boolean isOptedInForGeofencing() {
        return optInForGeofencing;
    }

    public void setOptInForGeofencing(boolean optInForGeofencing) {
        this.optInForGeofencing = optInForGeofencing;
        changes.putBoolean("optInForGeofencing", optInForGeofencing);
    }

    @Override
    public boolean isOptedInForPush() {
        return optInForPush;
    }

    public void setOptInForPush(boolean optInForPush) {
        this.optInForPush = optInForPush;
        changes.putBoolean("optInForPush", optInForPush);
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
        // A null token makes putString remove the key, so the next instance() reads the null
        // default.
        changes.putString("pushToken", pushToken);
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        changes.putBoolean("stopped", stopped);
    }

    public void setDidEverStart(boolean didEverStart) {
        // No field backs this value or the server time offset below: after commit they exist only
        // in the preferences and cannot be read back through this class.
        changes.putBoolean("didEverStart", didEverStart);
    }

    public boolean isGcmKeepAliveEnabled() {
        return gcmKeepAliveEnabled;
    }

    public void setServer_time_offset(int server_time_offset) {
        changes.putInt("server_time_offset", server_time_offset);
    }

    public boolean isEnableDebugLog() {
        return enableDebugLog;
    }

    public void setEnableDebugLog(boolean enableDebugLog) {
        this.enableDebugLog = enableDebugLog;
        changes.putBoolean("enableDebugLog", enableDebugLog);
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
        changes.putString("adUrl", adUrl);
    }
}
