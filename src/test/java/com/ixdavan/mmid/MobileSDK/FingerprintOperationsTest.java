/*
 * Drives each fingerprint and recognize path of GNOperations against a stub server using generated
 * WAV files, collecting the callbacks in a Results object and reading them back one at a time. One
 * test checks that the file, PCM, stream and microphone paths give the same fingerprint block for
 * the same tone. Others cover too little audio, missing and unreadable files, microphone read
 * errors, Wi-Fi-only connectivity, noise rejection, recognition and no match. Each test starts
 * from a reset SDK and a fresh config.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sonyericsson.metadatacleanup.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Host;
import stubs.StubServer;
import testsupport.Results;
import testsupport.Support;

/** Fingerprints from a file, PCM and the microphone, and their recognition. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintOperationsTest {
    /**
     * Without DOTALL the dot stops at line breaks, so the block must sit on one line; the greedy
     * group keeps everything between the first opening tag and the last closing tag on that line.
     */
    private static final Pattern FP_BLOCK = Pattern.compile("<FP_BLOCK>(.*)</FP_BLOCK>");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GNConfig config;
    private Results results;
    private File concertPitch;

    /**
     * The stub server is started and the SDK reset before GNConfig.init, so each test gets its own
     * config rather than one left by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Support.resetSdk();
        config = GNConfig.init(Config.IXDAVAN_CLIENT_ID, RuntimeEnvironment.getApplication());
        results = new Results();
        // A 440 Hz tone made with a length argument of 25, against the 3 that the too-little-audio
        // test uses.
        concertPitch = Support.sineWav(folder.getRoot(), 440, 25);
    }

    /**
     * Passes the frame size across all channels as bytesPerSample, as GNSampleBuffer expects.
     */
    private GNSampleBuffer pcm(File wav) throws Exception {
        Host.Pcm pcm = Host.readWav(wav);
        return new GNSampleBuffer(pcm.samples, pcm.bytesPerFrame(), pcm.channels, pcm.sampleRate);
    }

    /**
     * Fails the test, showing the whole XML, when no block is found.
     */
    private static String block(String fingerprintXml) {
        Matcher m = FP_BLOCK.matcher(fingerprintXml);
        assertTrue(fingerprintXml, m.find());
        return m.group(1);
    }

    /**
     * Only the FP_BLOCK contents are compared, since the surrounding XML differs by path: file
     * fingerprints carry one algorithm marker and no CLASSIFIER, stream fingerprints another
     * marker with a CLASSIFIER before AUDIO.
     */
    @Test
    public void everyPathGivesTheSameFingerprintOfTheSameAudio() throws Exception {
        GNOperations.fingerprintMIDFileFromFile(results, config, concertPitch.getPath());
        String fromFile = results.nextFingerprint().getFingerprintData();
        GNOperations.fingerprintMIDFileFromPcm(results, config, pcm(concertPitch));
        String fromPcm = results.nextFingerprint().getFingerprintData();
        GNOperations.fingerprintMIDStreamFromPcm(results, config, pcm(concertPitch));
        String stream = results.nextFingerprint().getFingerprintData();
        // The microphone is fed the same samples, so the mic path gets the same audio as the other
        // paths.
        Host.feedMicrophone(Host.readWav(concertPitch).samples);
        GNOperations.fingerprintMIDStreamFromMic(results, config);
        String mic = results.nextFingerprint().getFingerprintData();

        assertTrue(fromFile.contains("GNFPALG_7"));
        assertTrue(stream.contains("GNFPALG_1"));
        assertEquals(block(fromFile), block(fromPcm));
        assertEquals(block(fromFile), block(stream));
        assertEquals(block(fromFile), block(mic));
        for (String s : new String[] {stream, mic}) {
            assertTrue(s.indexOf("<CLASSIFIER") < s.indexOf("<AUDIO>"));
        }
        assertFalse(fromFile.contains("<CLASSIFIER"));

        // A 523 Hz tone must give a different block, which shows the matching blocks above are not
        // a constant.
        GNOperations.fingerprintMIDFileFromFile(results, config, Support.sineWav(folder.getRoot(), 523, 25).getPath());
        assertNotEquals(block(fromFile), block(results.nextFingerprint().getFingerprintData()));

        // At least one RECORDING status at 100 percent must appear among all the statuses
        // collected.
        boolean recorded = false;
        for (GNStatus status : results.statuses) {
            recorded |= status.getStatus() == GNStatusEnum.RECORDING && status.getPercentDone() == 100;
        }
        assertTrue(recorded);
    }

    @Test
    public void tooLittleAudioAndMissingFilesFail() throws Exception {
        // The short tone must fail on the file path with FPXFailure and no fingerprint, and on the
        // stream path with a message that names the minimum amount of audio needed.
        File short3 = Support.sineWav(folder.getRoot(), 440, 3);
        GNOperations.fingerprintMIDFileFromFile(results, config, short3.getPath());
        GNFingerprintResult file = results.nextFingerprint();
        assertEquals(GNResult.FPXFailure, file.getErrCode());
        assertEquals("Not enough audio in input stream.", file.getErrMessage());
        assertNull(file.getFingerprintData());

        GNOperations.fingerprintMIDStreamFromPcm(results, config, pcm(short3));
        assertTrue(results.nextFingerprint().getErrMessage().startsWith("Not enough audio in input stream.  Need at least 104000"));

        // A missing file is reported by its name only, not by its full path.
        GNOperations.fingerprintMIDFileFromFile(results, config, new File(folder.getRoot(), "gone.wav").getPath());
        assertEquals("Could not find gone.wav", results.nextFingerprint().getErrMessage());

        // A file named .wav that holds text fails on the recognize path with FPXFailure as an
        // unsupported format.
        File notWav = folder.newFile("notes.wav");
        java.nio.file.Files.write(notWav.toPath(), "not audio".getBytes("UTF-8"));
        GNOperations.recognizeMIDFileFromFile(results, config, notWav.getPath());
        GNSearchResult unsupported = results.nextSearch();
        assertEquals(GNResult.FPXFailure, unsupported.getErrCode());
        assertEquals("Unsupported file format. Please check the file.", unsupported.getErrMessage());
    }

    /**
     * Each read from the shadowed AudioRecord returns ERROR_INVALID_OPERATION, and both microphone
     * operations must turn this into the same failure message.
     */
    @Test
    public void microphoneReadErrorFailsTheMicOperations() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        GNOperations.fingerprintMIDStreamFromMic(results, config);
        GNFingerprintResult fingerprint = results.nextFingerprint();
        assertEquals(GNResult.FPXFailure, fingerprint.getErrCode());
        assertEquals("Error reading audio buffer. No bytes read.", fingerprint.getErrMessage());
        GNOperations.recognizeMIDStreamFromMic(results, config);
        assertEquals("Error reading audio buffer. No bytes read.", results.nextSearch().getErrMessage());
    }

    /**
     * With no mobile network info and a connected Wi-Fi network, a PCM fingerprint must still
     * succeed.
     */
    @Test
    public void deviceWithoutAMobileRadioFingerprintsOverWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GNOperations.fingerprintMIDFileFromPcm(results, config, pcm(concertPitch));
        assertFalse(results.nextFingerprint().isFailure());
    }

    @Test
    public void classificationRefusesNoiseWhenNoiseDetectionIsOn() throws Exception {
        // Setting this override to "0" turns noise detection on, so the noise input fails as not
        // music while the pure tone still passes.
        config.setProperty("noiseDetectionOverridden", "0");
        GNOperations.fingerprintMIDStreamFromPcm(results, config, pcm(Support.noiseWav(folder.getRoot(), 8)));
        GNFingerprintResult noisy = results.nextFingerprint();
        assertEquals(GNResult.FPXNotMusic, noisy.getErrCode());
        assertEquals("It is too noisy.", noisy.getErrMessage());
        GNOperations.fingerprintMIDStreamFromPcm(results, config, pcm(concertPitch));
        assertFalse(results.nextFingerprint().isFailure());
    }

    /**
     * The three results are checked alike, so the order in which they arrive does not matter.
     */
    @Test
    public void knownAudioIsRecognizedByEveryPath() throws Exception {
        GNOperations.recognizeMIDFileFromFile(results, config, concertPitch.getPath());
        GNOperations.recognizeMIDFileFromPcm(results, config, pcm(concertPitch));
        GNOperations.recognizeMIDStreamFromPcm(results, config, pcm(concertPitch));
        for (int i = 0; i < 3; i++) {
            assertConcertPitch(results.nextSearch());
        }
        Host.feedMicrophone(Host.readWav(concertPitch).samples);
        GNOperations.recognizeMIDStreamFromMic(results, config);
        GNSearchResult mic = results.nextSearch();
        assertConcertPitch(mic);

        // The fingerprint from the mic recognition is sent back through searchByFingerprint and
        // must find the same track.
        GNOperations.searchByFingerprint(results, config, mic.getFingerprintData());
        assertConcertPitch(results.nextSearch());
    }

    /**
     * A match means no failure, exactly one response with the stub's titles, and cover art that is
     * not empty.
     */
    private static void assertConcertPitch(GNSearchResult result) {
        assertFalse(result.getErrMessage(), result.isFailure());
        assertEquals(1, result.getResponses().length);
        GNSearchResponse r = result.getResponses()[0];
        assertEquals("Concert Pitch", r.getTrackTitle());
        assertEquals("The Sine Waves", r.getArtist());
        assertEquals("Tuning Forks", r.getAlbumTitle());
        assertTrue(r.getCoverArt().getData().length > 0);
    }

    /**
     * No match is a success rather than a failure: the status code reports no match and the
     * responses stay null.
     */
    @Test
    public void unknownAudioIsNoMatch() throws Exception {
        GNOperations.recognizeMIDFileFromFile(results, config, Support.sineWav(folder.getRoot(), 523, 25).getPath());
        GNSearchResult result = results.nextSearch();
        assertFalse(result.isFailure());
        assertEquals(GNResult.WSFingerprintSearchNoMatchStatus, result.getStatusCode());
        assertNull(result.getResponses());
    }
}
