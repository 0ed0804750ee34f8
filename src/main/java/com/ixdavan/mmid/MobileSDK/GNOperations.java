package com.ixdavan.mmid.MobileSDK;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 Entry points for the fingerprint and search operations.

 All of these calls are asynchronous. They return quickly. They present their results via an instance of implementer of either GNSearchResultReady or GNFingerprintResultReady.
 */
public class GNOperations {
    /**
     * Maps a cancelled result receiver to operationCount at the time of the cancel. An entry
     * suppresses exactly one delivery of an operation made before the cancel: onPostExecute
     * removes it when it skips the callback. Hashtable rejects a null key, so cancel(null) throws.
     */
    private static final Hashtable<Object, Integer> cancelTable = new Hashtable<Object, Integer>();
    /** The number of operations made so far; each operation keeps its own as its number. */
    private static int operationCount = 0;

    private GNOperations() {
    }

    /*
     * convert a Throwable into a String, suitable for logging.
     */
    static String stackTraceToString(Throwable ex) {
        StringWriter stringWriter = new StringWriter();
        // The writer is created with autoflush.
        PrintWriter printWriter = new PrintWriter(stringWriter, true);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    // the config must not be null
    private static boolean validateConfig(GNConfig config, GNFingerprintResultReady resultReady) {
        // Throws for a null config and otherwise returns true. Callers therefore never take their
        // "false" branch.
        if (config == null) {
            throw new RuntimeException("null can't be passed as GNConfig argument");
        }
        return true;
    }

    // the config must not be null
    private static boolean validateConfig(GNConfig config, GNSearchResultReady resultReady) {
        // Throws for a null config and otherwise returns true. Callers therefore never take their
        // "false" branch.
        if (config == null) {
            throw new RuntimeException("null can't be passed as GNConfig argument");
        }
        return true;
    }

    // every call must start by making a copy of the config
    private static GNConfig copyConfig(GNConfig config) {
        try {
            // Each operation gets its own clone. Changes the caller makes to its config after the
            // call are then not applied to the queued operation.
            return (GNConfig) config.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("GNConfig.clone() not supported");
        }
    }

    /*
     * report an invalid client id, or start the login if one is needed.
     * Returns false if the operation must not proceed.
     */
    private static boolean commonLoginCheck(GNFingerprintResultReady resultReady, GNConfig config) {
        // An invalid client id is reported straight to the receiver, on the calling thread, and
        // nothing is queued. Otherwise a needed login is started, and the operation is still
        // queued.
        if (reportWebservicesInvalidClientId(resultReady, config)) {
            return false;
        }

        if (config.isRegisterNeeded()) {
            asyncWebservicesLogin(config);
        }

        return true;
    }

    /*
     * report an invalid client id, or start the login if one is needed.
     * Returns false if the operation must not proceed.
     */
    private static boolean commonLoginCheck(GNSearchResultReady resultReady, GNConfig config) {
        // An invalid client id is reported straight to the receiver, on the calling thread, and
        // nothing is queued. Otherwise a needed login is started, and the operation is still
        // queued.
        if (reportWebservicesInvalidClientId(resultReady, config)) {
            return false;
        }

        if (config.isRegisterNeeded()) {
            asyncWebservicesLogin(config);
        }

        return true;
    }

    /*
     * start recording from the mic, and fingerprint the recording.
     */
    public static void fingerprintMIDStreamFromMic(GNFingerprintResultReady resultReady, GNConfig config) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }
        GNConfig configCopy = copyConfig(config);

        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNFingerprintResult result = new GNFingerprintResult(configCopy);
        GNOperationFingerprintStreamFromMic task = new GNOperationFingerprintStreamFromMic(configCopy, resultReady, result);
        opQueue.enque(task);
    }

    /*
     * classify and fingerprint the pcm data as a stream
     */
    public static void fingerprintMIDStreamFromPcm(GNFingerprintResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }
        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNFingerprintResult result = new GNFingerprintResult(configCopy);
        GNOperationFingerprintMIDStreamFromPCM op = new GNOperationFingerprintMIDStreamFromPCM(configCopy, resultReady, result, sampleBuffer);
        opQueue.enque(op);
    }

    /*
     * fingerprint the pcm data as a file
     */
    public static void fingerprintMIDFileFromPcm(GNFingerprintResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }
        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNFingerprintResult result = new GNFingerprintResult(configCopy);
        GNOperationFingerprintMIDFileFromPCM op = new GNOperationFingerprintMIDFileFromPCM(configCopy, resultReady, result, sampleBuffer);
        opQueue.enque(op);
    }

    /*
     * fingerprint the named audio file
     */
    public static void fingerprintMIDFileFromFile(GNFingerprintResultReady resultReady, GNConfig config, String filename) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }
        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNFingerprintResult result = new GNFingerprintResult(configCopy);
        GNOperationFingerprintMIDFileFromFile op = new GNOperationFingerprintMIDFileFromFile(configCopy, resultReady, result, filename);
        opQueue.enque(op);
    }

    // public APIs for identifying various kinds of audio

    /*
     * start recording from the mic, fingerprint the recording, and then look up what album.
     */
    public static void recognizeMIDStreamFromMic(GNSearchResultReady resultReady, GNConfig config) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }
        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationRecognizeStreamFromMic task = new GNOperationRecognizeStreamFromMic(configCopy, resultReady, result);
        opQueue.enque(task);
    }


    /*
     * lookup what the album is playing (as it arrives as pcm data)
     */
    public static void recognizeMIDStreamFromPcm(GNSearchResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }

        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationRecognizeMIDStreamFromPCM op = new GNOperationRecognizeMIDStreamFromPCM(configCopy, resultReady, result, sampleBuffer);
        opQueue.enque(op);
    }

    /*
     * lookup what the album is playing (as it arrives as pcm data)
     */
    public static void recognizeMIDFileFromPcm(GNSearchResultReady resultReady, GNConfig config, GNSampleBuffer sampleBuffer) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }

        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationRecognizeMIDFileFromPCM op = new GNOperationRecognizeMIDFileFromPCM(configCopy, resultReady, result, sampleBuffer);
        opQueue.enque(op);
    }

    /*
     * lookup what the album is playing (as it is stored in a file)
     */
    public static void recognizeMIDFileFromFile(GNSearchResultReady resultReady, GNConfig config, String filename) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }
        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationRecognizeMIDFileFromFile op = new GNOperationRecognizeMIDFileFromFile(configCopy, resultReady, result, filename);
        opQueue.enque(op);
    }

    /**
     * lookup what the album is playing (as it arrives as a fingerprint)
     */
    public static void searchByFingerprint(GNSearchResultReady resultReady, GNConfig config, String fingerprintData) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }

        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        result.setFingerprintData(fingerprintData);
        GNOperationRecognizeFingerprint op = new GNOperationRecognizeFingerprint(configCopy, resultReady, result);
        opQueue.enque(op);
    }

    /**
     * lookup by artist, albumTitle and/or trackTitle.
     *
     * note that at least one of artist, albumTitle or trackTitle must be non-empty
     */
    public static void searchByText(GNSearchResultReady resultReady, GNConfig config, String artist, String albumTitle,
                                    String trackTitle) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }

        // Null and "" count as empty. When all three are empty, the receiver gets 9002 at once, on
        // the calling thread. This uses the caller's config, with no copy, login check or
        // queueing.
        if ((artist == null || artist.length() == 0)
                && (albumTitle == null || albumTitle.length() == 0)
                && (trackTitle == null || trackTitle.length() == 0)) {
            GNSearchResult result = new GNSearchResult(config);
            result.setStatusCode(GNResult.WSTextSearchNoMatchStatus);
            resultReady.GNResultReady(result);
            return;
        }

        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationTextSearch op = new GNOperationTextSearch(configCopy, resultReady, result, artist, albumTitle, trackTitle);
        opQueue.enque(op);
    }

    /*
     * fetch by albumID
     *
     * @param    config     identifies the client to the webservices
     * @param    albumId    id of an album.
     * @param    resultReady delivers results
     */
    public static void fetchByAlbumId(GNSearchResultReady resultReady, GNConfig config, String albumId) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }

        // A null or empty id is reported at once with 9004, on the calling thread, before any
        // login check.
        if (albumId == null || albumId.length() == 0) {
            GNSearchResult result = new GNSearchResult(config);
            result.setStatusCode(GNResult.WSAlbumFetchNoMatchStatus);
            resultReady.GNResultReady(result);
            return;
        }

        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationAlbumFetch op = new GNOperationAlbumFetch(configCopy, resultReady, result, albumId);
        opQueue.enque(op);
    }

    /**
     * does a search for any matches
     *
     * @param    lyricFragment     -        a piece of the lyrics; must be non-empty
     */
    public static void searchByLyricFragment(GNSearchResultReady resultReady, GNConfig config, String lyricFragment,
                                             String artist) {
        if (validateConfig(config, resultReady) == false) {
            return;
        }

        // A null or empty fragment is reported at once with 9003, on the calling thread. artist
        // may be empty.
        if (lyricFragment == null || lyricFragment.length() == 0) {
            GNSearchResult result = new GNSearchResult(config);
            result.setStatusCode(GNResult.WSLyricFragmentSearchNoMatchStatus);
            resultReady.GNResultReady(result);
            return;
        }

        GNConfig configCopy = copyConfig(config);
        if (commonLoginCheck(resultReady, configCopy) == false) {
            return;
        }

        GNOperationQueue opQueue = configCopy.getOpQueue();
        GNSearchResult result = new GNSearchResult(configCopy);
        GNOperationLyricFragmentSearch op = new GNOperationLyricFragmentSearch(configCopy, resultReady, result, lyricFragment
                , artist);
        opQueue.enque(op);
    }


    /**
     * Stop operation in progress.
     *
     * You must supply the SAME object as the receiver of the results
     * as that which you submitted when you registered the operation.
     *
     * You may be racing with the GNResultReady callback. If cancel() completes before
     * the callback starts, then resultReady will not be called.
     * The operation will still complete, but you won't see the results.
     *
     */
    public static void cancel(GNFingerprintResultReady resultReady) {
        // This stops every mic fingerprint recording in progress, not only the one for this
        // receiver.
        GNOperationFingerprintStreamFromMic.cancelMic();
        // operations made after this call are not cancelled.
        cancelTable.put(resultReady, operationCount);
    }

    /**
     * Stop operation in progress.
     *
     * You must supply the SAME object as the receiver of the results
     * as that which you submitted when you registered the operation.
     *
     * You may be racing with the GNResultReady callback. If cancel() completes before
     * the callback starts, then resultReady will not be called.
     * The operation will still complete, but you won't see the results.
     *
     */
    public static void cancel(GNSearchResultReady resultReady) {
        // This stops every mic recognize recording in progress, not only the one for this
        // receiver.
        GNOperationRecognizeStreamFromMic.cancelMic();
        // operations made after this call are not cancelled.
        cancelTable.put(resultReady, operationCount);
    }

    /*
     * call the webservices registration. If it returns cleanly,
     * then we update the config and save the userId.
     *
     * we use AsyncTask to keep it off the mainthread
     */
    static void asyncWebservicesLogin(GNConfig config) {
        GNAssert.Assert(config != null, "config is null");
        // The pending flag is set before the task starts and is cleared only in the login task's
        // onPostExecute. A second login while one is outstanding trips this assertion.
        GNAssert.Assert(!config.isRegisterResultPending(), "register result already pending");
        config.setRegisterResultPending(true);
        GNOperationsAsyncWebservicesLogin task = new GNOperationsAsyncWebservicesLogin();
        GNRegistrationPostHandler handler = new GNRegistrationPostHandler(config, task);
        task.setHandler(handler);
        task.execute();
    }

    /*
     * report invalid clientid, if its happened
     * Return TRUE if client id failure, and reported to user.
     */
    static boolean reportWebservicesInvalidClientId(GNFingerprintResultReady resultReady, GNConfig config) {
        // While a registration is pending, a failure from an earlier attempt is not reported. The
        // call goes ahead instead.
        if (config.isRegisterResultPending() == false && config.isRegisterInvalidClientIdFailure()) {
            GNFingerprintResult fr = new GNFingerprintResult(config);
            fr.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
            fr.setErrMessage("Invalid clientId");
            resultReady.GNResultReady(fr);
            return true;
        } else {
            return false;
        }
    }

    /*
    * report invalid clientid, if its happened
    *
    * Return TRUE if client id failure, and reported to user.
    */
    static boolean reportWebservicesInvalidClientId(GNSearchResultReady resultReady, GNConfig config) {
        // While a registration is pending, a failure from an earlier attempt is not reported. The
        // call goes ahead instead.
        if (config.isRegisterResultPending() == false && config.isRegisterInvalidClientIdFailure()) {
            GNSearchResult sr = new GNSearchResult(config);
            sr.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
            sr.setErrMessage("Invalid clientId");
            resultReady.GNResultReady(sr);
            return true;
        } else {
            return false;
        }
    }


    /*
     * fingerprint a file
     */
    private static class GNOperationFingerprintMIDFileFromFile extends GNOperationFingerprintTask {
        protected String filename;

        GNOperationFingerprintMIDFileFromFile(GNConfig inConfig, GNFingerprintResultReady inResultReady,
                                              GNFingerprintResult inResult, String inFilename) {
            super(inConfig, inResultReady, inResult);
            filename = inFilename;
        }

        @Override
        protected void doInBackground() {
            fingerprinter = new FPXJNI();

            this.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting " + filename, 0);
            File file = new File(filename);
            String[] results = fingerprinter.fingerprintMIDFileFromFile(file, this, config);
            // A non-null results[0] means failure. The XML in results[1] is then ignored and no
            // fingerprint data is set.
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            }
            result.setFingerprintData(fpXml);
        }
    }

    /*
     * fingerprint pcm data as a file
     */
    private static class GNOperationFingerprintMIDFileFromPCM extends GNOperationFingerprintTask {
        protected GNSampleBuffer sampleBuffer;

        GNOperationFingerprintMIDFileFromPCM(GNConfig inConfig, GNFingerprintResultReady inResultReady,
                                             GNFingerprintResult inResult, GNSampleBuffer inSampleBuffer) {
            super(inConfig, inResultReady, inResult);
            sampleBuffer = inSampleBuffer;
        }

        @Override
        protected void doInBackground() {
            fingerprinter = new FPXJNI();

            this.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);
            String[] results = fingerprinter.fingerprintMIDFileFromPcm(sampleBuffer, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            }
            result.setFingerprintData(fpXml);
        }
    }

    /*
     * classify and fingerprint pcm data as a stream
     */
    private static class GNOperationFingerprintMIDStreamFromPCM extends GNOperationFingerprintTask {
        protected GNSampleBuffer sampleBuffer;

        GNOperationFingerprintMIDStreamFromPCM(GNConfig inConfig, GNFingerprintResultReady inResultReady,
                                               GNFingerprintResult inResult, GNSampleBuffer inSampleBuffer) {
            super(inConfig, inResultReady, inResult);
            sampleBuffer = inSampleBuffer;
        }

        @Override
        protected void doInBackground() {
            fingerprinter = new FPXJNI();

            this.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);
            // Classification runs first and its failure stops the operation with 3003, separate
            // from the fingerprint failure code 3000. results[0] is the error and results[1] the
            // XML.
            String[] results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
            String classificationError = results[0];
            String classificationXml = results[1];
            if (classificationError != null) {
                result.setErrCode(GNResult.FPXNotMusic);
                result.setErrMessage(classificationError);
                return;
            }

            results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            }

            // insert the classification xml before the <AUDIO> tag
            int index = fpXml.indexOf("<AUDIO>");
            fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
            result.setFingerprintData(fpXml);
        }
    }

    /*
     * record from the mic, then classify and fingerprint the recording
     */
    private static class GNOperationFingerprintStreamFromMic extends GNOperationFingerprintTask {
        /**
         * 104000 bytes of 16-bit mono audio at 8000 Hz is 104000 / (8000 * 2) = 6.5 seconds of
         * recording. The same value sizes the AudioRecord buffer.
         */
        int length = 104000;
        byte[] samples = new byte[length];

        /**
         * The flag is static, so it is shared by every mic fingerprint operation. cancel() stops
         * any recording in progress, whatever receiver it names. Constructing a new operation
         * clears it again, including a cancel that has not yet been seen.
         */
        private static boolean isCancelled;
        private String error;

        GNOperationFingerprintStreamFromMic(GNConfig inConfig, GNFingerprintResultReady inResultReady,
                                            GNFingerprintResult inResult) {
            super(inConfig, inResultReady, inResult);
            isCancelled = false;
        }

        static void cancelMic() {
            isCancelled = true;
        }

        /**
         * Record 16 bit mono audio at 8000 Hz from the microphone into samples.
         *
         * @return true if the whole buffer was filled
         */
        private boolean recordFromMic() {
            boolean complete = true;
            int SAMPLE_RATE_IN_HERTZ = 8000;
            int BUFFER_SIZE_IN_BYTES = length;
            // Reads are made in tenths of the buffer, 104000 / 10 = 10400 bytes (0.65 s). When
            // every read is full, progress goes 10, 20, ... 100 percent.
            int bufferIncrements = BUFFER_SIZE_IN_BYTES / 10;
            AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_IN_HERTZ,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    BUFFER_SIZE_IN_BYTES);
            // The recorder could not be set up with these parameters, so nothing is read.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                error = "An exception occurred while recording from the microphone. The audio record state returned " +
                        "uninitialized";
                audioRecord.release();
                return false;
            }

            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                error = "An exception occurred while recording from the microphone: " + e.getMessage();
                audioRecord.release();
                return false;
            }
            int totalBytesRead = 0;
            while (totalBytesRead < BUFFER_SIZE_IN_BYTES) {
                if (isCancelled) {
                    error = "Cancelled during recording.";
                    break;
                }

                // don't overflow buffer
                if (totalBytesRead + bufferIncrements >= BUFFER_SIZE_IN_BYTES) {
                    bufferIncrements = BUFFER_SIZE_IN_BYTES - totalBytesRead;
                }

                final int readBytes = audioRecord.read(samples, totalBytesRead, bufferIncrements);
                if (readBytes < 0) {
                    error = "Error reading audio buffer. No bytes read.";
                    break;
                }

                // read may return fewer bytes than requested. The loop keeps going from the new
                // offset until the buffer is full, a cancel, or an error code.
                totalBytesRead += readBytes;
                int percent = (int) (100.0d * totalBytesRead / BUFFER_SIZE_IN_BYTES);
                fpxStatusUpdate(GNStatusEnum.RECORDING, "Recording", percent);
            }

            // Reached on the cancel, read-error and full-buffer paths alike, so the microphone is
            // always stopped and released once recording has started.
            audioRecord.stop();
            audioRecord.release();
            if (totalBytesRead < BUFFER_SIZE_IN_BYTES) {
                complete = false;
            }
            return complete;
        }

        @Override
        protected void doInBackground() {

            // record into samples
            if (isCancelled || !recordFromMic()) {
                // error is null only when the cancel flag was already set and recordFromMic never
                // ran. Every false return from recordFromMic sets error.
                if (error == null) {
                    error = "Cancelled during recording.";
                }
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(error);
                return;
            }

            // classify and fingerprint the album
            GNSampleBuffer sampleBuffer = new GNSampleBuffer(samples, 2, 1, 8000);
            fingerprinter = new FPXJNI();
            // Classification runs first and its failure stops the operation with 3003. Recording
            // and fingerprint failures use 3000.
            String[] results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
            String classificationError = results[0];
            String classificationXml = results[1];
            if (classificationError != null) {
                result.setErrCode(GNResult.FPXNotMusic);
                result.setErrMessage(classificationError);
                return;
            }

            results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            }

            // insert the classification xml before the <AUDIO> tag
            int index = fpXml.indexOf("<AUDIO>");
            fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
            result.setFingerprintData(fpXml);
        }
    }

    /*
     * record from the mic, fingerprint the recording and look it up at the webservices
     */
    private static class GNOperationRecognizeStreamFromMic extends GNOperationSearchTask {
        /**
         * 104000 bytes of 16-bit mono audio at 8000 Hz is 104000 / (8000 * 2) = 6.5 seconds of
         * recording. The same value sizes the AudioRecord buffer.
         */
        int length = 104000;
        byte[] samples = new byte[length];

        /**
         * The flag is static, so it is shared by every mic recognize operation. cancel() stops any
         * recording in progress, whatever receiver it names. Constructing a new operation clears
         * it again, including a cancel that has not yet been seen.
         */
        private static boolean isCancelled;
        private String error;

        GNOperationRecognizeStreamFromMic(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult
                inResult) {
            super(inConfig, inResultReady, inResult);
            isCancelled = false;
        }

        static void cancelMic() {
            isCancelled = true;
        }

        /**
         * Record 16 bit mono audio at 8000 Hz from the microphone into samples.
         *
         * @return true if the whole buffer was filled
         */
        private boolean recordFromMic() {
            boolean complete = true;
            int SAMPLE_RATE_IN_HERTZ = 8000;
            int BUFFER_SIZE_IN_BYTES = length;
            // Reads are made in tenths of the buffer, 104000 / 10 = 10400 bytes (0.65 s). When
            // every read is full, progress goes 10, 20, ... 100 percent.
            int bufferIncrements = BUFFER_SIZE_IN_BYTES / 10;
            AudioRecord audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE_IN_HERTZ,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    BUFFER_SIZE_IN_BYTES);
            // The recorder could not be set up with these parameters, so nothing is read.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                error = "An exception occurred while recording from the microphone. The audio record state returned " +
                        "uninitialized";
                audioRecord.release();
                return false;
            }

            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                error = "An exception occurred while recording from the microphone: " + e.getMessage();
                audioRecord.release();
                return false;
            }
            int totalBytesRead = 0;
            while (totalBytesRead < BUFFER_SIZE_IN_BYTES) {
                if (isCancelled) {
                    error = "Cancelled during recording.";
                    break;
                }

                // don't overflow buffer
                if (totalBytesRead + bufferIncrements >= BUFFER_SIZE_IN_BYTES) {
                    bufferIncrements = BUFFER_SIZE_IN_BYTES - totalBytesRead;
                }

                final int readBytes = audioRecord.read(samples, totalBytesRead, bufferIncrements);
                if (readBytes < 0) {
                    error = "Error reading audio buffer. No bytes read.";
                    break;
                }

                // read may return fewer bytes than requested. The loop keeps going from the new
                // offset until the buffer is full, a cancel, or an error code.
                totalBytesRead += readBytes;
                int percent = (int) (100.0d * totalBytesRead / BUFFER_SIZE_IN_BYTES);
                fpxStatusUpdate(GNStatusEnum.RECORDING, "Recording", percent);
            }

            // Reached on the cancel, read-error and full-buffer paths alike, so the microphone is
            // always stopped and released once recording has started.
            audioRecord.stop();
            audioRecord.release();
            if (totalBytesRead < BUFFER_SIZE_IN_BYTES) {
                complete = false;
            }
            return complete;
        }

        @Override
        protected void doInBackground() {

            // record into samples
            if (isCancelled || !recordFromMic()) {
                // error is null only when the cancel flag was already set and recordFromMic never
                // ran. Every false return from recordFromMic sets error.
                if (error == null) {
                    error = "Cancelled during recording.";
                }
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(error);
                return;
            }

            // classify and fingerprint the album
            GNSampleBuffer sampleBuffer = new GNSampleBuffer(samples, 2, 1, 8000);
            fingerprinter = new FPXJNI();
            String[] results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
            String classificationError = results[0];
            String classificationXml = results[1];
            if (classificationError != null) {
                result.setErrCode(GNResult.FPXNotMusic);
                result.setErrMessage(classificationError);
                return;
            }

            results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            } else {
                // insert the classification xml before the <AUDIO> tag
                int index = fpXml.indexOf("<AUDIO>");
                fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
                result.setFingerprintData(fpXml);

                // send to webservices
                this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
                // The post runs on this background thread and fills in result. The receiver still
                // gets it only through onPostExecute.
                GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
                String queryXML = handler.formatXML();
                handler.doPost(queryXML);
            }
        }
    }

    /*
     * fingerprint a file and look it up at the webservices
     */
    private static class GNOperationRecognizeMIDFileFromFile extends GNOperationSearchTask {
        protected String filename;

        GNOperationRecognizeMIDFileFromFile(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult
                inResult, String inFilename) {
            super(inConfig, inResultReady, inResult);
            filename = inFilename;
        }

        @Override
        protected void doInBackground() {
            // fingerprint the file
            fingerprinter = new FPXJNI();

            this.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting " + filename, 0);
            File file = new File(filename);
            // A non-null results[0] means failure, and the webservices are never contacted.
            String[] results = fingerprinter.fingerprintMIDFileFromFile(file, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            } else {
                result.setFingerprintData(fpXml);

                // send to webservices
                this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
                GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
                String queryXML = handler.formatXML();
                handler.doPost(queryXML);
            }

        }
    }

    /*
     * take a fingerprint, and look it up at the webservices
     */
    private static class GNOperationRecognizeFingerprint extends GNOperationSearchTask {
        GNOperationRecognizeFingerprint(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult) {
            super(inConfig, inResultReady, inResult);
        }

        @Override
        protected void doInBackground() {
            this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
            // The fingerprint was put on result by searchByFingerprint before queueing. The query
            // is built from that result.
            GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
            String queryXML = handler.formatXML();
            handler.doPost(queryXML);
        }
    }

    /*
     * fingerprint pcm data as a file and look it up at the webservices
     */
    private static class GNOperationRecognizeMIDFileFromPCM extends GNOperationSearchTask {
        protected GNSampleBuffer sampleBuffer;

        GNOperationRecognizeMIDFileFromPCM(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult,
                                           GNSampleBuffer inSampleBuffer) {
            super(inConfig, inResultReady, inResult);
            sampleBuffer = inSampleBuffer;
        }

        @Override
        protected void doInBackground() {
            // fingerprint the sample
            fingerprinter = new FPXJNI();

            this.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);
            // A non-null results[0] means failure, and the webservices are never contacted.
            String[] results = fingerprinter.fingerprintMIDFileFromPcm(sampleBuffer, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            } else {
                result.setFingerprintData(fpXml);

                // send to webservices
                this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
                GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
                String queryXML = handler.formatXML();
                handler.doPost(queryXML);
            }
        }
    }


    /*
     * classify and fingerprint pcm data as a stream and look it up at the webservices
     */
    private static class GNOperationRecognizeMIDStreamFromPCM extends GNOperationSearchTask {
        protected GNSampleBuffer sampleBuffer;

        GNOperationRecognizeMIDStreamFromPCM(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult
                inResult, GNSampleBuffer inSampleBuffer) {
            super(inConfig, inResultReady, inResult);
            sampleBuffer = inSampleBuffer;
        }

        @Override
        protected void doInBackground() {
            // classify and fingerprint the album
            fingerprinter = new FPXJNI();

            this.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting PCM ", 0);
            // Classification runs first and its failure stops the operation with 3003, before any
            // fingerprinting or posting.
            String[] results = fingerprinter.classifyMIDStreamFromPcm(sampleBuffer, this, config);
            String classificationError = results[0];
            String classificationXml = results[1];
            if (classificationError != null) {
                result.setErrCode(GNResult.FPXNotMusic);
                result.setErrMessage(classificationError);
                return;
            }

            results = fingerprinter.fingerprintMIDStreamFromPcm(sampleBuffer, this, config);
            String fpError = results[0];
            String fpXml = results[1];
            if (fpError != null) {
                result.setErrCode(GNResult.FPXFailure);
                result.setErrMessage(fpError);
                return;
            } else {
                // insert the classification xml before the <AUDIO> tag
                if (classificationXml != null) {
                    // Only this operation skips the insert when classification returned no XML.
                    // The "<AUDIO>" tag must still be present, or substring throws.
                    int index = fpXml.indexOf("<AUDIO>");
                    fpXml = fpXml.substring(0, index) + classificationXml + fpXml.substring(index);
                }

                result.setFingerprintData(fpXml);

                // send to webservices
                this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
                GNAlbumCoverArtPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, this);
                String queryXML = handler.formatXML();
                handler.doPost(queryXML);
            }
        }
    }

    /*
     * text search at the webservices
     */
    private static class GNOperationTextSearch extends GNOperationSearchTask {
        String artist;
        String albumTitle;
        String trackTitle;

        GNOperationTextSearch(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, String
                inArtist, String inAlbumTitle, String inTrackTitle) {
            super(inConfig, inResultReady, inResult);
            artist = inArtist;
            albumTitle = inAlbumTitle;
            trackTitle = inTrackTitle;
        }

        @Override
        protected void doInBackground() {
            this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
            GNTextSearchPostHandler handler = new GNTextSearchPostHandler(config, resultReady, result, this, artist, albumTitle, trackTitle);
            String queryXML = handler.formatXML();
            handler.doPost(queryXML);
        }
    }

    /*
     * fetch an album by id from the webservices
     */
    private static class GNOperationAlbumFetch extends GNOperationSearchTask {
        String gnId;

        GNOperationAlbumFetch(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, String
                inGnId) {
            super(inConfig, inResultReady, inResult);
            gnId = inGnId;
        }

        @Override
        protected void doInBackground() {
            this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
            GNAlbumFetchFromIDPostHandler handler = new GNAlbumFetchFromIDPostHandler(config, resultReady, result,
                    this, gnId);
            String queryXML = handler.formatXML();
            handler.doPost(queryXML);
        }
    }

    /*
     * lyric fragment search at the webservices
     */
    private static class GNOperationLyricFragmentSearch extends GNOperationSearchTask {
        String lyricFragment;
        String artist;

        GNOperationLyricFragmentSearch(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult,
                                       String inLyricFragment, String inArtist) {
            super(inConfig, inResultReady, inResult);
            lyricFragment = inLyricFragment;
            artist = inArtist;
        }

        @Override
        protected void doInBackground() {
            this.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Contacting Webservices", 0);
            GNLyricFragmentSearchPostHandler handler = new GNLyricFragmentSearchPostHandler(config, resultReady, result,
                    this, lyricFragment, artist);
            String queryXML = handler.formatXML();
            handler.doPost(queryXML);
        }
    }

    // base class for fingerprinting operations
    private static abstract class GNOperationFingerprintTask extends AsyncTask<Void, Object, Void> implements FPXCallback,
            GNOperation {

        protected FPXJNI fingerprinter;
        protected GNConfig config;
        protected GNFingerprintResultReady resultReady;
        protected GNFingerprintResult result;
        protected final int number = ++operationCount;

        protected GNOperationFingerprintTask(GNConfig inConfig, GNFingerprintResultReady inResultReady,
                                             GNFingerprintResult inResult) {
            config = inConfig;
            resultReady = inResultReady;
            result = inResult;
        }

        // does the work of the operation and fills in the result
        protected abstract void doInBackground();

        @Override
        protected Void doInBackground(Void... unused) {
            // Any Throwable from the subclass work is turned into a result here, so onPostExecute
            // always has something to deliver. The partly filled result is discarded and replaced
            // by a new one carrying code 1000.
            try {
                doInBackground();
            } catch (Throwable ex) {
                fpxDebugMsg("GNResult.UnhandledError stack trace: " + stackTraceToString(ex));
                result = new GNFingerprintResult(config);
                result.setErrCode(GNResult.UnhandledError);
                result.setErrMessage("unhandled error in operation thread");
            }
            return null;
        }

        public void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone) {
            GNAssert.Assert(status != null, "status msg is null");
            // Runs on the background thread. AsyncTask hands these values to onProgressUpdate on
            // the main thread. The layout is "STATUS", enum, message, percent; debug messages use
            // "DEBUG", message.
            this.publishProgress("STATUS", statusEnum, status, percentDone);
        }

        public void fpxDebugMsg(String msg) {
            GNAssert.Assert(msg != null, "fpxDebugMsg msg is null");
            this.publishProgress("DEBUG", msg);
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            GNAssert.Assert(resultReady != null, "resultReady is null");
            if (((String) objects[0]).equals("STATUS")) {
                GNStatusEnum statusEnum = (GNStatusEnum) objects[1];
                String msg = (String) objects[2];
                Integer percentDoneObj = (Integer) objects[3];
                // Status is forwarded only to receivers that also implement
                // GNOperationStatusChanged. Any other receiver gets only the final result.
                if ((resultReady instanceof GNOperationStatusChanged) == false) {
                    return;
                }
                GNStatus status = new GNStatus(statusEnum, msg, percentDoneObj);
                ((GNOperationStatusChanged) resultReady).GNStatusChanged(status);
            } else {
                // DEBUG
                String msg = (String) objects[1];
                // Anything that is not "STATUS" is taken as a debug message, with the text at
                // index 1.
                config.appendToDebugLog(msg);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            GNOperationQueue opQueue = config.getOpQueue();
            // The operation leaves the queue before the receiver is called. This holds even when
            // the result is suppressed by a cancel.
            opQueue.removeFromQueue(this);

            // A cancel that lands after this operation was made and before this check suppresses
            // the callback. The operation's work has already run to completion. Only one pending
            // delivery per cancel is swallowed.
            Integer cancelledUpTo = cancelTable.get(resultReady);
            if (cancelledUpTo != null && number <= cancelledUpTo) {
                cancelTable.remove(resultReady);
                // send nothing
            } else {
                resultReady.GNResultReady(result);
            }
        }

        @Override
        public void executeOperation() {
            this.execute();
        }

        @Override
        public void reportLoginError(GNResult result) {
            // A login failure is converted into this operation's result type, then delivered
            // directly.
            GNFingerprintResult fr = new GNFingerprintResult(result);
            resultReady.GNResultReady(fr);
        }
    }

    // base class for search operations
    private static abstract class GNOperationSearchTask extends AsyncTask<Void, Object, Void> implements FPXCallback,
            GNOperation {

        protected FPXJNI fingerprinter;
        protected GNConfig config;
        protected GNSearchResultReady resultReady;
        protected GNSearchResult result;
        protected final int number = ++operationCount;

        protected GNOperationSearchTask(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult) {
            config = inConfig;
            resultReady = inResultReady;
            result = inResult;
        }

        // does the work of the operation and fills in the result
        protected abstract void doInBackground();

        @Override
        protected Void doInBackground(Void... unused) {
            // Any Throwable from the subclass work is turned into a result here, so onPostExecute
            // always has something to deliver. The partly filled result is discarded and replaced
            // by a new one carrying code 1000.
            try {
                doInBackground();
            } catch (Throwable ex) {
                fpxDebugMsg("GNResult.UnhandledError stack trace: " + stackTraceToString(ex));
                result = new GNSearchResult(config);
                result.setErrCode(GNResult.UnhandledError);
                result.setErrMessage("unhandled error in operation thread");
            }
            return null;
        }

        public void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone) {
            GNAssert.Assert(status != null, "status msg is null");
            // Runs on the background thread. AsyncTask hands these values to onProgressUpdate on
            // the main thread. The layout is "STATUS", enum, message, percent; debug messages use
            // "DEBUG", message.
            this.publishProgress("STATUS", statusEnum, status, percentDone);
        }

        public void fpxDebugMsg(String msg) {
            GNAssert.Assert(msg != null, "fpxDebugMsg msg is null");
            this.publishProgress("DEBUG", msg);
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            GNAssert.Assert(resultReady != null, "resultReady is null");
            if (((String) objects[0]).equals("STATUS")) {
                GNStatusEnum statusEnum = (GNStatusEnum) objects[1];
                String msg = (String) objects[2];
                Integer percentDoneObj = (Integer) objects[3];
                // Status is forwarded only to receivers that also implement
                // GNOperationStatusChanged. Any other receiver gets only the final result.
                if ((resultReady instanceof GNOperationStatusChanged) == false) {
                    return;
                }
                GNStatus status = new GNStatus(statusEnum, msg, percentDoneObj);
                ((GNOperationStatusChanged) resultReady).GNStatusChanged(status);
            } else {
                // DEBUG
                String msg = (String) objects[1];
                // Anything that is not "STATUS" is taken as a debug message, with the text at
                // index 1.
                config.appendToDebugLog(msg);
            }
        }

        @Override
        protected void onPostExecute(Void unused) {
            GNOperationQueue opQueue = config.getOpQueue();
            // The operation leaves the queue before the receiver is called. This holds even when
            // the result is suppressed by a cancel.
            opQueue.removeFromQueue(this);

            // A cancel that lands after this operation was made and before this check suppresses
            // the callback, and its entry is removed. An operation made after the cancel is
            // delivered normally.
            Integer cancelledUpTo = cancelTable.get(resultReady);
            if (cancelledUpTo != null && number <= cancelledUpTo) {
                cancelTable.remove(resultReady);
            } else {
                resultReady.GNResultReady(result);
            }
        }

        @Override
        public void executeOperation() {
            this.execute();
        }

        @Override
        public void reportLoginError(GNResult result) {
            // A login failure is converted into this operation's result type, then delivered
            // directly.
            GNSearchResult sr = new GNSearchResult(result);
            resultReady.GNResultReady(sr);
        }
    }

    /**
     * Runs the webservices registration off the main thread.
     */
    private static class GNOperationsAsyncWebservicesLogin extends AsyncTask<Void, Object, Void> implements FPXCallback {

        protected GNRegistrationPostHandler handler;

        GNOperationsAsyncWebservicesLogin() {
        }

        void setHandler(GNRegistrationPostHandler inHandler) {
            handler = inHandler;
        }

        protected Void doInBackground(Void... unused) {
            String queryXML = handler.formatXML();
            this.handler.doPost(queryXML);
            return null;
        }

        protected void onPostExecute(Void unused) {
            GNResult result = handler.getResult();
            GNConfig config = handler.getConfig();
            GNOperationQueue opQueue = config.getOpQueue();
            // Error 5003 is remembered on the config. Later calls are then refused by
            // reportWebservicesInvalidClientId.
            if (result.isFailure()) {
                if (result.getErrCode() == GNResult.WSRegistrationInvalidClientIdFailure) {
                    config.setRegisterInvalidClientIdFailure(true);
                }

                String loginResultXML = handler.getResultData();
                config.appendToDebugLog(loginResultXML);

                // The pending flag is cleared before the queue is told. An invalid client id is
                // therefore visible to calls made from inside those notifications.
                config.setRegisterResultPending(false);
                opQueue.webservicesLoginFailed(result);
            } else {
                // The user id is saved before the queue is told the login worked.
                handler.saveUserId();
                config.setRegisterResultPending(false);
                opQueue.webservicesLoginWorked();
            }
        }

        public void fpxStatusUpdate(GNStatusEnum statusEnum, String status, int percentDone) {
            // Login reports no status; only debug messages are allowed from this task.
            GNAssert.Assert(false, "fpxStatusUpdate() can't be invoked on login");
        }

        public void fpxDebugMsg(String msg) {
            GNAssert.Assert(msg != null, "fpxDebugMsg msg is null");
            this.publishProgress("DEBUG", msg);
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            GNConfig config = handler.getConfig();
            String type = (String) objects[0];
            String msg = (String) objects[1];

            GNAssert.Assert(type.equals("DEBUG"), "DEBUG is only supported option");

            config.appendToDebugLog(msg);
        }
    }

}
