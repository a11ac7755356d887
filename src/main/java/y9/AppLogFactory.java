/*
 * A process-wide registry keyed by app id. AppLogImpl.initSdk registers the instance, get looks
 * one up, and flushAll walks them all. A later init with the same app id replaces the earlier
 * entry.
 */
package y9;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import applog.api.AppLogApi;

/** The initialized instances, by app id; an instance registers itself at init. */
public final class AppLogFactory {

    private static final Map<String, AppLogApi> instances = new ConcurrentHashMap<>();

    public static AppLogApi get(String appId) {
        return instances.get(appId);
    }

    static void register(AppLogApi instance) {
        instances.put(instance.getAppId(), instance);
    }

    static Collection<AppLogApi> all() {
        return instances.values();
    }
}
