/*
 * Drives a speech-recording plug-in through its channel methods via DartSide and checks the events
 * it reports back, with SpeechEngine playing the sample file named by the speech.mic property.
 * JUnit builds a new SpeechTest for each test, so the init block resets the property every time.
 * Because of that reset, the missing-microphone test cannot leak its path into later tests. Each
 * recording test waits for the recording to end before it reads any events.
 */
package app.tracker

import org.junit.Assert.*
import org.junit.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rb.AudioFiles
import rb.SpeechEngineWrapper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpeechTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val dart = DartSide()

    init {
        // The sample microphone: a 440 Hz tone, silence, the tone again; it hears "hello from the host example".
        System.setProperty("speech.mic", "host/microphone.wav")
    }

    /**
     * Keeps, in arrival order, the payload maps of the events named by the recorder prefix plus
     * suffix; the cast assumes every such event carries a map.
     */
    private fun named(suffix: String) = dart.events.filter { it.first == "android_doubao_recorder_$suffix" }.map { it.second as Map<*, *> }

    @Test
    fun initPreparesTheRecordingFolder() {
        assertEquals("success: init asr engine...", dart.call("initAsrEngine", null))
        assertTrue(File(SpeechEngineWrapper.engineFilePath).isDirectory)
    }

    @Test
    fun recordsUntilTheSpeechEndsWithVolumesThatFollowTheAudio() {
        dart.setRecordAudio(true)
        dart.call("startAsrRecord", true)
        assertTrue(dart.waitForRecordingEnd())
        // Only the part after the last underscore is compared: SpeechEngine reports connected and
        // then start before its first audio step, so these two lead the list.
        assertEquals(listOf("connected", "start"), dart.events.take(2).map { it.first.substringAfterLast('_') })
        val volumes = named("volume").map { (it["volume"] as String).toInt() }
        // The sample opens with the tone, so the first level is high: above 60 means an RMS above
        // 1000, since 20·log10(1000) is 60. The silence gives 0, because the engine reports 0 for
        // any RMS below 1.
        assertTrue(volumes.first() > 60 && 0 in volumes)
        val results = named("data")
        // The first partial holds ceil(5 × share heard) of the five words, so it is just "hello"
        // as long as the first 100 ms step is at most a fifth of the audio.
        assertEquals("hello", results.first()["data"])
        val final = results.last()
        // The expected map takes audioFilePath from the result itself, so this checks the set of
        // keys and the other two values, not the path.
        assertEquals(mapOf("data" to "hello from the host example", "isFinal" to "true", "audioFilePath" to final["audioFilePath"]), final)
        assertEquals(File("host/microphone.wav").length(), File(final["audioFilePath"] as String).length())
        assertEquals("stop", dart.events.last().first.substringAfterLast('_'))
    }

    @Test
    fun asksForThePermissionAndRecordsOnceGranted() {
        dart.setRecordAudio(false)
        dart.call("startAsrRecord", true)
        pumpUntil(300) { false }
        assertTrue(dart.events.isEmpty())
        assertEquals(999, shadowOf(dart.activity).lastRequestedPermission.requestCode)
        dart.grant()
        assertTrue(dart.waitForRecordingEnd())
        assertEquals("hello from the host example", named("data").last()["data"])
    }

    @Test
    fun withoutAutoStopRecordsUntilStopped() {
        dart.setRecordAudio(true)
        dart.call("startAsrRecord", false)
        pumpUntil(1000) { false }
        assertTrue(named("stop").isEmpty())
        assertEquals("success: stop asr record.", dart.call("stopAsrRecord", null))
        assertTrue(dart.waitForRecordingEnd())
        assertEquals("hello from the host example", named("data").last()["data"])
    }

    @Test
    fun aMissingMicrophoneIsAnError() {
        System.setProperty("speech.mic", File(folder.root, "none.wav").path)
        dart.setRecordAudio(true)
        dart.call("startAsrRecord", true)
        assertTrue(dart.waitForRecordingEnd())
        // SpeechEngine prefixes its read errors with "microphone:", and exactly one such event
        // must arrive.
        assertTrue((named("exp").single()["error"] as String).startsWith("microphone:"))
    }

    @Test
    fun latestWavFileIsTheNewest() {
        assertEquals("", AudioFiles.getLatestWavFile(folder.root.path))
        folder.newFile("a.wav").setLastModified(1000)
        // b.txt gets the current time, far later than 2000 ms after the epoch, so it would win if
        // non-WAV files counted.
        folder.newFile("b.txt")
        val newest = folder.newFile("c.wav").apply { setLastModified(2000) }
        assertEquals(newest.absolutePath, AudioFiles.getLatestWavFile(folder.root.path))
    }
}
