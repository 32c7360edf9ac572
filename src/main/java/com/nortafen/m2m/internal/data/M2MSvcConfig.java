package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.M2MConfig;

/**
 * The library's persisted settings. instance() reads them from the preferences, commit() writes
 * them back, so a change counts only once committed.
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
    private boolean didEverStart;
    private boolean gcmKeepAliveEnabled;
    private int server_time_offset;
    private boolean enableDebugLog;
    private String adUrl;

    public static M2MSvcConfig instance(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        M2MSvcConfig config = new M2MSvcConfig();
        config.applicationUuid = sp.getString("applicationUuid", null);
        config.publisherUserId = sp.getString("publisherUserId", null);
        config.notificationDrawableId = sp.getInt("notificationDrawableId", 0);
        config.optInForGeofencing = sp.getBoolean("optInForGeofencing", false);
        config.optInForPush = sp.getBoolean("optInForPush", false);
        config.pushToken = sp.getString("pushToken", null);
        config.stopped = sp.getBoolean("stopped", false);
        config.didEverStart = sp.getBoolean("didEverStart", false);
        config.gcmKeepAliveEnabled = sp.getBoolean("gcmKeepAliveEnabled", true);
        config.server_time_offset = sp.getInt("server_time_offset", 0);
        config.enableDebugLog = sp.getBoolean("enableDebugLog", false);
        config.adUrl = sp.getString("adUrl", "");
        return config;
    }

    public void commit(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("applicationUuid", applicationUuid)
                .putString("publisherUserId", publisherUserId)
                .putInt("notificationDrawableId", notificationDrawableId)
                .putBoolean("optInForGeofencing", optInForGeofencing)
                .putBoolean("optInForPush", optInForPush)
                .putString("pushToken", pushToken)
                .putBoolean("stopped", stopped)
                .putBoolean("didEverStart", didEverStart)
                .putBoolean("gcmKeepAliveEnabled", gcmKeepAliveEnabled)
                .putInt("server_time_offset", server_time_offset)
                .putBoolean("enableDebugLog", enableDebugLog)
                .putString("adUrl", adUrl)
                .commit();
    }

    @Override
    public String getApplicationUuid() {
        return applicationUuid;
    }

    public void setApplicationUuid(String applicationUuid) {
        this.applicationUuid = applicationUuid;
    }

    @Override
    public String getPublisherUserId() {
        return publisherUserId;
    }

    public void setPublisherUserId(String publisherUserId) {
        this.publisherUserId = publisherUserId;
    }

    @Override
    public int getNotificationDrawableId() {
        return notificationDrawableId;
    }

    public void setNotificationDrawableId(int notificationDrawableId) {
        this.notificationDrawableId = notificationDrawableId;
    }

    @Override
    public boolean isOptedInForGeofencing() {
        return optInForGeofencing;
    }

    public void setOptInForGeofencing(boolean optInForGeofencing) {
        this.optInForGeofencing = optInForGeofencing;
    }

    @Override
    public boolean isOptedInForPush() {
        return optInForPush;
    }

    public void setOptInForPush(boolean optInForPush) {
        this.optInForPush = optInForPush;
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setDidEverStart(boolean didEverStart) {
        this.didEverStart = didEverStart;
    }

    public boolean isGcmKeepAliveEnabled() {
        return gcmKeepAliveEnabled;
    }

    public void setServer_time_offset(int server_time_offset) {
        this.server_time_offset = server_time_offset;
    }

    public boolean isEnableDebugLog() {
        return enableDebugLog;
    }

    public void setEnableDebugLog(boolean enableDebugLog) {
        this.enableDebugLog = enableDebugLog;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }
}
