package com.ixdavan.mmid.MobileSDK;

/**
 * Contains result of fingerprint recording, fingerprinting, and web services.
 * This class should not be constructed by the client, but rather
 * be constructed and populated by the SDK.
 * 
 * Error codes are integers used to provide information about the return from a 
 * fingerprint operation; this includes success, and failure conditions. Two
 * parts of the system are involved during a fingerprint operation: the fingerprint
 * recording and fingerprinting steps in the device, and the web services lookups
 * on the Ixdavan web services backend servers. 
 * 
 * If there is a failure, the detailed error code is available through the property
 * {@link #errCode} and a brief description of the error through the {@link #errMessage}
 * property. If there is a failure, a check on the value of flag {@link #isFailure} should evaluate to true.
 * 
 * <p>The statuses of a no-match situation encountered during text, fingerprint, lyric 
 * fragment search and getAlbumImage are stored in the {@link #statusCode} property. 
 * Not all categories of status code are returned for each of these paths. In the cases
 * of no-match status codes, no error is returned.
 * 
 * <p>When the fingerprint recording and fingerprinting are successful, the flag
 * isFailure will be false, the errCode will be zero, statusCode will be unset, 
 * errMessage unset, and a result of type {@link GNSearchResult} will be returned. 
 * 
 * <p>Treat the different web services response statuses as follows:
 * <ul>
 *  <li>1MATCH,	MULTI_MATCH: Success results.</li>
 *  <li>ERROR: Reported as a web services failure.</li>
 *  <li>NO_MATCH: These statuses represent the no-match conditions seen during text, fingerprint, lyric fragment search and getAlbumImage. 
 *      							Not all these statuses are returned for each of these paths.
 * 			 no SearchResults <br>
 *           errCode <br>
 *           statusCode 
 *           	<table border="1">
 *           		<tr><td>s9001</td><td>- fingerprint search no match</td></tr>
 *           		<tr><td>s9002</td><td>- album text search no match</td></tr>
 *      			<tr><td>s9003</td><td>- lyric fragment search no match</td></tr>
 *      			<tr><td>s9004</td><td>- album fetch no match (Returned by getAlbumImages).</td></tr>
 *           </table>
 *  </li>
 * </ul>
 * 
 *
 */
public class GNResult {
	// 1000-1999 SDK Errors
	private static final int ErrorStatusRange = 1000;
    
	/**
	 * Zero is the only value that isFailure treats as success.
	 */
	public static final int NoError = 0;
	
	/** <p>Unhandled error - should not occur
	 * 
	 */
	public static final int UnhandledError = ErrorStatusRange; 

    // 3000-3999, Fingerprinting Errors
	public static final int FPXFailure = ErrorStatusRange * 3;
	
	
	/**	<p> <b>3001</b> - Recording Failure.
	 * Fingerprint failed to record properly on the device
	 *
	 */
	public static final int FPXRecordingFailure = FPXFailure + 1;
	
	/**	<p> <b>3002</b> - Fingerprinting Failure.
	 * Fingerprinting failed, or returned invalid results
	 *  
	 */
	public static final int FPXFingerprintingFailure = FPXFailure + 2;
	
	/** <p> <b>3003</b> - Not Music.
	 * Signal cannot be fingerprinted, as no music can be identified on submit
	 * 
	 */
	public static final int FPXNotMusic = FPXFailure + 3;
	
	// 5000-5999, Ixdavan MusicID-Stream Web Services Errors
	public static final int WSFailure = ErrorStatusRange * 5;
	
	/** <p> <b>5001</b> - Network Failure.
	 * Unable to connect to web services, which could be result of loss of connectivity. Corresponds to a Java
	 * web services HttpURLConnection.HTTP_CLIENT_TIMEOUT status. 
	 * 
	 */
	public static final int WSNetworkFailure = WSFailure + 1;
	
