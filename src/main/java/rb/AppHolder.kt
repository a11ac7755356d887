/*
 * Gives code without a Context access to the Application; get throws
 * UninitializedPropertyAccessException if it is called before App.onCreate has set it.
 */
package rb

import android.app.Application

/** Holds the Application, which App hands over in onCreate. */
object AppHolder {

    private lateinit var application: Application

    @JvmStatic
    fun set(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun get(): Application = application
}
