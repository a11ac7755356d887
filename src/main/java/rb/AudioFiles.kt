/*
 * Picks the most recently modified .wav in a folder; a missing or unreadable folder makes
 * listFiles return null, so it is treated like an empty one.
 */
package rb

import java.io.File

object AudioFiles {

    /** The path of the newest .wav file in dir, "" when there is none. */
    @JvmStatic
    fun getLatestWavFile(dir: String): String =
        File(dir).listFiles { file -> file.isFile && file.name.endsWith(".wav") }
            ?.maxByOrNull { it.lastModified() }?.absolutePath ?: ""
}
