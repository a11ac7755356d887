/*
 * Main-thread callback that receives a ResultValue, an immutable holder for one string that may be
 * null; AppLog.addResultCallback registers one.
 */
package applog.api;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback {

    @MainThread
    void onResult(@NonNull ResultValue result);

    final class ResultValue {

        @Nullable
        public final String value;

        public ResultValue(@Nullable String value) {
            this.value = value;
        }
    }
}
