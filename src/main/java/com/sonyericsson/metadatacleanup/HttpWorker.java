/*
 * Looks up a track's metadata over HTTP from its fingerprint, after first getting a client
 * credential from a bound credential service. The caller calls init to bind the service and then
 * execute. The ServiceConnection callback fetches the live credential, or the test one if that is
 * refused, sets the client id, query URL and Base64 secret, and records the outcome through
 * updateCredentialState. doInBackground waits on this object for that outcome, sends a GET signed
 * by createAuthHeader and hands a 200 reply's XML to MetaDataParser. The failure paths it catches
 * report a fixed result string through MetaDataCleanup.sendResult.
 */
package com.sonyericsson.metadatacleanup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * One instance serves one lookup: the credential state, secret and client id belong to it, and
 * MetaDataParser reads mFileName and calls createAuthHeader on it while parsing.
 */
class HttpWorker extends AsyncTask<Object, Object, Object> {

    /**
     * Success return code of the credential service
     */
    private static final int RESULT_OK = 0;

    /**
     * Timeout for HTTP operations (ms).
     */
    static final int TIME_OUT = 15000;

    /**
     * Character encoding UTF-8
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * Credential state for retrieval in progress
     */
    private static final int CM_STATUS_INPROCESS = 0;

    /**
     * Credential state for retrieval failed (error) status
     */
    private static final int CM_STATUS_FAILURE = 1;

    /**
     * Timeout waiting for credential service to bind (ms).
     */
    private static final int BIND_SERVICE_WAIT_TIME = 20000;

    /**
     * Credential state for retrieval successful status
     */
    private static final int CM_STATUS_SUCCESS = 2;

    /**
     * Application Context
     */
    private Context mContext = null;

    /**
     * Query URL
     */
    private String mQueryUrl;

    /**
     * The fingerprint of the music file
     */
    private String mFingerPrint = null;

    /**
     * The music file whose result this lookup sends
     */
    final String mFileName;

    /**
     * Random number generator
     */
    private Random mRandom;

    /**
     * Client identification string
     */
    private String mClientId;

    /**
     * The shared secret key (used for authentication SEMC TrackID resource).
     * String encoded with Base64Encoder.
     */
    private String mSharedSecret;

    /**
     * Credentials current status
     */
    private int mCredentialState = 0;

    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; in this class only the
     * connection callback calls it.
     */
    ICredentialManagerIpcService mCredMgrService = null;

