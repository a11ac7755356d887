/*
 * Supplies a device id and a user id, either of which may be null.
 */
package applog.api;

import androidx.annotation.Nullable;

public interface IdentityProvider {

    @Nullable
    String getDeviceId();

    @Nullable
    String getUserId();
}
