/*
 * Receives reports as strings plus two long time values, and events as a name with optional JSON;
 * AppLog.addReportCallback registers one.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ReportCallback {

    void onReport(@NonNull String type, @NonNull String event, String params, long launchTime, long time, String plugin);

    void onEvent(@NonNull String event, @Nullable JSONObject category);
}
