/*
 * Exercises the AppLog analytics SDK against a local Collector HTTP server. Each test gets a new
 * Collector on a free port, with a config file whose app1 entry the remote-config test reads, and
 * the After method stops it. sdk() builds an instance aimed at that server with tracking on and
 * its error messages gathered in errors. Tests read what is still queued through eventStore and
 * what was uploaded through received(). Recorder's strings let tests assert which callbacks came
 * and in what order, and waitFor polls for anything that arrives on another thread.
 */
package y9

import android.accounts.Account
import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.util.Log
import android.view.*
import android.widget.TextView
import applog.api.*
import collector.Collector
import j9.Identity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import app.tracker.pumpUntil
import org.robolectric.shadows.ShadowLog
import v9.ProfileCallback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Records every call of every listener type, as "name:detail". */
class Recorder : EventListener, ReportCallback, ResultListener, ResultCallback, JsonCallback, EventTracker, SessionListener, ProfileCallback {
    /**
     * A copy-on-write list, because callbacks can arrive from upload and timer threads while the
     * test thread reads it; each read sees a consistent snapshot.
     */
    val calls = CopyOnWriteArrayList<String>()
    override fun onRequest(isUpload: Boolean, method: String?, url: String, header: String, query: String, body: String, response: String) {
        // Only the method and the last path segment are kept, so an upload to the collector's
        // /events shows as "request:POST events".
        calls += "request:$method ${url.substringAfterLast('/')}"
    }
    override fun onProfile(isUpload: Boolean, header: JSONObject) { calls += "profile" }
    override fun onEvent(label: String, category: String, value: String) { calls += "listener:$label" }
    override fun onProperty(key: String, value: String) { calls += "property:$key=$value" }
    override fun onConfig(success: Boolean, config: JSONObject?) { calls += "config:$success" }
    override fun onReport(type: String, event: String, params: String?, launchTime: Long, time: Long, plugin: String?) { calls += "report:$event $plugin" }
    /**
     * The JSONObject overload of onEvent is recorded as reportEvent and the three-string one as
     * listener, so tests can tell the two interfaces apart.
     */
    override fun onEvent(event: String, category: JSONObject?) { calls += "reportEvent:$event" }
    override fun onSuccess(result: JSONObject?) { calls += "success" }
    override fun onCancel(result: JSONObject?) { calls += "cancel" }
    override fun onError(result: JSONObject?) { calls += "error" }
    override fun onResult(result: ResultCallback.ResultValue) { calls += "result" }
    override fun onJson(json: JSONObject) { calls += "json:" + json.getString("event") }
    override fun onStart(mode: Long, label: String, params: JSONObject?) { calls += "start:$label" }
    /**
     * The two onCancel overloads differ too: this one adds the label, while the one taking a
     * JSONObject records a bare "cancel".
     */
    override fun onCancel(mode: Long, label: String) { calls += "cancel:$label" }
    override fun onEnd(mode: Long, label: String, params: JSONObject?) { calls += "end:$label" }
    override fun onFinish() { calls += "finish" }
    override fun onTick(millsUntilFinished: Long) { calls += "tick" }
    override fun onTimeout(result: JSONObject?) { calls += "timeout" }
    override fun onFail(message: String) { calls += "fail" }
}

