/*
 * Drives a lookup from a music file to its public id, artist, track name and cover art, and hands
 * results to one registered listener. getPublicId stores the caller's context and starts a
 * FingerPrintWorker, which fingerprints the file through GNOperations.
 * RecognizeFingerPrintOperation receives that result, and processFingerPrint parses the
 * fingerprint XML with FingerPrintParser. startDownload starts an HttpWorker for the metadata
 * query, and sendResult is where this class, HttpWorker and MetaDataParser report back.
 */
package com.sonyericsson.metadatacleanup;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResult;
import com.ixdavan.mmid.MobileSDK.GNFingerprintResultReady;
import com.ixdavan.mmid.MobileSDK.GNOperations;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MetaDataCleanup {

    static final String TAG = "MetaDataCleanup";

    private static MetaDataCleanup mInstance;

    private Context mActivity;

    private Service mService;

    private Context mContext;

    private GNConfig mConfig = null;

    private MetaDataPublicIdListener mListener;

    /**
     * Created on first call. HttpWorker and MetaDataParser reach the listener through this same
     * instance, so its context, caller and listener are shared by every lookup.
     */
    public static MetaDataCleanup getInstance() {
        if (mInstance == null) {
            mInstance = new MetaDataCleanup();
        }
        return mInstance;
    }

    /**
     * mActivity stays set after a later call with a Service, so startDownload keeps passing the
     * activity's class name.
     */
    public void getPublicId(Context context,String filePath) {
        mActivity = context;
        mContext = mActivity.getApplicationContext();
        new FingerPrintWorker(filePath).execute();
    }

    public void getPublicId(Service service,String filePath) {
        mService = service;
        mContext = mService.getApplicationContext();
        new FingerPrintWorker(filePath).execute();
    }

    /**
     * With no listener set, sendResult drops results.
     */
    public void setPublicIdListener(MetaDataPublicIdListener listener) {
        mListener = listener;
    }

    /**
     * Any parse error, including malformed fingerprint XML, is reported as an incorrect file.
     */
    private void processFingerPrint(String fileName, String fingerPrint) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            FingerPrintParser parser = new FingerPrintParser(fileName);
            xr.setContentHandler(parser);
            xr.parse(new InputSource(new StringReader(fingerPrint)));
        } catch (Exception e) {
            Log.e(TAG,"Exception in parsing fingerprint");
            e.printStackTrace();
            sendResult(fileName,MetaDataPublicIdListener.RESULT_STRING_INCORRECT_FILE,null,null,null);
        }
    }

    /** Each lookup keeps its own file name, so a later getPublicId call does not change it. */
    class FingerPrintWorker extends AsyncTask<Object, Object, Object> {
        private final String mFileName;

        FingerPrintWorker(String fileName) {
            mFileName = fileName;
        }

        /**
         * Initializes the SDK config on each lookup and overwrites the shared mConfig. A null,
         * empty or whitespace-only name is rejected before fingerprinting; for example "  " trims
         * to "" and gets the incorrect-file result.
         */
        protected Object doInBackground(Object... sParam) {

            // Initialize the GNSDK library
            mConfig = GNConfig.init(Config.IXDAVAN_CLIENT_ID, mContext);
            Log.d(TAG,"file name recieved from request is " + mFileName );
            if ( mFileName == null || mFileName.trim().equals("")) {
                Log.d(TAG,"FileName mentioned is incorrect or empty.");
                sendResult(mFileName,MetaDataPublicIdListener.RESULT_STRING_INCORRECT_FILE,null,null,null);
            }
            else {
                RecognizeFingerPrintOperation operation = new RecognizeFingerPrintOperation(mFileName);
                // The result arrives later through the operation's GNResultReady.
                GNOperations.fingerprintMIDFileFromFile( operation, mConfig, mFileName);
            }
            return null;
        }
    }

    class RecognizeFingerPrintOperation implements GNFingerprintResultReady {
        private final String mFileName;

        RecognizeFingerPrintOperation(String fileName) {
            mFileName = fileName;
        }

        /**
         * A failed fingerprint is reported as an incorrect file; otherwise the fingerprint data
         * goes to processFingerPrint along with this lookup's file name.
         */
        public void GNResultReady(GNFingerprintResult result) {
            if( result.isFailure() == true ) {
                 Log.e(TAG,"err code :: " + result.getErrCode());
                 Log.e(TAG,"err msg :: " + result.getErrMessage());
                 sendResult(mFileName,MetaDataPublicIdListener.RESULT_STRING_INCORRECT_FILE,null,null,null);
            } else {
                 String fingerPrint = result.getFingerprintData();
                 processFingerPrint(mFileName, fingerPrint);
            }
        }
    }

    /**
     * init's return decides the path: true starts the task, which then waits for credentials.
     * False, or neither an activity nor a service ever having been set, reports a connection
     * failure at once.
     */
    protected void startDownload(String fileName, String fingerPrint) {
        HttpWorker httpWorker = new HttpWorker(mContext,fileName,fingerPrint);
        boolean ret = false;
        if ( mActivity != null ) {
            ret = httpWorker.init(mActivity.getClass().getName());
        } else if ( mService != null ) {
            ret = httpWorker.init(mService.getClass().getName());
        }
        if ( ret ) {
            httpWorker.execute();
        } else {
            Log.d(TAG,"HttpWorker init failed. Error in fetching credentials.");
            sendResult(fileName,MetaDataPublicIdListener.RESULT_STRING_CONNECTION_FAILED,null,null,null);
        }
    }

    /**
     * Calls the listener on whichever thread calls this method, such as an AsyncTask's background
     * thread.
     */
    protected void sendResult(String fileName,String result,String artistName,String trackName,byte[] coverArt) {
        if ( mListener != null ) {
            mListener.onReceiveMetaData(fileName, result,artistName,trackName,coverArt);
        }
    }

}
