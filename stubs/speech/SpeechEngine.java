// Stand-in for the speech engine: the device's microphone and the recognition service, which no
// served package can be. The microphone is a 16-bit PCM WAV file named by the system property
// "speech.mic"; the words it hears are those of the text file beside it (same name, .txt). While the
// audio plays, in 100 ms steps, the engine sends each step's volume (dB of its RMS, 0 for silence) and
// the words heard so far as a partial result; at the end it saves what it recorded as a new WAV file
// in the folder given to start, then sends the final result and stop. With autoStop it ends when
// the audio ends; without it, the microphone stays open until stop(). A missing or unreadable input
// ends in an error message.
package speech;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SpeechEngine {

    public static final int MSG_CONNECTED = 1, MSG_START = 2, MSG_VOLUME = 3, MSG_PARTIAL = 4, MSG_FINAL = 5, MSG_STOP = 6, MSG_ERROR = 7;

    public interface Listener {
        void onMessage(int type, String data);
    }

    private volatile boolean stopped;

    public synchronized void start(File outDir, boolean autoStop, Listener listener) {
        stopped = false;
        new Thread(() -> run(outDir, autoStop, listener), "speech-engine").start();
    }

    public void stop() {
        stopped = true;
    }

    private void run(File outDir, boolean autoStop, Listener listener) {
        try {
            File mic = new File(System.getProperty("speech.mic", "microphone.wav"));
            byte[] audio;
            AudioFormat format;
            try (AudioInputStream in = AudioSystem.getAudioInputStream(mic)) {
                format = in.getFormat();
                if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16 || format.isBigEndian()) {
                    throw new IOException("not 16-bit PCM: " + format);
                }
                audio = in.readAllBytes();
            }
            File text = new File(mic.getPath().replaceAll("\\.wav$", "") + ".txt");
            String[] words = text.exists() ? new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).trim().split("\\s+") : new String[0];
            listener.onMessage(MSG_CONNECTED, "connected");
            listener.onMessage(MSG_START, "start");
            int step = Math.max(format.getFrameSize(), (int) (format.getFrameRate() / 10) * format.getFrameSize());
            ByteArrayOutputStream recorded = new ByteArrayOutputStream();
            String heard = "";
            for (int offset = 0; offset < audio.length && !stopped; offset += step) {
                int length = Math.min(step, audio.length - offset);
                recorded.write(audio, offset, length);
                double sum = 0;
                for (int i = offset; i + 1 < offset + length; i += 2) {
                    double sample = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
                    sum += sample * sample;
                }
                double rms = Math.sqrt(sum / Math.max(1, length / 2));
                listener.onMessage(MSG_VOLUME, String.valueOf(rms < 1 ? 0 : Math.round(20 * Math.log10(rms))));
                int count = (int) Math.ceil(words.length * (double) (offset + length) / audio.length);
                String now = String.join(" ", java.util.Arrays.copyOf(words, count));
                if (!now.equals(heard)) listener.onMessage(MSG_PARTIAL, heard = now);
                Thread.sleep(10);
            }
            while (!autoStop && !stopped) Thread.sleep(10);
            outDir.mkdirs();
            File saved = new File(outDir, "asr_" + System.currentTimeMillis() + ".wav");
            byte[] bytes = recorded.toByteArray();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length / format.getFrameSize()),
                    AudioFileFormat.Type.WAVE, saved);
            listener.onMessage(MSG_FINAL, heard);
            listener.onMessage(MSG_STOP, "stop");
        } catch (IOException | UnsupportedAudioFileException | InterruptedException e) {
            listener.onMessage(MSG_ERROR, "microphone: " + e);
        }
    }
}
