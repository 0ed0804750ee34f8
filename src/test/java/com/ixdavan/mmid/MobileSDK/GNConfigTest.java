/*
 * Tests GNConfig.init, the property rules and the debug log under Robolectric; each test starts
 * from a reset SDK and a config made for the standard client id and the test application.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sonyericsson.metadatacleanup.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import testsupport.Support;

/** GNConfig.init, its properties and the debug log. */
@RunWith(RobolectricTestRunner.class)
public class GNConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private GNConfig config;

    @Before
    public void setUp() throws Exception {
        Support.resetSdk();
        app = RuntimeEnvironment.getApplication();
        config = GNConfig.init(Config.IXDAVAN_CLIENT_ID, app);
    }

    /**
     * A second init with the same client id and context returns the same object, while a different
     * client id, or a new Application, must fail while a config exists.
     */
    @Test
    public void initKeepsOneConfigPerClientIdAndContext() {
        assertSame(config, GNConfig.init(Config.IXDAVAN_CLIENT_ID, app));
        assertEquals("c4417600.web.cddbp.net", config.getProtectedProperty("webservices.hostname"));
        expectFailure(() -> GNConfig.init("4417600-OTHER", app));
        expectFailure(() -> GNConfig.init(Config.IXDAVAN_CLIENT_ID, new Application()));
    }

    /**
     * The SDK is reset again so that a failure comes from the client id itself, not from a config
     * that already exists: "", "-ABC" and "12345" all fail.
     */
    @Test
    public void initRefusesAClientIdWithoutShortForm() throws Exception {
        Support.resetSdk();
        expectFailure(() -> GNConfig.init("", app));
        expectFailure(() -> GNConfig.init("-ABC", app));
        expectFailure(() -> GNConfig.init("12345", app));
    }

    /**
     * Client id and version are fixed, and unknown keys fail on both set and get; a clone accepts
     * writes without changing the original, whose lang stays empty.
     */
    @Test
    public void propertiesAreFixedAndCopiedOnWrite() throws Exception {
        expectFailure(() -> config.setProperty("clientId", "1-2"));
        expectFailure(() -> config.setProperty("version", "9"));
        expectFailure(() -> config.setProperty("noSuchKey", "1"));
        expectFailure(() -> config.getProperty("noSuchKey"));

        GNConfig copy = (GNConfig) config.clone();
        copy.setProperty("lang", "eng");
        assertEquals("eng", copy.getProperty("lang"));
        assertEquals("", config.getProperty("lang"));
    }

    /**
     * Only "1", "true", "True", "0", "false" and "False" are accepted; "TRUE", or a property that
     * holds no boolean, fails when read as a boolean, not when set.
     */
    @Test
    public void booleanPropertiesAcceptOnlyTheirSpellings() {
        for (String yes : new String[] {"1", "true", "True"}) {
            config.setProperty("webservices.gzipEnabled", yes);
            assertTrue(config.getBooleanProperty("webservices.gzipEnabled"));
        }
        for (String no : new String[] {"0", "false", "False"}) {
            config.setProperty("webservices.gzipEnabled", no);
            assertFalse(config.getBooleanProperty("webservices.gzipEnabled"));
        }
        config.setProperty("webservices.gzipEnabled", "TRUE");
        expectFailure(() -> config.getBooleanProperty("webservices.gzipEnabled"));
        expectFailure(() -> config.getBooleanProperty("preferredLinkSource"));
    }

    @Test
    public void coverArtSizePreferenceIsNormalised() {
        // Sizes are trimmed and kept in the given order when all are known; one unknown size such
        // as HUGE, or nothing but blanks, resets the value to the full default list.
        config.setProperty("webservices.coverArtSizePreference", " MEDIUM , SMALL");
        assertEquals("MEDIUM,SMALL", config.getProperty("webservices.coverArtSizePreference"));
        config.setProperty("webservices.coverArtSizePreference", "MEDIUM,HUGE");
        assertEquals("SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE", config.getProperty("webservices.coverArtSizePreference"));
        config.setProperty("webservices.coverArtSizePreference", " , ");
        assertEquals("SMALL,MEDIUM,THUMBNAIL,LARGE,XLARGE", config.getProperty("webservices.coverArtSizePreference"));
    }

    @Test
    public void debugLogAppendsLinesAndIsDeletedWhenSwitchedOff() throws Exception {
        File log = new File(folder.getRoot(), "debug.log");
        config.setProperty("debugLog", log.getPath());
        // With debug off nothing is written, so the log file is not even created.
        config.appendToDebugLog("not logged while disabled");
        assertFalse(log.exists());

        config.setProperty("debugEnabled", "1");
        config.appendToDebugLog("first");
        // A newline is added only when a line lacks one: "first" and "second\n" give
        // "first\nsecond\n".
        config.appendToDebugLog("second\n");
        assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));

        // Switching debug off deletes the log, and a clone may not switch it back on.
        config.setProperty("debugEnabled", "0");
        assertFalse(log.exists());
        GNConfig copy = (GNConfig) config.clone();
        expectFailure(() -> copy.setProperty("debugEnabled", "1"));
    }

    /**
     * Passes only when the call throws a RuntimeException; a normal return, or an Error, fails the
     * test.
     */
    private static void expectFailure(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            return;
        }
        fail("expected a failure");
    }
}