@RunWith(RobolectricTestRunner::class)
class AppLogTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which sdk() reads back through port(); the file
     * gives app1 the color and size that readsRemoteAndLocalConfig expects.
     */
    private val collector = Collector(0, File.createTempFile("config", ".json").apply {
        writeText("{\"app1\":{\"color\":\"red\",\"size\":3}}")
        deleteOnExit()
    })
    /**
     * Filled by the error callback that sdk() installs; tests compare it with exact lists, so any
     * extra error breaks them.
     */
    private val errors = CopyOnWriteArrayList<String>()
    private val rec = Recorder()

    @After
    fun stop() = collector.stop()

    /**
     * Each call makes a new instance. The URL ends in a slash because request paths are appended
     * to it, as the config request in profilesTimedEvents shows. configure runs last, so it can
     * override the defaults set here, as the opted-out and unreachable-server tests do.
     */
    private fun sdk(appId: String = "app1", configure: AppConfig.() -> Unit = {}): AppLogApi = AppLog.createDefaultInstance().apply {
        initSdk(app, AppConfig(appId, "ch").apply {
            url = "http://127.0.0.1:${collector.port()}/"
            isTrackingEnabled = true
            setErrorCallback { message, _ -> errors += message }
            configure()
        })
    }

    private fun AppLogApi.names() = eventStore.snapshot().map { it.getString("event") }
    private fun AppLogApi.last() = eventStore.snapshot().last()
    private fun json(text: String) = JSONObject(text)
    /**
     * Locks the collector because its handler adds events under the same monitor from the server's
     * thread.
     */
    private fun received() = synchronized(collector) { collector.events.map { it.getString("event") } }

    /**
     * Fails the test unless done turns true within 5 seconds.
     */
    private fun waitFor(done: () -> Boolean) = assertTrue(pumpUntil(5000, done))

    @Test
    fun initRunsOnceAndNamesTheApp() {
        val first = AppConfig("main", "ch").apply { appName = "" }
        AppLog.init(app, first)
        // Only the first init should take effect: the later two leave getAppConfig() returning
        // first, and first's blank appName is expected back as applog_stats.
        AppLog.init(app, AppConfig("second", "ch"))
        AppLog.initWithActivity(app, AppConfig("third", "ch"), null)
        assertSame(first, AppLog.getAppConfig())
        assertEquals("applog_stats main true", "${first.appName} ${AppLog.getAppId()} ${AppLog.isInitialized()}")
    }

    @Test
    fun tracksEventsInEveryFormAndTellsTheListeners() = sdk().run {
        setJsonCallback(rec)
        addReportCallback(rec)
        addEventListener(rec)
        setCustomProperty("p", 1)
        onEvent("a")
        trackNamedEvent("b", json("{'x':1}"))
        trackCustomEvent("c", null)
        trackEventWithLevel("d", null, 3)
        trackEventWithBundle("e", Bundle().apply { putString("k", "v") })
        trackBundleWithLevel("f", null, 2)
        trackEvent(json("{'event':'g','params':{'y':2}}"))
        trackJsonEvent(json("{'event':'h'}"))
        trackCustomJson(json("{'event':'i'}"))
        // Each of the nine calling forms must store exactly one event, in call order.
        assertEquals("abcdefghi".map { "$it" }, names())
        val events = eventStore.snapshot()
        // The indices follow that order. b's params hold the custom property p before its own x, d
        // has level 3 and a has no level key at all. e's bundle becomes params k=v, and g keeps
        // its nested params. The text also fixes key order, which Android's org.json keeps as
        // inserted.
        assertEquals("{\"p\":1,\"x\":1} 3 false v 2", "${events[1]["params"]} ${events[3]["level"]} ${events[0].has("level")} " +
            "${events[4].getJSONObject("params")["k"]} ${events[6].getJSONObject("params")["y"]}")
        // For the first event, the JSON callback must be told first, then the report callback,
        // then the event listener.
        assertEquals(listOf("json:a", "reportEvent:a", "listener:a"), rec.calls.take(3))
        assertEquals(9, monitor!!.tracked.get())

        // A second instance with tracking off stores nothing and reports itself opted out.
        val off = sdk("off") { isTrackingEnabled = false }
        off.onEvent("a")
        assertTrue(off.names().isEmpty() && off.isTrackingOptOut)
    }

    @Test
    fun tracksPagesViewsAndObjectsButNotIgnoredOnes() = sdk().run {
        setIgnoredPages(arrayOf("secret"))
        trackPage("secret")
        trackPage("home", json("{'k':1}"))
        val view = View(app)
        setViewId(view, "v1")
        setViewName(view, "play")
        setViewTag(view, "t")
        setViewData(view, json("{'d':2}"))
        trackView(view)
        val excluded = View(app).also { excludeView(it) }
        trackViewData(excluded, null)
        addAutoTrackIgnore(TextView::class.java)
        trackView(TextView(app))
        trackDialog(Dialog(app), "ask")
        trackTouch(1f, 2f, "tap")
        trackObjectData(StringBuilder(), json("{'o':1}"))
        // The ignored page, the excluded view and the view of an ignored class add nothing, which
        // leaves five events.
        assertEquals(listOf("page", "view", "dialog", "touch", "object"), names())
        val viewEvent = eventStore.snapshot()[1]
        // The view event takes the page that was tracked before it.
        assertEquals("home", viewEvent["page"])
        // Compared as text, so the view's fields must appear in this order.
        assertEquals("{\"class\":\"android.view.View\",\"view_id\":\"v1\",\"view_name\":\"play\",\"view_tag\":\"t\",\"data\":{\"d\":2}}",
            viewEvent["params"].toString())
        assertTrue(isViewIgnored(excluded) && isClassIgnored(TextView::class.java) && getViewData(view)["d"] == 2)

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val auto = AppLog.createDefaultInstance()
        auto.initSdkWithActivity(app, AppConfig("auto", "ch").apply { isTrackingEnabled = true; isAutoTrackEnabled = true }, controller.get())
        // Initializing with a resumed activity should record its page at once.
        assertEquals(Activity::class.java.name, auto.last()["page"])
        controller.pause().resume()
        auto.addAutoTrackExclude(Activity::class.java)
        controller.pause().resume()
        // One page comes from the init and one from the first resume; the resume after
        // addAutoTrackExclude adds none, which makes two.
        assertEquals(2, auto.names().size)
    }

    @Test
    fun keepsIdsAndTheUser() {
        val loaded = mutableListOf<String>()
        val api = AppLog.createDefaultInstance().apply { setDataListener { device, _ -> loaded += device } }
        // Before initSdk there is no client id.
        assertNull(api.clientId)
        api.initSdk(app, AppConfig("app1", "ch"))
        api.run {
            // The data listener fires once, during init, with the device id.
            assertEquals(listOf(deviceId), loaded)
            // A second instance for the same app must report the same device id.
            assertEquals(deviceId, sdk().deviceId)
            assertEquals("app1_$deviceId", clientId)
            // ANDROID_ID is set only after init, so openUdid must read it when asked rather than
            // keep a value from the start.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1")
            assertEquals("a1", openUdid)

            setUserId("u")
            setUserName("Ann")
            setAccount(Account("a@b", "t"))
            setUserTag("vip", "gold")
            setUserObject(listOf(1))
            setUserProperty("age", "3")
            var bound: JSONObject? = null
            bindIdentity(mapOf("phone" to "1")) { bound = it }
            assertEquals("{\"phone\":\"1\"}", bound.toString())
            val header = headerData
            assertEquals("u Ann a@b gold [1] 3 1", "${header["user_id"]} ${header["user_name"]} ${header["account"]} " +
                "${header.getJSONObject("user_tags")["vip"]} ${header["user_object"]} ${header.getJSONObject("user_properties")["age"]} " +
                "${header.getJSONObject("ids")["phone"]}")

            val anonymous = anonymousId
            // clearUser only clears when the id matches: "other" leaves user u in place, while "u"
            // removes the user and must be followed by a new anonymous id.
            clearUser("other")
            assertEquals("u", userInfo!!.userId)
            clearUser("u")
            assertNull(userInfo)
            assertNotEquals(anonymous, anonymousId)

            setDeviceId("set")
            assertEquals("set", deviceId)
            // An identity provider overrides both the device id set just before and the user id in
            // the header.
            setIdentityProvider(object : Identity {
                override fun getDeviceId() = "d9"
                override fun getUserId() = "u9"
            })
            assertEquals("d9 u9", deviceId + " " + headerData["user_id"])
        }
    }

    @Test
    fun sendsProfiles() = sdk().run {
        addEventListener(rec)
        setUserId("p")
        setProfileData(json("{'a':1}"))
        // The collector applies profile operations to the entry under the header's user_id, here
        // p. setProfileData is expected to set a to 1, and increment then adds 2, giving 3.0,
        // which org.json prints as 3.
        sendProfile(json("{'op':'increment','properties':{'a':2}}"), rec)
        // The collector answers the unknown op with status 400, which should reach the callback as
        // fail and errors as "profile failed". The test waits for "fail" because profile uploads
        // finish on another thread.
        reportProfile(json("{'op':'oops','properties':{'a':2}}"), rec)
        waitFor { "fail" in rec.calls }
        assertEquals("{\"a\":3}", synchronized(collector) { collector.profiles["p"].toString() })
        assertTrue(rec.calls.containsAll(listOf("profile", "success")))
        assertEquals(listOf("profile failed"), errors)
    }

    @Test
    fun buildsHeadersAndRequestParams() = sdk { appName = "first" }.run {
        setCustomHeader("h", "1")
        setExtraData(json("{'e':1}"))
        setUserAgent("ua")
        setVersionName("2.0")
        setRegion("eu")
        setAppName("Named")
        // The disabled field device_model must be left out of the header.
        setDisabledFields(listOf("device_model"), true)
        val header = headerData
        // setAppName overrides the name given in the config.
        assertEquals("app1 ch Named 2.0 eu ua 1 {\"e\":1} $deviceId", listOf("app_id", "channel", "app_name", "app_version", "region",
            "user_agent", "h", "extra", "device_id").joinToString(" ") { header[it].toString() })
        assertFalse(header.has("device_model"))
        // Privacy mode replaces the header's device id with the given text.
        setPrivacyMode(true, "hidden")
        assertEquals("hidden", headerData["device_id"])

        setParamsProvider { mapOf("x" to "y") }
        // With true, buildRequest must append the standard query values plus those from the params
        // provider; with false it returns the URL untouched.
        val url = Uri.parse(buildRequest(app, "http://h/p", true, RequestOptions("GET")))
        assertEquals("app1 $deviceId ch 2.0 y", listOf("app_id", "device_id", "channel", "version", "x").joinToString(" ") { url.getQueryParameter(it)!! })
        assertEquals("http://h/p", buildRequest(app, "http://h/p", false, null))
        val headers = HashMap<String, String>()
        initWithHeaders(app, headers, true, null)
        assertEquals("ch", headers["channel"])
        // headers holds only the custom header, while initWithHeaders fills the map passed to it
        // with standard ones such as channel.
        assertEquals(mapOf("h" to "1"), this.headers)
    }

    @Test
    fun opensSessionsAndTimesThemOut() = sdk().run {
        setStartTime(1234)
        start()
        val first = sessionId
        // The start time set before start() is taken as the session's start.
        assertEquals(1234, getSessionInfo("s").startTime)
        assertTrue(isSessionActive)
        setTimerListener(5, rec)
        waitFor { "tick" in rec.calls }
        // resetSession must end the 5 ms timer (finish) and open a session with a new id, keyed as
        // appId_sessionId.
        resetSession()
        assertTrue("finish" in rec.calls)
        assertNotEquals(first, sessionId)
        assertEquals("app1_$sessionId", sessionKey)

        // A zero timeout plus a 5 ms pause expires the session, so the next event opens a third
        // one (start, reset, late) and carries the new id.
        setSessionTimeout(0L)
        Thread.sleep(5)
        onEvent("late")
        assertEquals(3, openCount)
        assertEquals(sessionId, last()["session_id"])
        val timer = Recorder()
        setTimerListener(5, timer)
        // The second timer must see the timeout and leave the session inactive.
        waitFor { "timeout" in timer.calls }
        assertFalse(isSessionActive)
    }

    @Test
    fun uploadsAndReportsEachOutcome() = sdk().run {
        // rec is registered twice as a report callback; the containsAll below does not count
        // repeats.
        addReportCallbacks(rec, rec)
        addEventListener(rec)
        addResultCallback(rec)
        setPlugin(Plugin("flutter"))
        flush()
        // Flushing an empty store reports nothing but a cancel.
        assertEquals(listOf("cancel"), rec.calls)
        onEvent("a")
        trackNamedEvent("b", null)
        // The instance is not registered until the first upload gets the collector's answer, which
        // carries a device token.
        assertFalse(isRegistered)
        flush()
        // received() is read straight after flush, so flush must complete the upload before it
        // returns.
        assertEquals(listOf("a", "b"), received())
        assertTrue(eventStore.snapshot().isEmpty() && isRegistered && !isEventSending)
        // Each uploaded event is reported with the plugin name set above.
        assertTrue(rec.calls.containsAll(listOf("request:POST events", "report:a flutter", "report:b flutter", "success")))
        // The result callback arrives later on another thread, hence the wait.
        waitFor { "result" in rec.calls }
        assertEquals(2, monitor!!.sent.get())

        onEvent("c")
        syncNow()
        onEvent("d")
        flushBuffer()
        onEvent("e")
        flushAll()
        // syncNow, flushBuffer and flushAll must each upload what was queued.
        assertEquals("abcde".map { "$it" }, received())
        assertTrue(isNetworkAvailable)
    }

    @Test
    fun aFailedUploadKeepsTheEvents() = sdk { url = "http://127.0.0.1:1/" }.run {
        onEvent("a")
        flush()
        assertEquals(listOf("a"), names())
        assertEquals(listOf("upload failed"), errors)
        assertEquals(1, monitor!!.failed.get())
    }

    @Test
    fun readsRemoteAndLocalConfig() = sdk().run {
        addEventListener(rec)
        setConfigData(json("{'local':true}"))
        // The remote values come from the collector's config route, which returns app1's entry;
        // the local JSON is added alongside them.
        refreshConfig()
        waitFor { "config:true" in rec.calls }
        assertEquals("red", getValue("color", "none"))
        assertEquals(3, getValueOfType("size", 0, Int::class.javaObjectType))
        // color is a string, so asking for an Int gives the default 7, both with getValueOfType
        // and when the default itself is an Int.
        assertEquals(7, getValueOfType("color", 7, Int::class.javaObjectType))
        assertEquals(7, getValue("color", 7))
        // local comes only from setConfigData.
        assertEquals(true, getValue("local", false))
        assertEquals("x", getValue("missing", "x"))
    }

    @Test
    fun logsByLevelAndObeysItsSwitches() = sdk { isLogEnabled = true; loggerLevel = Log.INFO }.run {
        AppLog.setLogPrinting(true)
        // At INFO the track line is not printed, at VERBOSE it is, and with logging off it is not,
        // so only loud remains.
        onEvent("quiet")
        setLoggerLevel(Log.VERBOSE)
        onEvent("loud")
        setLogEnabled(false)
        onEvent("off")
        // substring(6) drops the six-character "track " prefix, leaving the event JSON.
        assertEquals(listOf("loud"), ShadowLog.getLogsForTag("AppLog").filter { it.msg.startsWith("track") }.map { JSONObject(it.msg.substring(6))["event"] })

        assertFalse(isDebugEnabled)
        setDebugMode(true)
        // Debug mode should send events without a flush, so the test waits until the collector has
        // this one.
        onEvent("now")
        waitFor { "now" in received() }
        assertNull(legacyAppId)
        setLegacyMode(true)
        // Legacy mode exposes the app id as legacyAppId.
        assertEquals("app1", legacyAppId)
    }

    @Test
    fun tracksDeepLinks() = sdk().run {
        // The event's params must hold the full URL and each query parameter: id 7 and ref mail.
        handleDeepLink(Uri.parse("app://open/item?id=7&ref=mail"))
        val params = last().getJSONObject("params")
        assertEquals("app://open/item?id=7&ref=mail 7 mail", listOf("url", "id", "ref").joinToString(" ") { params.getString(it) })
    }

    @Test
    fun looksInstancesUpByAppId() {
        val api = sdk("lookup")
        // Instances are found by app id; empty or null ids give null.
        assertSame(api, AppLogLookup.get("lookup"))
        assertNull(AppLogLookup.get(""))
        assertNull(AppLogLookup.get(null))
    }

    @Test
    fun profilesTimedEvents() {
        // An uninitialized instance has no monitor.
        assertNull(AppLog.createDefaultInstance().monitor)
        sdk().run {
            addEventTracker(rec)
            profiler.start("load", null)
            profiler.cancel("load")
            // An end after cancel must do nothing: no tracker call and no event.
            profiler.end("load", null)
            profiler.start("load", null)
            Thread.sleep(5)
            profiler.end("load", json("{'k':1}"))
            assertEquals(listOf("start:load", "cancel:load", "start:load", "end:load"), rec.calls)
            val params = eventStore.snapshot().single().getJSONObject("params")
            // The kept event's duration covers at least the 5 ms sleep, and the params given at
            // end are added.
            assertTrue(params.getLong("duration") >= 5 && params["k"] == 1)
            assertEquals(1, monitor!!.tracked.get())
            // engine can also make raw requests; the GET to the collector's config route returns
            // app1's entry with red.
            assertTrue(engine.request("GET", url + "config?app_id=app1", emptyMap(), null).contains("red"))
        }
    }
}