    /*
     * Variable to bind with Credential Manager Service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mCredMgrService = null;
        }

        // Runs after the bind from init succeeds; it has to move mCredentialState to success or
        // failure, because doInBackground waits for that change for at most
        // BIND_SERVICE_WAIT_TIME.
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            mCredMgrService = ICredentialManagerIpcService.Stub.asInterface(service);

            if (mCredMgrService == null) {
                // Throwing here skips every state update below, so doInBackground only ends its
                // wait when the 20 s timeout runs out.
                throw new NullPointerException("Binder may not be null.");
            }

            // getCredential fills the first slot of this one-element array with the credential;
            // credMgrResult starts at 1 so it is not RESULT_OK until a call returns that.
            String[] tempCreds = new String[1];
            int credMgrResult = 1;

            try {
                // Try to acquire the live key first.
                credMgrResult = mCredMgrService.getCredential(Config.CLIENT_ID_LIVE_KEY_FOR_CREDENTIAL, tempCreds);
                if (credMgrResult == RESULT_OK) {
                    mClientId = Config.CLIENT_ID_LIVE_KEY_FOR_SERVER;
                    mQueryUrl = "http://live.musicinfo.example/trackid3/musicinfo/2.1/trackinfo?fingerprint=";
                    // The credential is turned to hex, then to bytes, then Base64-encoded, and
                    // that string is the secret createSignature uses. If the hex step returns
                    // null, mSharedSecret keeps its earlier value.
                    String encodedToHex = MetaDataUtility.encodeToHex(tempCreds[0]);
                    if (encodedToHex != null) {
                        byte[] convertedByteArray = MetaDataUtility.convertToByteArray(encodedToHex);
                        if (convertedByteArray != null) {
                            try {
                                mSharedSecret = new String(Base64Encoder.encodeBase64(convertedByteArray), UTF_8);
                            } catch (UnsupportedEncodingException uee) {
                                Log.e(MetaDataCleanup.TAG, "UnsupportedEncodingException" + uee);
                            }
                        } else {
                            mSharedSecret = null;
                        }
                    }
                    // Wakes doInBackground, which then builds the query with the live client id
                    // and URL.
                    updateCredentialState(CM_STATUS_SUCCESS);
                } else {
                    Log.e(MetaDataCleanup.TAG, "not able to acquire Live Key, acquire in Test Key");
                    // If LiveKey cannot be acquired, acquire test key
                    credMgrResult = mCredMgrService.getCredential(Config.CLIENT_ID_TEST_KEY_FOR_CREDENTIAL, tempCreds);
                    if (credMgrResult == RESULT_OK) {
                        mClientId = Config.CLIENT_ID_TEST_KEY_FOR_SERVER;
                        mQueryUrl = "http://test.musicinfo.example/trackid3/musicinfo/2.1/trackinfo?fingerprint=";
                        String encodedToHex = MetaDataUtility.encodeToHex(tempCreds[0]);
                        if (encodedToHex != null) {
                            byte[] convertedByteArray = MetaDataUtility.convertToByteArray(encodedToHex);
                            if (convertedByteArray != null) {
                                try {
                                    mSharedSecret = new String(Base64Encoder.encodeBase64(convertedByteArray), UTF_8);
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(MetaDataCleanup.TAG, "UnsupportedEncodingException", e);
                                }
                            } else {
                                mSharedSecret = null;
                            }
                        }
                        updateCredentialState(CM_STATUS_SUCCESS);
                    } else {
                        // Both keys refused: doInBackground wakes and reports a connection
                        // failure.
                        updateCredentialState(CM_STATUS_FAILURE);
                        Log.e(MetaDataCleanup.TAG, "Error getting credential, credMgrResult = " + credMgrResult);
                    }
                }
            } catch (RemoteException e) {
                updateCredentialState(CM_STATUS_FAILURE);
                Log.e(MetaDataCleanup.TAG, "Error calling credential service.");
                MetaDataCleanup.getInstance().sendResult(mFileName, MetaDataPublicIdListener.RESULT_STRING_CRED_MNGR_CONNECTION_FAILED, null, null, null);
            }

            // Unbinds on every outcome that reaches this point, since the credential is all this
            // worker takes from the service.
            mContext.unbindService(serviceConnection);
        }
    };

    /**
     * The state starts at in progress so doInBackground waits for the callback; the query URL
     * defaults to the test address until a live credential replaces it.
     */
    protected HttpWorker(Context context, String fileName, String fingerPrint) {
        mContext = context;
        mFileName = fileName;
        mFingerPrint = fingerPrint;
        mCredentialState = CM_STATUS_INPROCESS;
        mQueryUrl = "http://test.musicinfo.example/trackid3/musicinfo/2.1/trackinfo?fingerprint=";
    }

    /**
     * Initializes the credentials retrieval
     *
     * @return false on error status immediately. A return value of true indicates that calls subsequent to this call
     *         will provide the correct status.
     */
    protected boolean init(String callingClass) {
        // When bindService returns false, no connection callback will come, so the state is set to
        // failure here. When it returns true, the caller may execute, and doInBackground waits for
        // the callback.
        boolean bindSuccessful = true;

        // The intent action is the service interface's class name; the calling class and package
        // travel to the service as extras.
        Intent intent = new Intent(ICredentialManagerIpcService.class.getName());
        intent.putExtra("callingClass", callingClass);
        intent.putExtra("callingPackage", mContext.getPackageName());

        // This call is successful if the service is existing.
        if (!mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(MetaDataCleanup.TAG, "Error in connecting to Credential Manager Service.");
            mCredentialState = CM_STATUS_FAILURE;
            bindSuccessful = false;
        }

        return bindSuccessful;
    }

