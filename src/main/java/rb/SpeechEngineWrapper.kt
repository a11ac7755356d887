/*
 * Holds one process-wide wrapper around a single SpeechEngine. prepare creates the engine and an
 * "asr" recording folder under the app's files directory. start checks RECORD_AUDIO, then starts
 * the engine on that folder and turns each engine message type into one Callback method. prepare
 * must run before start, since start uses engine!! and the folder path that prepare sets. A
 * missing permission goes back through the callback instead of throwing, so the caller can request
 * it and retry, as MainActivity does for code 999.
 */
package rb

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import speech.SpeechEngine
import java.io.File

/** Drives the speech engine for the plug-in and maps its messages to a Callback. */
class SpeechEngineWrapper private constructor() {

    /**
     * Partial and final recognition results both arrive on onSpeechResult, told apart by isFinal.
     */
    interface Callback {
        fun onSpeechResult(data: String?, isFinal: Boolean)
        fun onSpeechVolume(data: String?)
        fun onSpeechStart(data: String?)
        fun onSpeechStop(data: String?)
        fun onSpeechConnected(data: String?)
        fun onSpeechError(data: String?)
        fun onSpeechPermissionError(permissions: List<String?>)
    }

    companion object {
        /** The folder where the engine saves its recordings; set by prepare(). */
        @JvmStatic
        var engineFilePath: String = ""

        /**
         * Created together with the companion, so getInstance always returns the same object.
         */
        private val instance = SpeechEngineWrapper()

        @JvmStatic
        fun getInstance(): SpeechEngineWrapper = instance
    }

    private var engine: SpeechEngine? = null

    /** Readies the engine once. */
    fun prepare() {
        // A second prepare keeps the existing engine and folder.
        if (engine != null) return
        // mkdirs creates the folder if it is absent; AppHolder.get throws if App.onCreate has not
        // run yet.
        engineFilePath = File(AppHolder.get().filesDir, "asr").apply { mkdirs() }.absolutePath
        engine = SpeechEngine()
    }

    /** Without RECORD_AUDIO only onSpeechPermissionError is called. */
    fun start(autoStop: Boolean, callback: Callback) {
        if (ContextCompat.checkSelfPermission(AppHolder.get(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onSpeechPermissionError(listOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        // Message types without a branch below are dropped.
        engine!!.start(File(engineFilePath), autoStop) { type, data ->
            when (type) {
                SpeechEngine.MSG_CONNECTED -> callback.onSpeechConnected(data)
                SpeechEngine.MSG_START -> callback.onSpeechStart(data)
                SpeechEngine.MSG_VOLUME -> callback.onSpeechVolume(data)
                SpeechEngine.MSG_PARTIAL -> callback.onSpeechResult(data, false)
                SpeechEngine.MSG_FINAL -> callback.onSpeechResult(data, true)
                SpeechEngine.MSG_STOP -> callback.onSpeechStop(data)
                SpeechEngine.MSG_ERROR -> callback.onSpeechError(data)
            }
        }
    }

    fun stop() {
        // Before prepare there is no engine, and stop does nothing.
        engine?.stop()
    }
}
