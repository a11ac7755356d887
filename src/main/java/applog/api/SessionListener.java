/*
 * Timer hooks for ticks, finish and timeout; registered through AppLog.setTimerListener.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface SessionListener {

    void onFinish();

    void onTick(long millsUntilFinished);

    void onTimeout(@Nullable JSONObject result);
}
