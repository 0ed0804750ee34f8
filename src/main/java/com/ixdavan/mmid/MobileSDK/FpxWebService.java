/*
 * Sends a query as an HTTP PUT to a configured web service and passes the response text, status
 * code and error message to a GNPostHandler. webservicesBlockingPost makes the request on the
 * caller's thread. The class is also a TimerTask: setTimerAndWebservicesBlockingPost schedules
 * run, which reports a 408 timeout to the same handler unless cancelTimer is called first. Debug
 * output goes to the optional FPXCallback, with the client and user values masked when
 * debugEnabled is set.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class FpxWebService extends TimerTask {


	String postData;
	boolean verifyXML;
	GNConfig config;
	GNPostHandler postHandler;
	Timer timer;
	FPXCallback fpxCallback;

	FpxWebService(String postData, boolean verifyXML, GNConfig config,
			GNPostHandler postHandler, FPXCallback fpxCallback) {
		this.postData = postData;
		this.verifyXML = verifyXML;
		this.config = config;
		this.postHandler = postHandler;
		this.fpxCallback = fpxCallback;

		// Each instance owns its own Timer, and a TimerTask can be scheduled only once.
		timer = new Timer();
	}

	/**
	 * Masks the text from the first dash after <CLIENT> up to </CLIENT>, and likewise for <USER>,
	 * replacing it with a dash and a run of X characters. Example: <CLIENT>12-abc</CLIENT> keeps
	 * "12" and loses "abc". Null input gives an empty string.
	 */
	String getClassifiedPostData(String data) {

		if (data == null) {
			return "";
		}

		int clientstart = data.indexOf("<CLIENT>");
		if (clientstart > -1) {
			int clientDash = data.indexOf("-", clientstart);
			int clientend = -1;
			if (clientDash > -1)
				clientend = data.indexOf("</CLIENT>", clientDash);
			if (clientend > -1) {
				String str = data.substring(clientDash, clientend);
				// replaceAll replaces every occurrence of the matched text in the document, not
				// only the one inside the tag.
				data = data.replaceAll(str,
						"-XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			}
		}

		int userstart = data.indexOf("<USER>");
		if (userstart > -1) {
			int userDash = data.indexOf("-", userstart);
			int userend = -1;
			if (userDash > -1)
				userend = data.indexOf("</USER>", userDash);
			if (userend > -1) {
				String str = data.substring(userDash, userend);
				data = data.replaceAll(str,
						"-XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			}
		}
		return data;
	}

	void webservicesBlockingPost() {
		String errorMessage = "";
		// The status stays 500 unless a response arrives, so a request that fails before any reply
		// reports 500 together with the error message.
		int httpStatusCode = 500;
		String responseText = null;
		String privatePostData = null;
		HttpClient httpClient = null;


		// The mask is applied to the logged text only when debugEnabled is set; otherwise the raw
		// post data is logged.
		if (fpxCallback != null) {
			if (config.getBooleanProperty("debugEnabled"))
				privatePostData = getClassifiedPostData(postData);
			else
				privatePostData = postData;

			fpxCallback.fpxDebugMsg("\n<<<<<query webservices>>>>>"
					+ privatePostData);
		}
		try {
			String protocol = "http";
			if (config.getBooleanProperty("webservices.httpsEnabled"))
				protocol = "https";

			String host = config.getProtectedProperty("webservices.hostname");
			String path = config.getProtectedProperty("webservices.path");
			
			// Hostname and path are joined with nothing between them, so the configured path needs
			// its own leading slash.
			String webservicesUrl = String.format("%s://%s%s", protocol, host, path);
			if (fpxCallback != null){
				fpxCallback.fpxDebugMsg("\nwebservices url: "+webservicesUrl);
			}



			HttpPut httpPut = new HttpPut(webservicesUrl);

			httpPut.addHeader("Content-Type", "text/xml");
			// The unmasked post data is what is sent.
			httpPut.setEntity(new StringEntity(postData,"UTF-8"));
			
			httpPut.addHeader("Accept-Encoding", "gzip");
			
		    BasicHttpParams localHttpParams = new BasicHttpParams();
		    // Sets a 40 second connect timeout and a 60 second read timeout, separate from the
		    // timer-based timeout.
		    HttpConnectionParams.setConnectionTimeout(localHttpParams, 40000);
		    HttpConnectionParams.setSoTimeout(localHttpParams, 60000);
		    httpClient = new DefaultHttpClient(localHttpParams);
		    
		    HttpResponse response = httpClient.execute(httpPut);
			
			// get the status code from the server
		    httpStatusCode = response.getStatusLine().getStatusCode();
		    
		    // get the result
		    HttpEntity httpEntity = response.getEntity();
		    
			// check if result is zipped
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// A gzip body is unpacked by hand into a byte buffer, and any other body is read by
			// EntityUtils; both are decoded as UTF-8.
			if(contentEncoding != null && (contentEncoding.getValue().equalsIgnoreCase("gzip"))) {
				InputStream instream = httpEntity.getContent();
				GZIPInputStream inGZStream = new GZIPInputStream(instream);
				
				int readCount = 4096;
				int i = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				byte[] buffer = new byte[4096];
				while ((i = inGZStream.read(buffer, 0, readCount)) != -1) {
					baos.write(buffer, 0, i);
				}
				inGZStream.close();
				baos.close();
				buffer = baos.toByteArray();
				responseText = new String(buffer, "UTF8");
			} else {
				responseText = EntityUtils.toString(httpEntity, "UTF8");
			}
		} 
		catch (SocketTimeoutException e) {
			errorMessage = "Socket timeout error while connecting to webservices";
			if (fpxCallback != null)
				fpxCallback.fpxDebugMsg(errorMessage+ GNOperations.stackTraceToString(e));
		}
		catch (IOException e) {
			errorMessage = "IO exception while connecting to webservices";
			if (fpxCallback != null)
				fpxCallback.fpxDebugMsg(errorMessage+GNOperations.stackTraceToString(e));
		} 
		catch(Exception e){
			errorMessage = "Unexpected network error while connecting to webservices";
			if (fpxCallback != null)
				fpxCallback.fpxDebugMsg(errorMessage+ GNOperations.stackTraceToString(e));			
		}
		finally {
			// Also closes the connection and its stream when reading the reply failed.
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}

		if (fpxCallback != null) {
			if (config.getBooleanProperty("debugEnabled"))
				privatePostData = getClassifiedPostData(responseText);
			else
				privatePostData = responseText;
			fpxCallback.fpxDebugMsg("\n<<<<<webservices result>>>>>\nHTTP STATUS: "
					+ httpStatusCode + privatePostData);
		}

		// This runs on every path, with a null responseText and a non-empty errorMessage after an
		// exception.
		postHandler.postResult(responseText, httpStatusCode, errorMessage);
	}

	void setTimerAndWebservicesBlockingPost(int timeout) {
		try {
			// The delay is given in seconds and converted to milliseconds. Scheduling on a
			// cancelled timer, or scheduling a task twice, throws IllegalStateException; it is
			// swallowed, so no timeout is armed.
			timer.schedule(this, timeout * 1000);
		} catch (IllegalStateException e) {

		}
	}

	void cancelTimer() {
		timer.cancel();
	}

	@Override
	public void run() {
		// Reports a timeout with status 408 and a null body, then cancels the timer so its thread
		// ends.
		postHandler.postResult(null, 408, "Network timed out.");
		timer.cancel();
	}

}
