/*
 * Checks MetaDataCleanup.getPublicId end to end. In setUp this class registers itself as the
 * singleton's listener; each lookup reports through onReceiveMetaData, and lookUp idles the host
 * until a report arrives. Before a lookup, CredentialManagerStub.bind sets which secret the app is
 * given. The tests compare each report's result with the result constants this class inherits from
 * MetaDataPublicIdListener.
 */
package com.sonyericsson.metadatacleanup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.CredentialManagerStub;
import stubs.Host;
import stubs.StubServer;
import testsupport.Support;

/** MetaDataCleanup.getPublicId fingerprints a file and looks it up at TrackID. */
@RunWith(RobolectricTestRunner.class)
public class MetaDataCleanupTest implements MetaDataPublicIdListener {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callbacks may add to this list while the test thread polls it, hence the copy-on-write list;
     * each entry holds file name, result, artist and title.
     */
    private final List<String[]> received = new CopyOnWriteArrayList<String[]>();
    /**
     * Holds the art of the latest report only; it is null when that report had none.
     */
    private byte[] coverArt;
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Support.resetSdk();
        app = RuntimeEnvironment.getApplication();
        // The listener is set on the shared singleton, so each test replaces the listener left by
        // the previous one.
        MetaDataCleanup.getInstance().setPublicIdListener(this);
    }

    @Override
    public void onReceiveMetaData(String fileName, String result, String artistName, String trackName, byte[] art) {
        coverArt = art;
        received.add(new String[] {fileName, result, artistName, trackName});
    }

    private String[] lookUp(String path) {
        MetaDataCleanup.getInstance().getPublicId(app, path);
        assertTrue(Host.idleUntil(() -> !received.isEmpty(), 60000));
        // After the first report, a further 300 of idling lets a second report for the same lookup
        // arrive, so the check can require exactly one.
        Host.idleUntil(() -> false, 300);
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void knownFileGivesItsPublicIdArtistTitleAndCoverArt() throws Exception {
        CredentialManagerStub.bind(app, StubServer.SHARED_SECRET);
        String path = Support.sineWav(folder.getRoot(), 660, 25).getPath();
        assertArrayEquals(new String[] {path, "TID660E", "The Sine Waves", "Fifth Above"}, lookUp(path));
        // The first two bytes are those of the PNG file signature.
        assertEquals((byte) 0x89, coverArt[0]);
        assertEquals('P', coverArt[1]);
    }

    @Test
    public void lookupsAtOnceAreEachReportedWhole() throws Exception {
        CredentialManagerStub.bind(app, StubServer.SHARED_SECRET);
        String highA = Support.sineWav(folder.getRoot(), 880, 25).getPath();
        String unknown = Support.sineWav(folder.getRoot(), 523, 25).getPath();
        // Both lookups run at once and may report in either order, so reports are keyed by file
        // name; each report must be whole, pairing its own id with its own artist and title.
        MetaDataCleanup.getInstance().getPublicId(app, highA);
        MetaDataCleanup.getInstance().getPublicId(app, unknown);
        assertTrue(Host.idleUntil(() -> received.size() == 2, 60000));
        Map<String, String[]> byFile = new HashMap<String, String[]>();
        for (String[] r : received) {
            byFile.put(r[0], r);
        }
        assertArrayEquals(new String[] {highA, "TID880O", "Harmonic Society & Ada", "High A"}, byFile.get(highA));
        // A not-found report carries null artist and title.
        assertArrayEquals(new String[] {unknown, RESULT_STRING_NOT_FOUND, null, null}, byFile.get(unknown));
    }

    @Test
    public void unknownAudioIsNotFound() throws Exception {
        CredentialManagerStub.bind(app, StubServer.SHARED_SECRET);
        String[] r = lookUp(Support.sineWav(folder.getRoot(), 523, 25).getPath());
        assertEquals(RESULT_STRING_NOT_FOUND, r[1]);
        assertNull(r[2]);
        assertNull(coverArt);
    }

    @Test
    public void missingShortOrUnnamedFilesAreIncorrect() throws Exception {
        // No credential is bound in this test. A path with no file, a file made with last argument
        // 3 instead of 25, and a blank path all report an incorrect file. received is cleared
        // between lookups because lookUp requires exactly one report.
        assertEquals(RESULT_STRING_INCORRECT_FILE, lookUp(folder.getRoot() + "/none.wav")[1]);
        received.clear();
        assertEquals(RESULT_STRING_INCORRECT_FILE, lookUp(Support.sineWav(folder.getRoot(), 660, 3).getPath())[1]);
        received.clear();
        assertEquals(RESULT_STRING_INCORRECT_FILE, lookUp(" ")[1]);
    }

    @Test
    public void refusedCredentialIsAConnectionFailure() throws Exception {
        // A null secret from the credential manager ends as a connection failure, not as not
        // found.
        CredentialManagerStub.bind(app, null);
        assertEquals(RESULT_STRING_CONNECTION_FAILED, lookUp(Support.sineWav(folder.getRoot(), 660, 25).getPath())[1]);
    }

    @Test
    public void serverRefusingTheSignatureIsAConnectionFailure() throws Exception {
        // A secret the server does not accept fails the same way as no secret at all.
        CredentialManagerStub.bind(app, "another-secret");
        assertEquals(RESULT_STRING_CONNECTION_FAILED, lookUp(Support.sineWav(folder.getRoot(), 660, 25).getPath())[1]);
    }
}
