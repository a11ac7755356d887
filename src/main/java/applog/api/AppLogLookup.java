/*
 * Looks up an AppLogApi by app id through AppLogFactory; an empty id returns null without a
 * lookup.
 */
package applog.api;

import androidx.annotation.Nullable;

import y9.AppLogFactory;
import y9.CommonUtils;

public final class AppLogLookup {

    @Nullable
    public static AppLogApi get(String appId) {
        return CommonUtils.isEmpty(appId) ? null : AppLogFactory.get(appId);
    }
}
