package testsupport;

import com.ixdavan.mmid.MobileSDK.GNConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

/** Helpers shared by the tests: WAV files to fingerprint and a fresh SDK state per test. */
public final class Support {
    private Support() {
    }

    /**
     * GNConfig keeps one config, tied to the first Context, for the life of the process, as an app
     * process has one Application. Robolectric makes a new Application per test, so each test
     * starts the SDK afresh.
     */
    public static void resetSdk() throws Exception {
        set("defaultConfig", null);
        set("registerNeeded", true);
        set("registerResultPending", false);
        set("foundCachedUserId", false);
        set("registerInvalidClientIdFailure", false);
    }

    /** The app's database helper is kept for the process too: the next test opens its own. */
    public static void resetDatabase() throws Exception {
        Field field = com.sonyericsson.androidapp.fbmusiclike.database.DatabaseHelper.class.getDeclaredField("sHelper");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Facebook's stand-in keeps its likes and posts for the process: each test starts with none. */
    public static void clearFacebook() throws Exception {
        for (String name : new String[] {"likedPages", "wallPosts"}) {
            Field field = com.facebook.android.Facebook.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else {
                ((java.util.Set<?>) value).clear();
            }
        }
    }

    private static void set(String name, Object value) throws Exception {
        Field field = GNConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A sine at hz, half of full scale, 8000 Hz mono 16-bit: what README's sox command makes. */
    public static File sineWav(File dir, double hz, double seconds) throws IOException {
        short[] s = new short[(int) (seconds * 8000)];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) Math.round(0.5 * 32767 * Math.sin(2 * Math.PI * hz * i / 8000));
        }
        return wav(new File(dir, "sine" + (int) hz + "-" + (int) seconds + ".wav"), s);
    }

    /** White noise, half of full scale, 8000 Hz mono 16-bit. */
    public static File noiseWav(File dir, double seconds) throws IOException {
        Random random = new Random(7);
        short[] s = new short[(int) (seconds * 8000)];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (random.nextInt(32767) - 16383);
        }
        return wav(new File(dir, "noise.wav"), s);
    }

    private static File wav(File file, short[] samples) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataSize = samples.length * 2;
        out.write("RIFF".getBytes("US-ASCII"));
        le(out, 36 + dataSize, 4);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 16000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.write("data".getBytes("US-ASCII"));
        le(out, dataSize, 4);
        for (short v : samples) {
            le(out, v, 2);
        }
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static void le(ByteArrayOutputStream out, int v, int n) {
        for (int k = 0; k < n; k++) {
            out.write((v >> (8 * k)) & 0xff);
        }
    }
}
