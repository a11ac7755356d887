/*
 * Robolectric tests that drive the method channel through DartSide, whose call returns the reply
 * as text such as "success: null" or "notImplemented". One Collector on port 8765 is started for
 * the whole class and receives what the SDK uploads. Tests read its events and profiles under a
 * lock on the collector, and use pumpUntil to wait until the expected data arrives.
 */
package app.tracker

import android.provider.Settings
import app.tracker.DartSide.Companion.decode
import applog.api.AppConfig
import applog.api.AppLog
import collector.Collector
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {

    companion object {
        lateinit var collector: Collector

        @BeforeClass @JvmStatic
        fun startCollector() {
            collector = Collector(8765, null)
        }

        @AfterClass @JvmStatic
        fun stopCollector() = collector.stop()
    }

    private val dart = DartSide()

    /**
     * Retries through pumpUntil until an event with that name is present, taking the newest match
     * so that an event of the same name from an earlier test does not win; returns null if none
     * ever arrives.
     */
    private fun received(event: String): JSONObject? {
        var found: JSONObject? = null
        pumpUntil { found = synchronized(collector) { collector.events.lastOrNull { it.getString("event") == event } }; found != null }
        return found
    }

    @Test
    fun echoesAndRejectsUnknownMethods() {
        assertEquals("success: MethodChannelPlugin收到：hi", dart.call("send", "hi"))
        assertEquals("notImplemented", dart.call("noSuchMethod", null))
    }

    @Test
    fun answersDeviceIds() {
        assertEquals("success: " + Settings.Secure.getString(dart.activity.contentResolver, Settings.Secure.ANDROID_ID), dart.call("getAndroidId", null))
        // The vid must carry a value after the prefix and must be the same on a second call.
        val vid = dart.call("getBaiduVid", null)!!
        assertTrue(vid.length > "success: ".length)
        assertEquals(vid, dart.call("getBaiduVid", null))
    }

    /** A tracker call: Dart awaits its reply. */
    private fun track(method: String, argument: Any?) = assertEquals("success: null", dart.call(method, argument))

    @Test
    fun startInitializesOnceAndEventsReachTheCollectorMasked() {
        assertEquals("success: null", dart.call("start", null))
        val config = AppLog.getAppConfig()!!
        assertEquals("applog_stats", config.appName)
        // A second init with a different config is ignored, so the first AppConfig stays.
        AppLog.init(dart.activity, AppConfig("OTHER", "x"))
        assertEquals(config, AppLog.getAppConfig())

        dart.call("onEvent", decode("{\"event\":\"opened\",\"params\":{\"a\":1}}"))
        val event = received("opened")!!
        val header = event.getJSONObject("header")
        assertEquals("YOUR_APP_ID", header.getString("app_id"))
        assertEquals("douyin", header.getString("channel"))
        assertEquals(AppLog.getSessionId(), event.getString("session_id"))
        // With privacy mode on, the device id goes out masked as "0"; turning privacy mode off
        // below sends the real id.
        assertEquals("0", header.getString("device_id"))
        assertEquals(1, event.getJSONObject("params").getInt("a"))

        dart.call("setPrivacyMode", false)
        dart.call("onEvent", decode("{\"event\":\"unmasked\"}"))
        assertEquals(AppLog.getDeviceId(), received("unmasked")!!.getJSONObject("header").getString("device_id"))
    }

    @Test
    fun trackerCallsReachTheSdk() {
        dart.call("start", null)
        track("setUserUniqueId", "u1")
        track("setProfileSet", decode("{\"n\":1,\"gone\":true}"))
        track("profileSetOnce", decode("{\"n\":5,\"first\":1}"))
        track("profileIncrement", decode("{\"n\":2}"))
        track("profileAppend", decode("{\"tags\":\"a\"}"))
        track("profileUnset", "gone")
        // Worked trace: n is set to 1; profileSetOnce keeps n because it already exists but adds
        // first; the increment makes n 3; append turns tags into an array; unset drops gone.
        assertTrue(pumpUntil { synchronized(collector) { collector.profiles["u1"]?.toString() } == "{\"n\":3,\"first\":1,\"tags\":[\"a\"]}" })

        track("setCommonAttr", decode("{\"theme\":\"dark\"}"))
        track("trackerPage", decode("{\"page\":\"home\",\"params\":{\"tab\":\"news\"}}"))
        val page = received("page")!!
        assertEquals("home", page.getString("page"))
        // The common attribute is merged into the page params alongside the page's own tab.
        assertEquals("dark", page.getJSONObject("params").getString("theme"))
        assertEquals("u1", page.getString("user_id"))
        track("removeCommonAttr", "theme")
        track("trackerClick", decode("{\"button\":\"play\"}"))
        // After removeCommonAttr, the click carries only its own params.
        assertEquals("{\"button\":\"play\"}", received("click")!!.getJSONObject("params").toString())

        track("setExposureEnabled", true)
        track("updateViewExposureConfig", decode("{\"areaRatio\":0.5,\"stayTriggerTime\":900}"))
        track("updateExposureCheckStrategy", 2)
        // Each exposure setting is read back by key, with a default of the expected type.
        assertEquals(true, AppLog.getValue("exposure_enabled", false))
        assertEquals(0.5, AppLog.getValue("exposure_area_ratio", 0.0)!!, 1e-6)
        assertEquals(900L, AppLog.getValue("exposure_stay_trigger_time", 0L))
        assertEquals(2, AppLog.getValue("exposure_check_strategy", 0))
    }

    @Test
    fun initializesFirebase() {
        assertEquals("success: initialize FirebaseApp...", dart.call("initializeFirebaseApp", null))
        assertEquals("tracker-test", FirebaseApp.getInstance().options.projectId)
    }
}
