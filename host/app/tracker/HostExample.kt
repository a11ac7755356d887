/*
 * Runs a Robolectric test that plays a calls file against the app's Flutter method channels while
 * a local Collector listens on the port of the app's applog_url resource, then prints what the
 * collector received. pumpUntil drives the paused main looper so that posted work and channel
 * replies actually run. DartSide builds MainActivity, which attaches the plug-in to a new engine,
 * records every event sent back on "plugin_apple" and answers permission prompts as the user
 * would. run reads the file line by line, turning "!" lines into user actions and every other line
 * into a channel call, with 100 ms of looper time after each.
 */
package app.tracker

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import collector.Collector
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File
import java.util.Random

/** Runs the main looper until done() or the time is up; returns done(). */
fun pumpUntil(millis: Long = 10000, done: () -> Boolean): Boolean {
    // The deadline is wall-clock time, so the looper is idled about every 5 ms until done() holds
    // or millis pass; with done = { false } this becomes a plain wait that still runs posted work.
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        // idle() runs every task due on Robolectric's paused main looper; without it posted
        // callbacks and channel replies would never run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One last idle runs work queued during the final sleep before done() is read again.
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/**
 * Plays the Dart side and the Flutter engine: starts App and MainActivity, answers the events that
 * arrive on "plugin_apple", sends calls on "MethodChannelPlugin", and plays the user who answers a
 * permission request. The tests use it too.
 */
class DartSide {

    /**
     * setup() takes the activity through create, start and resume, so MainActivity.onCreate has
     * attached the plug-in before the next line reads MethodChannelPlugin.flutterEngine, where !!
     * throws if it is still null.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Both channels below talk through this engine's Dart executor.
     */
    private val messenger = MethodChannelPlugin.flutterEngine!!.dartExecutor
    /**
     * Every event the plug-in sent, in arrival order, as method name and raw arguments;
     * waitForRecordingEnd looks only past the size it had when it was called.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    /**
     * Compared by identity in grant, so a request that was already answered is not answered a
     * second time.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null

    init {
        // A device has its ANDROID_ID from its first boot; Robolectric's has none.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random().nextLong()))
        // Stands in for the Dart handler of plug-in events: each is printed, recorded and answered
        // with success(null), so the sender's result gets a reply.
        MethodChannel(messenger, "plugin_apple").setMethodCallHandler { call, result ->
            println("event: ${call.method} ${call.arguments}")
            events += call.method to call.arguments
            result.success(null)
        }
    }

    /** The reply as text, null when none came. */
    fun call(method: String, argument: Any?): String? {
        // reply stays null unless one of the callbacks runs before invokeMethod returns; run then
        // prints "none".
        var reply: String? = null
        MethodChannel(messenger, "MethodChannelPlugin").invokeMethod(method, argument, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success: $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error: $errorCode $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    /** Waits for the recording to end: a stop or error event after the ones already seen. */
    fun waitForRecordingEnd(): Boolean {
        val seen = events.size
        // Only event names ending in "_stop" or "_exp" end the wait; pumpUntil gives up after its
        // default 10 s and returns false.
        return pumpUntil { events.drop(seen).any { it.first.endsWith("_stop") || it.first.endsWith("_exp") } }
    }

    fun setRecordAudio(granted: Boolean) {
        // Granting or denying on the shadow application changes what checkSelfPermission reports,
        // which is the check SpeechEngineWrapper.start makes.
        val application = shadowOf(activity.application)
        if (granted) application.grantPermissions(Manifest.permission.RECORD_AUDIO) else application.denyPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Grants RECORD_AUDIO and, as the user would, answers the last permission request. */
    fun grant() {
        // The permission is granted first, so the check passes when the activity's result hook
        // restarts recording.
        setRecordAudio(true)
        // With no request made yet, granting the permission is all that happens.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        println("permission request ${request.requestCode} granted")
        // Calls the activity's result hook directly with every permission granted, as the system
        // would after the user agreed; for code 999 MainActivity then starts recording.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    companion object {
        /** Decodes a call's JSON argument into what Flutter's standard codec hands over: maps, lists, numbers, strings. */
        fun decode(json: String?): Any? = if (json.isNullOrBlank()) null else standard(JSONTokener(json).nextValue())

        /**
         * Converts recursively, because the standard codec encodes only plain maps, lists, numbers
         * and strings, not org.json types.
         */
        private fun standard(value: Any?): Any? = when (value) {
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = standard(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list += standard(value.get(i)) }
            // JSONObject.NULL becomes a Kotlin null, so the codec never sees the sentinel object.
            JSONObject.NULL -> null
            else -> value
        }
    }
}

/**
 * The host example: mvn -q test -Dtest=HostExample -Dcalls=FILE [-Dconfig=FILE] [-Dspeech.mic=WAV].
 * FILE has one call a line: the method, then its argument as JSON. Lines starting with "!" act as
 * the user: "!grant" and "!withhold" RECORD_AUDIO, "!mic WAV" names the microphone's file, "!wait"
 * waits for a recording to end, "!sleep MS" waits.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        // The collector listens on the port of the URL the SDK uploads to, so the app's requests
        // reach it; a URL without a port gives -1.
        val port = Uri.parse(application.getString(R.string.applog_url)).port
        val collector = Collector(port, File(System.getProperty("config", "host/collector-config.json")))
        // The finally stops the collector even when a line throws.
        try {
            val dart = DartSide()
            // error() throws an IllegalStateException with this message when -Dcalls is not given.
            File(System.getProperty("calls") ?: error("name a calls file: -Dcalls=FILE")).forEachLine { line ->
                val text = line.trim()
                // Blank lines and lines starting with # are skipped.
                if (text.isEmpty() || text.startsWith("#")) return@forEachLine
                println("> $text")
                // Splits at the first run of whitespace into at most two parts, so the JSON
                // argument may contain spaces. Example: start {"a": 1} gives start and {"a": 1}; a
                // lone method gives a null argument.
                val (method, argument) = text.split(Regex("\\s+"), 2).let { it[0] to it.getOrNull(1) }
                when (method) {
                    "!grant" -> dart.grant()
                    "!withhold" -> dart.setRecordAudio(false)
                    "!mic" -> System.setProperty("speech.mic", argument!!)
                    "!wait" -> dart.waitForRecordingEnd()
                    "!sleep" -> pumpUntil(argument!!.toLong()) { false }
                    else -> println("reply: " + (dart.call(method, DartSide.decode(argument)) ?: "none"))
                }
                // 100 ms of looper time after each line lets work posted by that line run before
                // the next one starts.
                pumpUntil(100) { false }
            }
            // A final second lets pending uploads and replies finish before the collector's
            // contents are printed.
            pumpUntil(1000) { false }
            println(collector.dump())
        } finally {
            collector.stop()
        }
    }
}
