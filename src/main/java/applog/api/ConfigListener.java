/*
 * Reports a config outcome: success with optional JSON, or failure with an optional message.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ConfigListener {

    void onSuccess(@Nullable JSONObject response);

    void onFailure(@Nullable String message);
}
