/*
 * Each activity creates its own Flutter engine and attaches the plug-in to that engine's
 * messenger. When the plug-in's permission request (code 999) comes back with every permission
 * granted, recording is started again through the plug-in.
 */
package app.tracker

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new engine on every onCreate, so a recreated activity attaches a fresh one.
        val engine = FlutterEngine(this)
        MethodChannelPlugin.attach(engine, engine.dartExecutor.binaryMessenger, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The plug-in asks with code 999 when recording lacks RECORD_AUDIO; recording starts once granted.
        if (requestCode == 999 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            MethodChannelPlugin.startAsrEngineRecord()
        }
    }
}
