/*
 * Static helpers used across the package: a null-or-empty string check, a warning that passes its
 * flag back, and two JSONObject writers. merge is built on put, so both follow put's rules: a null
 * value removes a key, and a JSONException comes out unchecked.
 */
package y9;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class CommonUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Logs the message when the flag is set, and returns the flag. */
    public static boolean warnIfInitialized(boolean initialized, String message) {
        if (initialized) Log.w("AppLog", message);
        return initialized;
    }

    /** Puts each key and value pair into into (a null value removes the key), and returns into. */
    public static JSONObject put(JSONObject into, Object... keysAndValues) {
        try {
            // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException
            // and a non-String key throws ClassCastException.
            for (int i = 0; i < keysAndValues.length; i += 2) into.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return into;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Copies every key of from (which may be null) into into, and returns into. */
    public static JSONObject merge(JSONObject into, JSONObject from) {
        if (from != null) for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
        return into;
    }
}
