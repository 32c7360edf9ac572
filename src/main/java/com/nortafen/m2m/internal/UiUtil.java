package com.nortafen.m2m.internal;

/**
 * Resources that the host's build hands to the library's UI.
 */
public class UiUtil {

    /** The raw sound resource of the library's notifications. */
    public static int soundResId;
}
