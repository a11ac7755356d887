/*
 * Maps each call from the Dart side onto the static AppLog facade. Profile operations are sent as
 * an object with "op" and "properties" and no callback. Common attributes become custom
 * properties, page and click calls become events, and exposure settings go to the config store as
 * key-value data.
 */
package u8

import applog.api.AppLog
import com.bytedance.applog.exposure.ViewExposureConfig
import org.json.JSONObject

/** The Dart side's tracker calls, each handed to the AppLog facade. */
class Tracker {

    fun setUserUniqueId(userId: String) = AppLog.setUserId(userId)

    fun setProfileSet(properties: JSONObject) = profile("set", properties)

    fun profileSetOnce(properties: JSONObject) = profile("set_once", properties)

    /**
     * The key is sent with JSONObject.NULL, because the properties object needs some value under
     * it.
     */
    fun profileUnset(key: String) = profile("unset", JSONObject().put(key, JSONObject.NULL))

    fun profileIncrement(properties: JSONObject) = profile("increment", properties)

    fun profileAppend(properties: JSONObject) = profile("append", properties)

    private fun profile(operation: String, properties: JSONObject) =
        AppLog.sendProfile(JSONObject().put("op", operation).put("properties", properties), null)

    fun setPrivacyMode(enabled: Boolean) = AppLog.setPrivacyMode(enabled, null)

    /** Common attributes go along with every event as custom properties. */
    fun setCommonAttr(attributes: JSONObject) {
        // Each key becomes its own custom property; keys not named here keep their earlier values.
        for (key in attributes.keys()) AppLog.setCustomProperty(key, attributes.get(key))
    }

    /**
     * Passing null removes the property, as setCustomProperty does for any null value.
     */
    fun removeCommonAttr(key: String) = AppLog.setCustomProperty(key, null)

    /** The keys "event" and "params". */
    fun onEvent(event: JSONObject) = AppLog.trackEvent(event)

    /** The keys "page" and "params". */
    fun trackerPage(page: JSONObject) = AppLog.trackPage(page.getString("page"), page.optJSONObject("params"))

    fun trackerClick(params: JSONObject) = AppLog.trackCustomEvent("click", params)

    fun setExposureEnabled(enabled: Boolean) = AppLog.setConfigData(JSONObject().put("exposure_enabled", enabled))

    fun updateViewExposureConfig(config: ViewExposureConfig) = AppLog.setConfigData(
        JSONObject().put("exposure_area_ratio", config.areaRatio.toDouble()).put("exposure_stay_trigger_time", config.stayTriggerTime))

    fun updateExposureCheckStrategy(strategy: Int) = AppLog.setConfigData(JSONObject().put("exposure_check_strategy", strategy))
}
