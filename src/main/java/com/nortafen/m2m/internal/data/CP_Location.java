package com.nortafen.m2m.internal.data;

import java.io.Serializable;

/**
 * A place from the API host; radius in metres, 0 when the place has none.
 */
public class CP_Location implements Serializable {

    public long id;
    public String name;
    public double latitude;
    public double longitude;
    public int radius;
}
