/*
 * Hands the Application to AppHolder, then initializes the plug-in.
 */
package app.tracker

import android.app.Application
import rb.AppHolder

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AppHolder.set(this)
        MethodChannelPlugin.init(this)
    }
}
