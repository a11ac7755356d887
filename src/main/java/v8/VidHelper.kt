/*
 * Keeps one random visitor id per install in a private preferences file. apply writes it in the
 * background, so the id is returned before it reaches the disk.
 */
package v8

import android.content.Context
import java.util.UUID

object VidHelper {

    /** The visitor id: made on the first call and kept in SharedPreferences. */
    @JvmStatic
    fun getVid(context: Context): String {
        val prefs = context.getSharedPreferences("vid", Context.MODE_PRIVATE)
        return prefs.getString("vid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("vid", it).apply() }
    }
}
