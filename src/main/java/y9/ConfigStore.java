/*
 * Keeps one JSONObject behind synchronized methods, so a merge and a read never interleave; later
 * merges overwrite earlier keys.
 */
package y9;

import org.json.JSONObject;

/** The remote and local configuration values, by key. */
public class ConfigStore {

    private final JSONObject values = new JSONObject();

    public synchronized void merge(JSONObject config) {
        CommonUtils.merge(values, config);
    }

    public synchronized Object get(String key) {
        return values.opt(key);
    }
}
