/*
 * Supplies extra headers for a request from its RequestOptions; returning null is allowed.
 */
package applog.api;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface HeaderProvider {

    @Nullable
    HashMap<String, String> getHeaders(@NonNull RequestOptions options);
}
