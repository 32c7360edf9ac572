/*
 * Static helpers for the geofence code: debug toasts, per-install HMAC signing of intents, writing
 * and reading serialized objects, geofence error text and a feet-to-metres conversion.
 * addIntentSignature and validateIntentSignature both go through sign, which keys HMAC-SHA256 with
 * the secret from secret(). That secret is created once and then kept in private preferences.
 */
package com.nortafen.m2m.internal.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    private static final String TAG = "inmarket." + Util.class.getSimpleName();
    private static final String SIGNATURE_EXTRA = "com.nortafen.m2m.signature";

    /**
     * Debug toasts: shown only while debug logging is enabled; any thread.
     */
    public static void toast(final Context context, final String message) {
        if (M2MSvcConfig.instance(context).isEnableDebugLog()) {
            // Posting to the main looper lets worker threads toast, since Toast needs a looper
            // thread. Every call reloads the settings to check the debug flag.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Signs the intent's action and package with this install's secret, so that only intents made
     * by this app pass validateIntentSignature.
     */
    public static void addIntentSignature(Context context, Intent intent) {
        // Only the action and package are signed, so both must be set before this call. Changing
        // either afterwards makes validation fail; extras are not covered.
        intent.putExtra(SIGNATURE_EXTRA, sign(context, intent));
    }

    public static boolean validateIntentSignature(Context context, Intent intent) {
        byte[] given = intent.getByteArrayExtra(SIGNATURE_EXTRA);
        // A missing extra gives false. MessageDigest.isEqual compares the whole arrays rather than
        // stopping at the first differing byte.
        return given != null && MessageDigest.isEqual(given, sign(context, intent));
    }

    private static byte[] sign(Context context, Intent intent) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret(context), "HmacSHA256"));
            // Signs the action, a newline and the package; an action "A" with package "p" signs
            // the UTF-8 bytes of "A\np".
            return mac.doFinal((intent.getAction() + "\n" + intent.getPackage()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, key setup included, becomes an unchecked exception that reaches the
            // callers of addIntentSignature and validateIntentSignature.
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /**
     * Synchronized on the class, so two first calls in one process cannot each create and store a
     * different secret.
     */
    private static synchronized byte[] secret(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("inmarket.intent_signature", Context.MODE_PRIVATE);
        String secret = prefs.getString("secret", null);
        if (secret == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // A synchronous commit puts the new 32-byte secret on disk before any intent is signed
            // with it.
            prefs.edit().putString("secret", secret).commit();
        }
        return Base64.decode(secret, Base64.NO_WRAP);
    }

    public static boolean serializeObject(File file, Object object) {
        byte[] bytes = InternalStorageUtility.serializeObject(object);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            // Reports true only after every byte is written. A null from serialization makes write
            // throw, which is caught and gives false.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not write " + file, e);
            return false;
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    public static Object deserializeObject(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Callers have to cast the result. The catch also covers a stored class that can no
            // longer be found or read.
            return in.readObject();
        } catch (Exception e) {
            Log.w(TAG, "Could not read " + file + ": " + e);
            return null;
        }
    }

    public static String getErrorString(Context context, int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Your app has registered too many geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "You have provided too many PendingIntents to the addGeofences() call";
            // Any other code, including success codes, gets this generic text.
            default:
                return "Unknown error: the Geofence service is not available now";
        }
    }

    public static double convertFeetToMeters(double feet) {
        // A foot is exactly 0.3048 m, so Config's default range of 500 ft becomes 152.4 m.
        return feet * 0.3048;
    }
}
