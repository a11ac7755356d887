/*
 * Bridges a Flutter app to native services over two method channels: calls arrive on the
 * "MethodChannelPlugin" channel and are dispatched by onMethodCall, while speech-recognition
 * events go back to Dart on a second, outbound channel. attach must run first, because it stores
 * the engine and the single plugin instance in the companion that the other entry points read.
 * Tracker calls convert Dart maps to JSONObject and forward them to one lazily created Tracker.
 * Recording starts the speech engine with a callback that turns every event into a string map and
 * posts it to the main thread before invoking Dart.
 */
package app.tracker

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import applog.api.AppConfig
import applog.api.AppLog
import com.bytedance.applog.exposure.ViewExposureConfig
import com.google.firebase.FirebaseApp
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import rb.AppHolder
import rb.AudioFiles
import rb.SpeechEngineWrapper
import u8.Tracker
import u8.TrackerDataListener
import v8.VidHelper

/**
 * The constructor is private, so the only instance comes from attach, which keeps it in the
 * companion's plugin field together with the activity used for permission requests and SDK setup.
 */
class MethodChannelPlugin private constructor(private val  activity: Activity): MethodChannel.MethodCallHandler {

    companion object{
        /**
         * javaClass here is evaluated inside the companion object, so this resolves to the
         * companion's class and its simple name is "Companion".
         */
        val TAG: String = javaClass.simpleName

        /**
         * Holds the engine given to attach and stays null before that; every speech callback reads
         * it at event time to reach the Dart side.
         */
        var flutterEngine: FlutterEngine? = null

        /**
         * Holds the last auto-stop choice from a startAsrRecord call so that startAsrEngineRecord
         * can restart with the same setting.
         */
        var autoStop = false
        var exposureEnabled = false

        /**
         * Accessing this before attach has run throws UninitializedPropertyAccessException, so
         * startAsrEngineRecord must only be called after attach.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var plugin: MethodChannelPlugin

        /**
         * Only writes a log line; no state is set here.
         */
        @JvmStatic
        internal fun init(context: Context) {
            Log.d("MethodChannelPlugin", "init")
        }

        /**
         * Each call creates a new channel and a new plugin and replaces the previous ones in the
         * companion, so the newest activity wins. Dart must use the same channel name to reach
         * onMethodCall.
         */
        @JvmStatic
        internal fun attach(engine: FlutterEngine, messenger: BinaryMessenger?, activity: Activity) {
            // 配置调用方法、注册事件监听
            flutterEngine = engine
            val channel = MethodChannel(messenger!!, "MethodChannelPlugin")
            plugin = MethodChannelPlugin(activity)
            channel.setMethodCallHandler(plugin)
        }

        /**
         * Static entry point for native callers that restarts recording through the stored plugin,
         * reusing autoStop from the most recent startAsrRecord.
         */
        @JvmStatic
        fun startAsrEngineRecord(){
            Log.e("PluginService", "startAsrEngineRecord")
            plugin.startRecording(autoStop)
        }

        /**
         * Shared handler bound to the main looper; the speech callbacks post through it because
         * MethodChannel.invokeMethod has to run on the platform main thread.
         */
        internal val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Reads ANDROID_ID from Settings.Secure through the given context's content resolver and
         * returns it unchanged.
         */
        @SuppressLint("HardwareIds")
        fun getAndroidId(context: Context): String {
            Log.e("PluginService", "getAndroidID")
            return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
    }


    /**
     * Every tracker branch in onMethodCall goes through here, so all of them share one Tracker.
     */
    private fun getTracker(): Tracker{
        return trackerLazy.value
    }

    /**
     * The Tracker is only built on the first tracker call; Kotlin's default lazy is synchronized,
     * so concurrent first calls still get one instance.
     */
    private val trackerLazy: Lazy<Tracker> = lazy { Tracker() }

    /**
     * Runs before each startAsrRecord as well as on initAsrEngine, so Dart does not have to call
     * initAsrEngine first.
     */
    private fun prepareAsrEngine() {
        SpeechEngineWrapper.getInstance().prepare()
    }

    /**
     * Every branch replies to result exactly once, and unknown names get notImplemented. Arguments
     * are cast straight to the type each branch expects, so a mismatched type from Dart throws at
     * the cast before any reply is sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        println(  "MethodChannelPlugin call method: " + call.method + ", arguments: " + call.arguments)

        when (call.method) {

            "start" -> {
                // Configures and starts the analytics SDK with the activity as context, then
                // replies null.
                startSdk( activity)
                result.success(null)
            }

            // 主动获取vid
            "getBaiduVid"->{
                // Replies synchronously with whatever VidHelper returns for the activity.
                result.success(getVid(activity))
            }

            "getAndroidId"->{
                val androidId = getAndroidId(activity)
                Log.d( "MethodChannelPlugin" , "getAndroidId: $androidId")
                result.success(androidId)
            }

            "initAsrEngine" ->{
                prepareAsrEngine()
                result.success("init asr engine...")
            }

            "startAsrRecord" -> {
                prepareAsrEngine()
                // 是否自动判停
                autoStop = call.arguments as? Boolean ?: false
                startRecording(autoStop)
                result.success("start asr record: autoStop(是否自动判停):"+ autoStop)
            }

              "stopAsrRecord" -> {
                stopRecording()
                result.success("stop asr record.")
            }

            "setUserUniqueId" -> { getTracker().setUserUniqueId(call.arguments as String); result.success(null) }

            "setProfileSet" -> { getTracker().setProfileSet(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "profileSetOnce" -> { getTracker().profileSetOnce(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "profileUnset" -> { getTracker().profileUnset(call.arguments as String); result.success(null) }

            "profileIncrement" -> { getTracker().profileIncrement(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "profileAppend" -> { getTracker().profileAppend(JSONObject(call.arguments<Map<*, *>>()!!)); result.success(null) }

            "setPrivacyMode" -> { getTracker().setPrivacyMode(call.arguments as Boolean); result.success(null) }

            "setCommonAttr" -> { getTracker().setCommonAttr(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "removeCommonAttr" -> { getTracker().removeCommonAttr(call.arguments as String); result.success(null) }

            "onEvent" -> { getTracker().onEvent(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "trackerPage" -> { getTracker().trackerPage(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "trackerClick" -> { getTracker().trackerClick(JSONObject(call.arguments as Map<*, *>)); result.success(null) }

            "setExposureEnabled" -> { getTracker().setExposureEnabled(call.arguments as Boolean); result.success(null) }

            // ViewExposureConfig arrives as a map of its fields, areaRatio and stayTriggerTime
            "updateViewExposureConfig" -> {
                // Dart numbers may arrive as Integer or Double, so both fields go through Number:
                // areaRatio 0.5 becomes 0.5f and stayTriggerTime 1000 becomes 1000L. A missing key
                // gives null, and the cast to Number then throws.
                val config = call.arguments as Map<*, *>
                getTracker().updateViewExposureConfig(ViewExposureConfig((config["areaRatio"] as Number).toFloat(), (config["stayTriggerTime"] as Number).toLong()))
                result.success(null)
            }

            "updateExposureCheckStrategy" -> { getTracker().updateExposureCheckStrategy(call.arguments as Int); result.success(null) }

            "initializeFirebaseApp"-> {
                // Initializes the default Firebase app from the activity's context and replies
                // with a fixed status string.
                FirebaseApp.initializeApp(activity)
                result.success("initialize FirebaseApp...")
            }

            "send" -> {
                // Echoes the arguments back with a fixed prefix, which lets Dart check that the
                // channel round-trips.
                result.success("MethodChannelPlugin收到：" + call.arguments)
            }
            else -> {
                // Method names not matched above are reported to Dart as not implemented.
                result.notImplemented()
            }
        }
    }

    /**
     * Delegates to VidHelper; the "getBaiduVid" branch calls this.
     */
    fun getVid(context: Context): String {
        return VidHelper.getVid(context)
    }

    /**
     * Returns true when running below Android M or when every listed permission is already
     * granted. Otherwise it requests only the denied ones with request code 999 and returns false;
     * the user's answer reaches the activity's onRequestPermissionsResult, not this method.
     * Example: RECORD_AUDIO granted and one other denied gives a request for just that other one.
     */
    private fun ensurePermissions(activity: Activity, permission: List<String?>): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deniedPermissions: MutableList<String?> = java.util.ArrayList()
            for (per in permission) {
                val result =
                    ContextCompat.checkSelfPermission(AppHolder.get().applicationContext, per!!)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(per)
                }
            }
            if (deniedPermissions.isEmpty()) return true
            ActivityCompat.requestPermissions(
                activity,
                deniedPermissions.toTypedArray<String?>(),
                999
            )
            return false
        }
        return true
    }

    fun startSdk(context: Context) {
        Log.d( "MethodChannelPlugin" , "start")
        // Automatic tracking is off, and logging and debug mode are on for this configuration.
        val config = AppConfig("YOUR_APP_ID","douyin")
        config.setAutoTrackEnabled(false)
        config.setLogEnabled(true)
        config.setLoggerLevel(0)
        config.setDebugMode(true)
        config.setTrackingEnabled(true)
        config.setPrivacyMode(false)
        config.setSessionTimeout(14)
        config.setPrivacyMode(true)
        // SDK errors are only printed to standard output; nothing is passed back to Dart.
        config.setErrorCallback { message, throwable ->
            println("message: " + message + ", throwable: " + throwable)
        }
        AppLog.setLogPrinting(true)
        // The data listener and log printing are installed before AppLog.init, so they are in
        // place for the SDK's first output.
        AppLog.setDataListener( TrackerDataListener())

        // Runs before AppLog.init so this setup is in place when the SDK starts with the config.
        AppLog.getInstance().setAppContext(context)
        AppLog.init(context, config)
        Log.d( "MethodChannelPlugin" , "init")
        // The session starts only after init, so it runs with the config set above.
        AppLog.startSession()
    }



    /**
     * Starts the speech engine with a callback object. Each callback looks up the current engine,
     * builds a string map, and posts an invokeMethod on the outbound channel, whose replies are
     * only logged. The default autoStop is false.
     */
    fun startRecording(autoStop: Boolean = false) {
        // Builds the payload for a recognition result: "data" is left out when null, and "isFinal"
        // is always the string form of the flag. Example: ("hi", false) gives {data=hi,
        // isFinal=false, audioFilePath=""}; only a final result carries the newest WAV path from
        // the engine's file directory.
        fun buildSpeechMap(data: String?, isFinal: Boolean): HashMap<String, String> {
            val map = HashMap<String, String>()
            if (data != null) {
                map["data"] = data
            }
            map["isFinal"] = isFinal.toString()
            // 只在识别结束时获取最新的音频文件路径
            val audioFilePath: String = if (isFinal) {
                AudioFiles.getLatestWavFile(SpeechEngineWrapper.engineFilePath)
            } else {
                ""
            }
            map["audioFilePath"] = audioFilePath
            return map
        }

        // The callback object is handed to the engine, which calls it back for every speech event
        // until stopRecording.
        SpeechEngineWrapper.getInstance().start(autoStop,
            object : SpeechEngineWrapper.Callback {
                override fun onSpeechResult(data: String?, isFinal: Boolean) {

                    val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
                    // Speech events go out on "plugin_apple", not on the "MethodChannelPlugin"
                    // channel that receives calls. Dart must register a handler on this name. With
                    // no engine attached, channel is null and the event is only logged.
                    val channel = if (messenger != null) MethodChannel(messenger, "plugin_apple") else null

                    // The map is built before posting, so the main-thread block only sends it.
                    val speechMap = buildSpeechMap(data, isFinal)
                    Log.e(TAG, "onSpeechResult: isFinal->$isFinal; data->$data; speechMapData->$speechMap")
                    // Posting moves the Dart call onto the main looper; events are therefore
                    // delivered in the order they were posted.
                    mainHandler.post {
                        // With no engine attached, the safe call skips the send, so the event
                        // exists only in the log above.
                        channel?.invokeMethod("android_doubao_recorder_data", speechMap, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_data: success")
                            }
                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.e(TAG, "android_doubao_recorder_data: error")
                            }
                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_data: notImplemented")
                            }
                        })
                    }
                }

                // Volume updates use the key "volume", and the map is empty when data is null.
                override fun onSpeechVolume(data: String?) {
                    Log.e(TAG, "onSpeechVolume: volume->$data")

                    val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
                    val channel = if (messenger != null) MethodChannel(messenger, "plugin_apple") else null

                    val map = HashMap<String, String>()
                    if (data != null) {
                        map["volume"] = data
                    }
                    mainHandler.post {
                        channel?.invokeMethod("android_doubao_recorder_volume", map, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_volume: success")
                            }
                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.e(TAG, "android_doubao_recorder_volume: error")
                            }
                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_volume: notImplemented")
                            }
                        })
                    }
                }
                // Start events are forwarded with the raw data under "data", as are the stop and
                // connected events below.
                override fun onSpeechStart(data: String?) {
                    Log.e(TAG, "onSpeechStart: data->$data")

                    val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
                    val channel = if (messenger != null) MethodChannel(messenger, "plugin_apple") else null

                    val map = HashMap<String, String>()
                    if (data != null) {
                        map["data"] = data
                    }
                    mainHandler.post {
                        channel?.invokeMethod("android_doubao_recorder_start", map, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_start: success")
                            }
                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.e(TAG, "android_doubao_recorder_start: error")
                            }
                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_start: notImplemented")
                            }
                        })
                    }
                }

                // Stop events follow the same pattern as start, under the stop method name.
                override fun onSpeechStop(data: String?) {
                    Log.e(TAG, "onSpeechStop: data->$data")

                    val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
                    val channel = if (messenger != null) MethodChannel(messenger, "plugin_apple") else null

                    val map = HashMap<String, String>()
                    if (data != null) {
                        map["data"] = data
                    }
                    mainHandler.post {
                        channel?.invokeMethod("android_doubao_recorder_stop", map, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_stop: success")
                            }
                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.e(TAG, "android_doubao_recorder_stop: error")
                            }
                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_stop: notImplemented")
                            }
                        })
                    }
                }

                // Connected events follow the same pattern and carry the engine's data under
                // "data".
                override fun onSpeechConnected(data: String?){
                    Log.e(TAG, "onSpeechConnected: data->$data")

                    val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
                    val channel = if (messenger != null) MethodChannel(messenger, "plugin_apple") else null

                    val map = HashMap<String, String>()
                    if (data != null) {
                        map["data"] = data
                    }
                    mainHandler.post {
                        channel?.invokeMethod("android_doubao_recorder_connected", map, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_connected: success")
                            }
                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.e(TAG, "android_doubao_recorder_connected: error")
                            }
                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_connected: notImplemented")
                            }
                        })
                    }
                }


                // Errors use the key "error" rather than "data" and go out under the method name
                // ending in "_exp".
                override fun onSpeechError(data: String?) {
                    Log.e(TAG, "onSpeechError: error->$data")

                    val messenger: BinaryMessenger? = flutterEngine?.dartExecutor?.binaryMessenger
                    val channel = if (messenger != null) MethodChannel(messenger, "plugin_apple") else null

                    val map = HashMap<String, String>()
                    if (data != null) {
                        map["error"] = data
                    }
                    mainHandler.post {
                        channel?.invokeMethod("android_doubao_recorder_exp", map, object :
                            MethodChannel.Result {
                            override fun success(result: Any?) {
                                Log.e(TAG, "android_doubao_recorder_exp: success")
                            }
                            override fun error(
                                errorCode: String,
                                errorMessage: String?,
                                errorDetails: Any?
                            ) {
                                Log.e(TAG, "android_doubao_recorder_exp: error")
                            }
                            override fun notImplemented() {
                                Log.e(TAG, "android_doubao_recorder_exp: notImplemented")
                            }
                        })
                    }
                }

                // Permission errors are not sent to Dart; the missing permissions are requested
                // from the activity instead, and recording is not restarted here once they are
                // granted.
                override fun onSpeechPermissionError(permissions: List<String?>) {
                    Log.e(TAG, "onSpeechPermissionError: error->$permissions")
                    ensurePermissions(activity,permissions)
                }

            })
    }

    /**
     * Stops the shared engine instance; further events, if any, still reach the callback given to
     * start.
     */
    fun stopRecording() {
        SpeechEngineWrapper.getInstance().stop()
    }

}
