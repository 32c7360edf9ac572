/* Stand-in for Play services' TaskParams: what a task run is given. */
package com.google.android.gms.gcm;

public class TaskParams {
}
