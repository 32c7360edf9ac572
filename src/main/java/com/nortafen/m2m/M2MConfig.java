package com.nortafen.m2m;

/**
 * The library's current settings, as returned by M2MBeaconMonitor.getConfig().
 */
public interface M2MConfig {

    String getApplicationUuid();

    String getPublisherUserId();

    int getNotificationDrawableId();

    boolean isOptedInForGeofencing();

    boolean isOptedInForPush();

    String getPushToken();

    boolean isStopped();
}