	/**	<p><b>5002</b> - Invalid Data Format Failure.
	 * The web services response data cannot be parsed in the device.
	 * 
	 */
	public static final int WSInvalidDataFormatFailure = WSFailure + 2;
	
	/** <p><b>5003</b> - Invalid Client Id Failure.
	 * UserId registration invalid client id failure 
	 * 
	 */
	public static final int WSRegistrationInvalidClientIdFailure = WSFailure + 3;

    // 9000-9999, Search Statuses
	private static final int StatusBase = 9000;
    /**
     * This matches the statusCode set by the constructor, so "no status" is 0.
     */
    public static final int NoStatus = 0;

	/** 
     * <p><b>9001</b> - Fingerprint Search No Match.
     *
     * When fingerprinting successfully finds no match, the status will be set to this value
     * and errCode will not.
     * 
     */
	public static final int WSFingerprintSearchNoMatchStatus = StatusBase + 1;
	
	/** 
     * <p><b>9002</b> - Album Text Search No Match.
     * 
     * When text search successfully finds no match, the status will be set to this value
     * and errCode will not.
     */
	public static final int WSTextSearchNoMatchStatus = StatusBase + 2;	
	
	/**
	 * <p><b>9003</b> - Lyric Fragment Search No Match.
     * 
     * When lyric fragment search successfully finds no match, the status will be set to this value
     * and errCode will not.
	 */
	public static final int WSLyricFragmentSearchNoMatchStatus = StatusBase + 3;

	/**
	 * <p><b>9004</b> - Album Fetch No Match.
     * 
     * When album fetch failure is reported, the status will be set to this value
     * and errCode will not.
	 */
	public static final int WSAlbumFetchNoMatchStatus = StatusBase + 4;
		
	/**
	 * Detailed error message
	 */
	private String errMessage;
	
	/** 
     * Numeric error code, indicating the nature of a failure.
     * Search statuses, such as no match cases, are maintained in a separate field
	 * 
	 */
	private int errCode;
	
    /** Search status
     * 
     */
    private int statusCode;
    
	/** Save the config at the time this result was created */
	private GNConfig config;
	
	/**
	 * The message starts as an empty string, not null, so getErrMessage never returns null unless
	 * it is set to null.
	 */
	GNResult(GNConfig inConfig) {
		assert inConfig != null;
		this.errMessage = "";
		this.errCode = 0;
		this.statusCode = 0;
		this.config = inConfig;
	}
	
	/**
	 * Only the config, error code and message are copied; statusCode starts again at 0.
	 */
	GNResult(GNResult inResult) {
		this(inResult.config);
		setErrCode(inResult.getErrCode());
		setErrMessage(inResult.getErrMessage());
	}
	
	/** 
	 * Flag indicating whether or not the result has erred. If true, the {@link #errMessage}
	 * property will try to explain what happened.
	 * 
	 * @return	isFailure, false to indicate no error occured, true for a failure.
	 */
	public boolean isFailure() {
		// Any nonzero code is a failure, including the bare range bases such as 1000 or 5000.
		// Status codes never affect this.
		return (errCode != 0); 
	}
	
	/**
	 * The error message. An explanation about why a failure occurred, if
	 * isFailure is true.
	 * @return	Error message if any
	 */
	public String getErrMessage() {
		return errMessage;
	}
	
	/**
	 * Set the error message property with the 
	 * passed value
	 * 
	 * @param inValue error message
	 */
	void setErrMessage(String inValue) {
		errMessage = inValue;
	}
	
	/**
	 * Get the error code value 
	 * 
	 * @return	errCode the error code value 
	 */
	public int getErrCode() {
		return errCode;
	}
	
	/**
	 * Set the error code property with the 
	 * passed value
	 * 
	 * @param inValue error code
	 */
	void setErrCode(int inValue) {
		errCode = inValue;
	}

