/*
 * Runs one SDK operation, or a public id lookup, chosen by command-line arguments inside a
 * Robolectric test, with a stub server started first, and prints each status update and result.
 * run parses the leading options, turns each "-" into an empty string, then dispatches on the
 * operation name to one GNOperations call or to MetaDataCleanup.getPublicId, handing itself in as
 * the receiver. The callbacks print what they get and set the shared done flag, which run polls
 * until it is set or a timeout passes.
 */
package example;

import android.app.Application;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNCoverArt;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResult;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResultReady;
import com.ixdavan.mmid.MobileSDK.GNLinkData;
import com.ixdavan.mmid.MobileSDK.GNOperationStatusChanged;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSampleBuffer;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.ixdavan.mmid.MobileSDK.GNStatus;
import com.sonyericsson.metadatacleanup.Config;
import com.sonyericsson.metadatacleanup.MetaDataCleanup;
import com.sonyericsson.metadatacleanup.MetaDataPublicIdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.CredentialManagerStub;
import stubs.Host;
import stubs.StubServer;

/**
 * The library example: runs one operation of the Ixdavan SDK, or MetaDataCleanup.getPublicId,
 * with the arguments given, and prints what comes back.
 *
 * <pre>
 * [--client ID] [--cancel] OPERATION ARGS...
 *   searchByText ARTIST ALBUM TRACK        (write an empty argument as -)
 *   fetchByAlbumId ALBUM_ID
 *   searchByLyricFragment FRAGMENT [ARTIST]
 *   fingerprintMIDFileFromFile WAV | fingerprintMIDFileFromPcm WAV
 *   fingerprintMIDStreamFromPcm WAV | fingerprintMIDStreamFromMic WAV
 *   recognizeMIDFileFromFile WAV | recognizeMIDFileFromPcm WAV
 *   recognizeMIDStreamFromPcm WAV | recognizeMIDStreamFromMic WAV
 *   searchByFingerprint FILE_WITH_FINGERPRINT_XML
 *   getPublicId WAV
 * </pre>
 *
 * It runs under Robolectric, since the SDK needs an Android Context.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample implements GNSearchResultReady, GNFingerprintResultReady, GNOperationStatusChanged,
        MetaDataPublicIdListener {
    /**
     * Set by the callback that delivers a result and polled by run through Host.idleUntil;
     * volatile because the callback may run on a different thread from the one polling.
     */
    private volatile boolean done;

    /**
     * Passes the class and arguments to Host.runStart; run reads the arguments back through
     * Host.startArgs.
     */
    public static void main(String[] args) {
        Host.runStart(LibraryExample.class, args);
    }

    @Test
    public void run() throws Exception {
        List<String> args = Host.startArgs();
        String clientId = Config.IXDAVAN_CLIENT_ID;
        boolean cancel = false;
        // Options are taken only while they lead the list, and any other "--" option is dropped
        // without effect. Example: "--cancel fetchByAlbumId 42" gives cancel true, op
        // fetchByAlbumId and arg 42.
        while (!args.isEmpty() && args.get(0).startsWith("--")) {
            String option = args.remove(0);
            if (option.equals("--client")) {
                clientId = args.remove(0);
            } else if (option.equals("--cancel")) {
                cancel = true;
            }
        }
        // This check runs before "-" becomes an empty string, so it rejects only a missing or
        // literally empty operation.
        if (args.isEmpty() || args.get(0).isEmpty()) {
            throw new IllegalArgumentException("usage: [--client ID] [--cancel] OPERATION ARGS... (see README.md)");
        }
        // Example: "searchByText - Album -" passes artist "", album "Album" and track "".
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).equals("-")) {
                args.set(i, "");
            }
        }
        String op = args.get(0);
        // The first operand, or empty when there is none; operations that take more operands read
        // them by position, and any missing one becomes "".
        String arg = args.size() > 1 ? args.get(1) : "";
        // Started before either library is touched, so their requests have somewhere to go.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();

        // getPublicId ignores GNConfig and the client id; it needs the credential stub bound with
        // the shared secret and this object registered as listener before the call, since its
        // result arrives through onReceiveMetaData.
        if (op.equals("getPublicId")) {
            CredentialManagerStub.bind(app, StubServer.SHARED_SECRET);
            MetaDataCleanup.getInstance().setPublicIdListener(this);
            MetaDataCleanup.getInstance().getPublicId(app, arg);
        } else {
            GNConfig config = GNConfig.init(clientId, app);
            if (op.equals("searchByText")) {
                GNOperations.searchByText(this, config, arg, args.size() > 2 ? args.get(2) : "", args.size() > 3 ? args.get(3) : "");
            } else if (op.equals("fetchByAlbumId")) {
                GNOperations.fetchByAlbumId(this, config, arg);
            } else if (op.equals("searchByLyricFragment")) {
                GNOperations.searchByLyricFragment(this, config, arg, args.size() > 2 ? args.get(2) : "");
            } else if (op.equals("searchByFingerprint")) {
                GNOperations.searchByFingerprint(this, config, new String(Files.readAllBytes(new File(arg).toPath()), "UTF-8"));
            } else if (op.equals("fingerprintMIDFileFromFile")) {
                GNOperations.fingerprintMIDFileFromFile(this, config, arg);
            } else if (op.equals("recognizeMIDFileFromFile")) {
                GNOperations.recognizeMIDFileFromFile(this, config, arg);
            } else if (op.endsWith("FromMic")) {
                Host.feedMicrophone(Host.readWav(new File(arg)).samples);
                if (op.startsWith("fingerprint")) {
                    GNOperations.fingerprintMIDStreamFromMic(this, config);
                } else {
                    GNOperations.recognizeMIDStreamFromMic(this, config);
                }
            } else {
                // The WAV is read before the name is checked, so an unknown operation still reads
                // its file first.
                Host.Pcm pcm = Host.readWav(new File(arg));
                GNSampleBuffer buffer = new GNSampleBuffer(pcm.samples, pcm.bytesPerFrame(), pcm.channels, pcm.sampleRate);
                if (op.equals("fingerprintMIDFileFromPcm")) {
                    GNOperations.fingerprintMIDFileFromPcm(this, config, buffer);
                } else if (op.equals("fingerprintMIDStreamFromPcm")) {
                    GNOperations.fingerprintMIDStreamFromPcm(this, config, buffer);
                } else if (op.equals("recognizeMIDFileFromPcm")) {
                    GNOperations.recognizeMIDFileFromPcm(this, config, buffer);
                } else if (op.equals("recognizeMIDStreamFromPcm")) {
                    GNOperations.recognizeMIDStreamFromPcm(this, config, buffer);
                } else {
                    throw new IllegalArgumentException("unknown operation " + op);
                }
            }
            // The cancel is issued right after the operation starts, so whether any result still
            // arrives depends on how far the operation has got.
            if (cancel) {
                // This object is both a search receiver and a fingerprint receiver, so the cast
                // fixes which receiver type the call is made with.
                GNOperations.cancel((GNSearchResultReady) this);
                System.out.println("cancelled");
            }
        }
        // A cancelled run waits up to 5 seconds for a stray result, any other run up to 90; a
        // false return means done was never set in that time.
        if (!Host.idleUntil(() -> done, cancel ? 5000 : 90000)) {
            System.out.println(cancel ? "no result delivered" : "no result within 90 seconds");
        }
    }

    /**
     * Status updates are only printed; they do not end the wait.
     */
    @Override
    public void GNStatusChanged(GNStatus status) {
        System.out.println("status: " + status.getStatus() + " " + status.getPercentDone() + "% " + status.getMessage());
    }

    @Override
    public void GNResultReady(GNFingerprintResult result) {
        print(result);
        done = true;
    }

    /**
     * Search and recognize operations end here; a null response array is reported as zero
     * responses.
     */
    @Override
    public void GNResultReady(GNSearchResult result) {
        print(result);
        GNSearchResponse[] responses = result.getResponses();
        System.out.println("responses: " + (responses == null ? 0 : responses.length));
        // The null check sits in the loop condition, so a null array skips the loop.
        for (int i = 0; responses != null && i < responses.length; i++) {
            GNSearchResponse r = responses[i];
            GNCoverArt art = r.getCoverArt();
            // Cover art is reported only by byte count and MIME type.
            System.out.println("response " + (i + 1) + ": artist=" + r.getArtist() + " album=" + r.getAlbumTitle()
                    + " track=" + r.getTrackTitle() + " number=" + r.getTrackNumber() + " of " + r.getAlbumTrackCount()
                    + " year=" + r.getAlbumReleaseYear() + " genre=" + r.getGenre() + " albumId=" + r.getAlbumId()
                    + " links=" + links(r.getTrackLinkData())
                    + " coverArt=" + (art == null ? "none" : art.getData().length + " bytes " + art.getMimeType()));
        }
        done = true;
    }

    /**
     * Reached only for getPublicId; a null coverArt is shown as none.
     */
    @Override
    public void onReceiveMetaData(String fileName, String result, String artistName, String trackName, byte[] coverArt) {
        System.out.println("file: " + fileName);
        System.out.println("result: " + result);
        System.out.println("artist: " + artistName);
        System.out.println("title: " + trackName);
        System.out.println("coverArt: " + (coverArt == null ? "none" : coverArt.length + " bytes"));
        done = true;
    }

    private static void print(GNFingerprintResult result) {
        System.out.println("errCode: " + result.getErrCode());
        System.out.println("errMessage: " + result.getErrMessage());
        System.out.println("statusCode: " + result.getStatusCode());
        // Printed only when present, so a failure shows just its codes and message.
        if (result.getFingerprintData() != null) {
            System.out.println("fingerprint:\n" + result.getFingerprintData());
        }
    }

    private static String links(GNLinkData[] links) {
        StringBuilder s = new StringBuilder();
        for (GNLinkData link : links) {
            // A comma goes before each pair except the first, judged by whether anything has been
            // appended yet: two links give "a:1,b:2".
            s.append(s.length() == 0 ? "" : ",").append(link.getSource()).append(':').append(link.getId());
        }
        return s.toString();
    }
}
