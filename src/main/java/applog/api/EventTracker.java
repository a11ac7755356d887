/*
 * Hooks for a labelled tracked action: onStart and onEnd carry a mode and optional JSON params,
 * and onCancel only the mode and label.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventTracker {

    void onStart(long mode, @NonNull String label, @Nullable JSONObject params);

    void onCancel(long mode, @NonNull String label);

    void onEnd(long mode, @NonNull String label, @Nullable JSONObject params);
}
