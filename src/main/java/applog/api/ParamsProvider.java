/*
 * Supplies a map of string parameters; AppLog.setParamsProvider registers one.
 */
package applog.api;

import java.util.Map;

public interface ParamsProvider {

    Map<String, String> getParams();
}
