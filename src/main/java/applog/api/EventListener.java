/*
 * Observer for request, profile, event, property and config activity. onRequest receives each part
 * of an exchange as a string, and only the method may be null. Its declared JSONException lets
 * implementations handle JSON in those strings without catching.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventListener {

    void onRequest(boolean isUpload, @Nullable String method, @NonNull String url, @NonNull String header, @NonNull String query, @NonNull String body, @NonNull String response) throws JSONException;

    void onProfile(boolean isUpload, @NonNull JSONObject header);

    void onEvent(@NonNull String label, @NonNull String category, @NonNull String value);

    void onProperty(@NonNull String key, @NonNull String value);

    void onConfig(boolean success, @Nullable JSONObject config);
}