    /**
     * Get the status code value 
     * 
     * @return	statusCode the status code 
     */
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Set the status property with the 
     * passed value
     * 
     * @param inValue search status
     */
    void setStatusCode(int inValue) {
    	statusCode = inValue;
    }

	/**
	 * Returns the {@link #config} object that was used to produce this result
	 * 
	 * @return  GNConfig object used to produce this result.
	 */
	public GNConfig getConfig() {
		return config;
	}

	/**
	 * Sets this GNResult's config object with the passed value.
	 * 
	 * @param inValue the GNConfig object used to produce this result.
	 */
	void setConfig(GNConfig inValue) {
		config = inValue;
	}

	/**
	 * Return true if any of the results are from one of the recording and fingerprinting failure reasons, ie a 3xxx error
	 */
	public boolean isAnyFingerprintFailure()
	{
		// The range is 3000 through 3999 inclusive, so the plain FPXFailure base counts.
		return errCode >= FPXFailure && errCode < FPXFailure + ErrorStatusRange;
	}

	/**	Return true if recording of a fingerprint failed
     * 
     * @return true if recording of a fingerprint failed, false otherwise
     */
    public boolean isRecordingFailure() {
        return (errCode == GNResult.FPXRecordingFailure);
    }

    /** Return true if fingerprinting of the recorded input stream failed
     * 
     * @return true if fingerprinting failed, false otherwise
     */
    public boolean isFingerprintingFailure() {
        return (errCode == GNResult.FPXFingerprintingFailure);
    }

	/**	Return true if any of the results are from a webservices failure reason, i.e. a 5xxx error
     * 
     * @return true if any of the web services failure reasons are encountered, false otherwise
     */
    public boolean isAnyWebservicesFailure() {
        // The range is 5000 through 5999, so a plain WSFailure (5000) and a network failure (5001)
        // both count.
        return errCode >= WSFailure && errCode < WSFailure + ErrorStatusRange;
    }
    
	/** 
	 * Return true if a web service request times out.  
     * 
     * @return true if a network failure is encountered during a web services request, false otherwise
     */
    public boolean isNetworkFailure() {
        return (errCode == GNResult.WSNetworkFailure);
    }
    
    /** 
     * Return true if the web services response could not be parsed
     *
     * @return true if the web services response data could not be parsed, false otherwise
     */
    public boolean isInvalidDataFormatFailure() {
        return (errCode == GNResult.WSInvalidDataFormatFailure);
    }
    
    
    /**
     * Return true if any web services no match statuses encountered
     * 
     * @return true if any web services no match statuses encountered, false otherwise
     */
    public boolean isAnySearchNoMatchStatus() {
        // The range is 9001 through 9003 inclusive: fingerprint, text and lyric fragment no-match.
        return statusCode >= WSFingerprintSearchNoMatchStatus && statusCode <= WSLyricFragmentSearchNoMatchStatus;
    }
    
    /**
     * Return true if a fingerprint search found no match.
     * 
     * @return true if the fingerprint search no match status is set, false otherwise
     */
    public boolean isFingerprintSearchNoMatchStatus() {
        return statusCode == WSFingerprintSearchNoMatchStatus;
    }

    /**
     * Return true if a text search found no match.
     * 
     * @return true if the text search no match status is set, false otherwise
     */
    public boolean isTextSearchNoMatchStatus() {
        return statusCode == WSTextSearchNoMatchStatus;
    }
	
    /**
     * Return true if the album title match for the id in an image search is unknown
     *
     * @return true if an album fetch error status occurs. 
     */
    public boolean isAlbumFetchNoMatchStatus() {
        return statusCode == WSAlbumFetchNoMatchStatus;
    }
    
    /**
     * Return true if a lyric fragment search found no match.
     * 
     * @return true if the lyric fragment search no match status is set, false otherwise
     */
    public boolean isLyricFragmentSearchNoMatchStatus() {
        return statusCode == WSLyricFragmentSearchNoMatchStatus;
    }

}
