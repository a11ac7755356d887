/*
 * Deprecated hook that receives a non-null JSONObject; AppLog.setJsonCallback registers it.
 */
package applog.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@Deprecated
public interface JsonCallback {

    void onJson(@NonNull JSONObject json);
}