    protected Object doInBackground(Object... objects) {
        HttpClient httpClient = null;
        // Checking and waiting under the same lock that updateCredentialState takes means a
        // callback that finished earlier is seen, not missed. The wait ends on notifyAll or after
        // 20 s; an interrupt is ignored and falls through to the check below.
        synchronized (this) {
            if (mCredentialState != CM_STATUS_SUCCESS) {
                try {
                    wait(BIND_SERVICE_WAIT_TIME);
                } catch (InterruptedException e) {
                }
            }
        }
        // A state still at in progress after the timeout is treated the same as failure.
        if (mCredentialState != CM_STATUS_SUCCESS) {
            MetaDataCleanup.getInstance().sendResult(mFileName, MetaDataPublicIdListener.RESULT_STRING_CONNECTION_FAILED, null, null, null);
        } else {
            try {
                // URLEncoder writes a space as '+', which is then changed to %20; a literal '+'
                // was already encoded as %2B, so it is left alone. For example "a b+c" becomes
                // "a+b%2Bc" and then "a%20b%2Bc".
                mFingerPrint = URLEncoder.encode(mFingerPrint, UTF_8).replaceAll("\\+", "%20");
                String modifiedQueryUrl =
                        mQueryUrl + mFingerPrint
                                + "&applicationversion=2.2&applicationname=musiclike&type=like";
                Log.d(MetaDataCleanup.TAG, "Query URL : " + modifiedQueryUrl);
                HttpParams params = new BasicHttpParams();
                // Both the socket read timeout and the connect timeout are 15 s.
                HttpConnectionParams.setSoTimeout(params, TIME_OUT);
                HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);

                httpClient = new DefaultHttpClient(params);

                HttpGet httpMethod = new HttpGet(modifiedQueryUrl);

                // Each call builds a fresh timestamp and nonce.
                httpMethod.addHeader(createAuthHeader());
                httpMethod.addHeader("User-agent", Build.MANUFACTURER + Build.MODEL + "/" + Build.DISPLAY);

                HttpResponse httpResp = httpClient.execute(httpMethod);

                StatusLine statusLine = httpResp.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                HttpEntity resEntity = httpResp.getEntity();

                if (statusCode != HttpStatus.SC_OK) {
                    Log.d(MetaDataCleanup.TAG, "Error in fetching metadata. " + statusLine.getReasonPhrase()
                            + "  Status Code : " + statusCode);

                    // A non-200 body is read only to log it line by line; the lookup is then
                    // reported as a connection failure.
                    BufferedReader br = new BufferedReader(new InputStreamReader(resEntity.getContent(), UTF_8));
                    String temp = null;
                    while ((temp = br.readLine()) != null) {
                        Log.d(MetaDataCleanup.TAG, temp);
                    }
                    br.close();

                    MetaDataCleanup.getInstance().sendResult(mFileName, MetaDataPublicIdListener.RESULT_STRING_CONNECTION_FAILED, null, null, null);
                } else {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();

                    XMLReader xr = sp.getXMLReader();
                    // Because every entity reference resolves to an empty reader, parsing never
                    // opens another connection or file for it.
                    xr.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // External entities are never loaded
                            return new InputSource(new StringReader(""));
                        }
                    });
                    // The parser gets this worker so it can read mFileName and sign its cover art
                    // request. Its endDocument sends the result, so a reply that parses fully is
                    // not reported from this method.
                    MetaDataParser parser = new MetaDataParser(this);
                    xr.setContentHandler(parser);
                    // The parse runs on this background thread. The cover art download in
                    // endDocument happens inside this call, before the finally block below shuts
                    // the connection manager down.
                    xr.parse(new InputSource(resEntity.getContent()));
                }
            } catch (ParserConfigurationException pce) {
                Log.e(MetaDataCleanup.TAG, "Parser Configuration Exception " + pce.getMessage());
                MetaDataCleanup.getInstance().sendResult(mFileName, MetaDataPublicIdListener.RESULT_STRING_CONNECTION_FAILED, null, null, null);
            } catch (SAXException se) {
                Log.e(MetaDataCleanup.TAG, "Parser Exception " + se.getMessage());
                MetaDataCleanup.getInstance().sendResult(mFileName, MetaDataPublicIdListener.RESULT_STRING_CONNECTION_FAILED, null, null, null);
            } catch (IOException ioe) {
                Log.e(MetaDataCleanup.TAG, "IO Exception " + ioe.getMessage());
                MetaDataCleanup.getInstance().sendResult(mFileName, MetaDataPublicIdListener.RESULT_STRING_CONNECTION_FAILED, null, null, null);
            } finally {
                // The client is null here only if an exception came before it was created, for
                // example from the URL encoding.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }
        // Results go out through sendResult, not onPostExecute, so the task returns nothing.
        return null;
    }

    /**
     * Creates the SEMC authorization header.
     *
     * @return The created authorization header.
     */
    Header createAuthHeader() {
        // One timestamp feeds the nonce, the signature and the timestamp field, so all three
        // agree.
        String timestamp = MetaDataUtility.createTimeStamp();
        String nonce = null;
        String signature = null;
        String realm = "http://test.musicinfo.example/trackid3";
        String profile = "zero";

        // If making the nonce or signature throws, the error is logged and the header is still
        // built from whatever values were set.
        try {
            nonce = createNonce(timestamp);
            signature =
                    MetaDataUtility.createSignature(mSharedSecret, mClientId, timestamp, nonce);
        } catch (Exception e) {
            Log.e(MetaDataCleanup.TAG, "create authorization header failed", e);
        }
        // Each field is written as name="value", with "," and a newline between fields. The whole
        // string follows the scheme token in the Authorization value.
        StringBuffer buf = new StringBuffer();
        if (realm != null) {
            buf.append("\n realm=\"").append(realm).append('"').append(",\n");
        }
        buf.append(" ").append("profile").append("=\"").append(profile).append("\"").append(",\n");
        buf.append(" ").append("clientid").append("=\"").append(mClientId).append("\"").append(",\n");
        buf.append(" ").append("timestamp").append("=\"").append(timestamp).append("\"").append(",\n");
        buf.append(" ").append("nonce").append("=\"").append(nonce).append("\"").append(",\n");
        buf.append(" ").append("signature").append("=\"").append(signature).append("\"");

        return new BasicHeader("Authorization", "SEMC" + buf.toString());
    }

    /**
     * Hashes the device id, the timestamp and a random int with SHA-1, then Base64-encodes the
     * 20-byte digest. It returns null when the timestamp is null or a digest or encoding step
     * fails.
     */
    private String createNonce(String timestamp) {
        String nonceBufStr = null;
        if (timestamp != null) {
            TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // Created on first use and kept, so the query header and the cover art header draw
            // from one generator.
            if (mRandom == null) {
                mRandom = new Random();
            }
            int randomInt = mRandom.nextInt();
            byte[] randomByteArray = null;
            try {
                String nonceSource = imei + timestamp + randomInt;
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] messageDigest = digest.digest(nonceSource.getBytes(UTF_8));
                randomByteArray = Base64Encoder.encodeBase64(messageDigest);
            } catch (NoSuchAlgorithmException e) {
                Log.e(MetaDataCleanup.TAG, "nonce digest error");
            } catch (UnsupportedEncodingException e) {
                Log.e(MetaDataCleanup.TAG, "UnsupportedEncodingException", e);
            }
            if (randomByteArray != null) {
                try {
                    nonceBufStr = new String(randomByteArray,UTF_8);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return nonceBufStr;
    }

    /**
     * Synchronized on this worker, the same lock doInBackground waits on; notifyAll ends that wait
     * early.
     */
    private synchronized void updateCredentialState(int status) {
        mCredentialState = status;
        notifyAll();
    }
}
