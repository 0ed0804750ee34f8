/*
 * Exercises the text, album and lyric searches of GNOperations, registration through GNConfig,
 * cancellation and GNOperationQueue against the server that StubServer starts. Each operation
 * hands its GNSearchResult to the shared Results receiver, and the tests read results back in
 * arrival order with nextSearch, which idles the host until one arrives. Where a test reads
 * results.search directly without waiting, the result must already have been delivered during the
 * call itself.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.metadatacleanup.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.StubServer;
import testsupport.Results;
import testsupport.Support;

/** Text, album and lyric searches at the web services, registration and the queue. */
@RunWith(RobolectricTestRunner.class)
public class SearchOperationsTest {
    private GNConfig config;
    private Results results;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Support.resetSdk();
        config = GNConfig.init(Config.IXDAVAN_CLIENT_ID, RuntimeEnvironment.getApplication());
        results = new Results();
    }

    @Test
    public void textSearchFindsTracksOrOneWithCoverArt() {
        // With only the first text given, two tracks match, and the first of them carries no cover
        // art.
        GNOperations.searchByText(results, config, "The Sine Waves", "", "");
        GNSearchResult byArtist = results.nextSearch();
        assertFalse(byArtist.isFailure());
        assertEquals(2, byArtist.getResponses().length);
        assertEquals("Concert Pitch", byArtist.getResponses()[0].getTrackTitle());
        assertNull(byArtist.getResponses()[0].getCoverArt());

        // The texts still match in lower case, without the leading "The" and as partial words, and
        // narrow the search to one track; in this single-result case the response carries PNG
        // cover art data.
        GNOperations.searchByText(results, config, "sine waves", "tuning forks", "fifth");
        GNSearchResponse[] one = results.nextSearch().getResponses();
        assertEquals(1, one.length);
        assertEquals("Fifth Above", one[0].getTrackTitle());
        assertEquals(2, one[0].getTrackNumber());
        assertEquals("2009", one[0].getAlbumReleaseYear());
        assertEquals("image/png", one[0].getCoverArt().getMimeType());
        assertTrue(one[0].getCoverArt().getData().length > 0);

        // A miss is reported as a status code on a delivered result, not by a missing delivery; a
        // wrong third text alone is enough to miss.
        GNOperations.searchByText(results, config, "nobody", "", "");
        assertEquals(GNResult.WSTextSearchNoMatchStatus, results.nextSearch().getStatusCode());
        GNOperations.searchByText(results, config, "The Sine Waves", "Tuning Forks", "no such track");
        assertEquals(GNResult.WSTextSearchNoMatchStatus, results.nextSearch().getStatusCode());
    }

    @Test
    public void emptyQueriesAreAnsweredAtOnce() {
        // No nextSearch follows these calls, so the size check shows that all three no-match
        // results were delivered during the calls themselves, in call order, each with the
        // no-match status of its own search kind.
        GNOperations.searchByText(results, config, null, "", "");
        GNOperations.fetchByAlbumId(results, config, "");
        GNOperations.searchByLyricFragment(results, config, null, "");
        assertEquals(3, results.search.size());
        assertEquals(GNResult.WSTextSearchNoMatchStatus, results.search.get(0).getStatusCode());
        assertEquals(GNResult.WSAlbumFetchNoMatchStatus, results.search.get(1).getStatusCode());
        assertEquals(GNResult.WSLyricFragmentSearchNoMatchStatus, results.search.get(2).getStatusCode());
    }

    @Test
    public void albumFetchGivesEveryTrack() {
        GNOperations.fetchByAlbumId(results, config, "88120441-5A0C3E1F");
        GNSearchResponse[] tracks = results.nextSearch().getResponses();
        assertEquals(2, tracks.length);
        // Index 1 is "Fifth Above", which the text search reports as track 2; its link data
        // carries TID660E, the public id MetaDataCleanupTest expects for that track.
        assertEquals("Fifth Above", tracks[1].getTrackTitle());
        assertEquals(2, tracks[1].getAlbumTrackCount());
        assertEquals("TID660E", tracks[1].getTrackLinkData()[0].getId());

        GNOperations.fetchByAlbumId(results, config, "88120442-7B1D4F20");
        assertEquals("Harmonic Society & Ada", results.nextSearch().getResponses()[0].getArtist());

        // An unknown album id gives a no-match status and a null responses array, not an empty
        // one.
        GNOperations.fetchByAlbumId(results, config, "0000");
        GNSearchResult none = results.nextSearch();
        assertEquals(GNResult.WSAlbumFetchNoMatchStatus, none.getStatusCode());
        assertNull(none.getResponses());
    }

    @Test
    public void lyricSearchFindsTracksByFragmentAndArtist() {
        // The fragment matches regardless of case; the second argument narrows by artist text, so
        // "harmonic" leaves only the track by "Harmonic Society & Ada".
        GNOperations.searchByLyricFragment(results, config, "Light Again", "");
        GNSearchResponse[] both = results.nextSearch().getResponses();
        assertEquals(2, both.length);
        assertEquals("Octaves", both[1].getAlbumTitle());

        GNOperations.searchByLyricFragment(results, config, "light again", "harmonic");
        GNSearchResponse[] one = results.nextSearch().getResponses();
        assertEquals(1, one.length);
        assertEquals("High A", one[0].getTrackTitle());

        GNOperations.searchByLyricFragment(results, config, "never sung", "");
        assertEquals(GNResult.WSLyricFragmentSearchNoMatchStatus, results.nextSearch().getStatusCode());
    }

    @Test
    public void firstOperationRegistersAndTheUserIdIsKept() {
        // Registration starts with the first operation and is still pending right after the call
        // returns; by the time the search result is delivered, the user id has been stored and no
        // further registration is needed.
        assertTrue(config.isRegisterNeeded());
        GNOperations.searchByText(results, config, "The Sine Waves", "", "");
        assertTrue(config.isRegisterResultPending());
        results.nextSearch();
        String userId = config.getUserId();
        assertTrue(userId.startsWith("4417600-"));
        assertFalse(config.isRegisterNeeded());

        // A later operation neither registers again nor changes the stored user id.
        GNOperations.fetchByAlbumId(results, config, "88120442-7B1D4F20");
        assertFalse(config.isRegisterResultPending());
        assertFalse(results.nextSearch().isFailure());
        assertEquals(userId, config.getUserId());
    }

    @Test
    public void unknownClientIdFailsEveryWaitingAndLaterOperation() throws Exception {
        Support.resetSdk();
        GNConfig other = GNConfig.init("4417600-UNKNOWN", RuntimeEnvironment.getApplication());
        // Both operations wait on the same failed registration and each gets its error code. The
        // third call, made after the failure, is answered at once, as the size check without
        // waiting shows, and no user id is ever stored.
        GNOperations.searchByText(results, other, "The Sine Waves", "", "");
        GNOperations.fetchByAlbumId(results, other, "88120441-5A0C3E1F");
        results.nextSearch();
        results.nextSearch();
        for (GNSearchResult r : results.search) {
            assertEquals(GNResult.WSRegistrationInvalidClientIdFailure, r.getErrCode());
        }
        GNOperations.searchByLyricFragment(results, other, "light", "");
        assertEquals(3, results.search.size());
        assertEquals("Invalid clientId", results.search.get(2).getErrMessage());
        assertNull(other.getUserId());
    }

    @Test
    public void cancelSuppressesOneDelivery() {
        GNOperations.searchByText(results, config, "The Sine Waves", "", "");
        // Cancelling right after starting a search suppresses its delivery; the idle call's
        // condition never holds, so it waits out the whole 3000 limit, and a late delivery would
        // be counted.
        GNOperations.cancel((GNSearchResultReady) results);
        Host.idleUntil(() -> false, 3000);
        assertEquals(0, results.search.size());

        GNOperations.searchByText(results, config, "The Sine Waves", "", "");
        assertEquals(2, results.nextSearch().getResponses().length);

        // A cancel issued while nothing is in flight does not carry over: the next search is
        // delivered normally.
        GNOperations.cancel((GNSearchResultReady) results);
        GNOperations.searchByText(results, config, "The Sine Waves", "", "");
        assertEquals(2, results.nextSearch().getResponses().length);
    }

    @Test
    public void queueRunsThreeAtOnceAndReportsALoginFailureToTheWaiting() {
        // Of five enqueued operations, only three execute at once and the rest wait in order.
        // Removing executing op 0 starts op 3, the first waiter. Removing op 4 while it waits
        // drops it from the waiting list without running it.
        GNOperationQueue queue = new GNOperationQueue(config);
        List<FakeOperation> ops = new ArrayList<FakeOperation>();
        for (int i = 0; i < 5; i++) {
            ops.add(new FakeOperation());
            queue.enque(ops.get(i));
        }
        assertEquals(3, queue.executing.size());
        assertTrue(ops.get(2).executed);
        assertFalse(ops.get(3).executed);
        queue.removeFromQueue(ops.get(0));
        assertTrue(ops.get(3).executed);
        assertFalse(ops.get(4).executed);
        queue.removeFromQueue(ops.get(4));
        assertEquals(0, queue.waiting.size());

        GNOperationQueue pending = new GNOperationQueue(config);
        // While registration is pending, an enqueued operation is held instead of executed.
        // webservicesLoginFailed passes the failure to each waiting operation through
        // reportLoginError and empties the waiting list.
        config.setRegisterResultPending(true);
        FakeOperation waiting = new FakeOperation();
        pending.enque(waiting);
        assertFalse(waiting.executed);
        GNResult failure = new GNResult(config);
        failure.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
        pending.webservicesLoginFailed(failure);
        assertEquals(GNResult.WSRegistrationInvalidClientIdFailure, waiting.loginError.getErrCode());
        assertEquals(0, pending.waiting.size());
        // The pending flag was set on the config by hand, so it is cleared again here.
        config.setRegisterResultPending(false);
    }

    /**
     * Records whether the queue started it and which login failure it was given, so the queue's
     * choices can be checked without any network work.
     */
    private static class FakeOperation implements GNOperation {
        boolean executed;
        GNResult loginError;

        @Override
        public void executeOperation() {
            executed = true;
        }

        @Override
        public void reportLoginError(GNResult result) {
            loginError = result;
        }
    }
}
