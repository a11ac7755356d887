/*
 * Three outcome hooks, for success, cancel and error, each given JSON that may be null.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ResultListener {
    void onSuccess(@Nullable JSONObject result);

    void onCancel(@Nullable JSONObject result);

    void onError(@Nullable JSONObject result);
}
