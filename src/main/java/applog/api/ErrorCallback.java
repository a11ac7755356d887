/*
 * Receives a non-null error message together with an optional Throwable cause.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorCallback {
    void onError(@NonNull String message, @Nullable Throwable throwable);
}
