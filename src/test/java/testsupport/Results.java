/*
 * Collects every search result, fingerprint result and status change the SDK delivers, in arrival
 * order, in lists that callbacks may add to while the test thread reads them. nextSearch and
 * nextFingerprint hand results out one at a time through private cursors, so each result is taken
 * once, while the lists keep them all for tests that inspect them directly.
 */
package testsupport;

import com.ixdavan.mmid.MobileSDK.GNFingerprintResult;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResultReady;
import com.ixdavan.mmid.MobileSDK.GNOperationStatusChanged;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.ixdavan.mmid.MobileSDK.GNStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Host;

/** A result receiver that keeps what it gets. */
public class Results implements GNSearchResultReady, GNFingerprintResultReady, GNOperationStatusChanged {
    public final List<GNSearchResult> search = new CopyOnWriteArrayList<GNSearchResult>();
    public final List<GNFingerprintResult> fingerprint = new CopyOnWriteArrayList<GNFingerprintResult>();
    public final List<GNStatus> statuses = new CopyOnWriteArrayList<GNStatus>();
    /**
     * Index of the next search result nextSearch returns. It only grows and the list is never
     * trimmed, so search.size() also counts results already taken.
     */
    private int searchTaken;
    private int fingerprintTaken;

    @Override
    public void GNResultReady(GNSearchResult result) {
        search.add(result);
    }

    @Override
    public void GNResultReady(GNFingerprintResult result) {
        fingerprint.add(result);
    }

    @Override
    public void GNStatusChanged(GNStatus status) {
        statuses.add(status);
    }

    /** Waits for the next search result not yet taken. */
    public GNSearchResult nextSearch() {
        // If nothing arrives within the 60000 limit, the AssertionError fails the test instead of
        // returning null; the cursor moves only once a result is returned.
        if (!Host.idleUntil(() -> search.size() > searchTaken, 60000)) {
            throw new AssertionError("no search result");
        }
        return search.get(searchTaken++);
    }

    /** Waits for the next fingerprint result not yet taken. */
    public GNFingerprintResult nextFingerprint() {
        if (!Host.idleUntil(() -> fingerprint.size() > fingerprintTaken, 60000)) {
            throw new AssertionError("no fingerprint result");
        }
        return fingerprint.get(fingerprintTaken++);
    }
}
