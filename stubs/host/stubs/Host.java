/*
 * The host's part for the starts and tests under Robolectric: waiting on the main looper while the
 * app's background work runs, reading WAV files and feeding the microphone (a device, stood in
 * for by Robolectric's AudioRecord).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
    private Host() {
    }

    /**
     * Runs a start's Robolectric class (one test method) with the command line's arguments, prints
     * what failed and exits with its outcome.
     */
    public static void runStart(Class<?> start, String[] args) {
        System.setProperty("stubs.start.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(start);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The arguments runStart was given, read inside Robolectric's sandbox. */
    public static List<String> startArgs() {
        return new ArrayList<String>(Arrays.asList(System.getProperty("stubs.start.args", "").split("\u0001", -1)));
    }

    /**
     * Runs the main looper until done holds or timeoutMillis have passed.
     *
     * @return whether done holds
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** 16-bit PCM read from a WAV file, with its format. */
    public static final class Pcm {
        public byte[] samples;
        public int sampleRate;
        public int channels;

        /** The bytes of one frame across all channels. */
        public int bytesPerFrame() {
            return 2 * channels;
        }
    }

    /** Reads the PCM of a 16-bit WAV file. */
    public static Pcm readWav(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        Pcm pcm = new Pcm();
        int i = 12;
        while (i + 8 <= b.length) {
            int size = le(b, i + 4, 4);
            String id = new String(b, i, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                pcm.channels = le(b, i + 10, 2);
                pcm.sampleRate = le(b, i + 12, 4);
            } else if (id.equals("data")) {
                pcm.samples = new byte[Math.min(size, b.length - i - 8)];
                System.arraycopy(b, i + 8, pcm.samples, 0, pcm.samples.length);
                return pcm;
            }
            i += 8 + size + (size & 1);
        }
        throw new IOException("no PCM data in " + file);
    }

    /** Makes the microphone play these PCM bytes, then silence. */
    public static void feedMicrophone(final byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                int n = Math.max(0, Math.min(sizeInBytes, pcm.length - position));
                System.arraycopy(pcm, position, audioData, offsetInBytes, n);
                java.util.Arrays.fill(audioData, offsetInBytes + n, offsetInBytes + sizeInBytes, (byte) 0);
                position += n;
                return sizeInBytes;
            }
        });
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int k = n - 1; k >= 0; k--) {
            v = (v << 8) | (b[at + k] & 0xff);
        }
        return v;
    }
}
