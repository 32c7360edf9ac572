/*
 * Produces an object's Java serialization in memory for Util.serializeObject to write. The object
 * and everything it references must be Serializable, or null comes back.
 */
package com.nortafen.m2m.internal.geofence.utils;

import com.nortafen.m2m.internal.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class InternalStorageUtility {

    /**
     * The object's Java serialization, as kept in storage; null when it cannot be serialized.
     */
    public static byte[] serializeObject(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.e("inmarket.InternalStorageUtility", "Could not serialize " + object, e);
            return null;
        }
        // Read after try-with-resources has closed the stream, which flushes the buffered data
        // into the byte array.
        return bytes.toByteArray();
    }
}
