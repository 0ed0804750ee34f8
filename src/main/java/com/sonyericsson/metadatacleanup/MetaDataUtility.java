/*
 * Static helpers that convert strings to hex text, turn hex text back into bytes, build a Base64
 * SHA-1 signature from four strings, and format the current time in UTC. The three string-taking
 * helpers log through MetaDataCleanup.TAG instead of throwing, and the two conversions return null
 * on rejected input.
 */
package com.sonyericsson.metadatacleanup;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * A utility class for any desired calculation purposes.
 */
/*    package    */class MetaDataUtility {
     
    public static String encodeToHex(String beforeEncode) {
    	
    	String afterEncode = null;
    	String duringEncode = null;
    	if (beforeEncode != null && !beforeEncode.equals("")) {
    	    // Each char becomes the hex of its code point, padded to at least two digits; wider
    	    // chars keep all three or four digits, so "A\n" gives "410a" but 'é' gives "e9".
    	    afterEncode = Integer.toHexString(beforeEncode.charAt(0));
    	    if (afterEncode.length() < 2) {
    	         afterEncode = "0" + afterEncode;
    	    }
    		// The loop reads charAt(i+1) because the first char was already handled above.
    		for (int i = 0; i < beforeEncode.length()-1; i++) {
    	    	duringEncode = Integer.toHexString(beforeEncode.charAt(i+1));
    	    	if (duringEncode.length() < 2) {
    	            duringEncode = "0" + duringEncode;
    	        }
    	        afterEncode = afterEncode.concat(duringEncode);
    	    }
    	} else {
    	    Log.e(MetaDataCleanup.TAG, "parameter error!");
    	}
		return afterEncode;
    }
    
    public static byte[] convertToByteArray(String hexString) {
    	
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        byte[] byteContent = null;
        
        // Odd lengths are rejected because each byte needs exactly two digits; "0aff" yields
        // {0x0a, 0xff}.
        if (hexString != null && !hexString.equals("") 
        		&& hexString.length() % 2 == 0) {
        	try {
        		for (int i = 0; i < hexString.length(); i = i + 2) {
        			int currentByteValue = 
        			    Integer.parseInt(hexString.substring(i, i + 2), 16);
                    byteOutputStream.write(currentByteValue);
                }
	        } catch (NumberFormatException e) {
        	    Log.e(MetaDataCleanup.TAG, 
        	            "NumberFormatException occurred, return null");
        	    // A bad pair such as "zz" discards any bytes already written.
        	    return null;
            }
        	byteContent = byteOutputStream.toByteArray();
        } else {
            Log.e(MetaDataCleanup.TAG, "parameter error!");
        }
        
        return byteContent;
    }
    
    /**
     * Base64 encoded SHA-1 digest of the concatenated parameters,
     * or null if any parameter is missing.
     */
    public static  String createSignature (String sharedSecret, 
    		String clientId, String timeStamp, String nonce) {
    	 
        StringBuffer result = null;
        if (sharedSecret != null && clientId != null && 
        		timeStamp != null && nonce != null) {
	    	MessageDigest sha1 = null;
	
	    	result = new StringBuffer();
	    	
	        try {
	            sha1 = MessageDigest.getInstance("SHA-1");
	            // The four values are joined without separators before hashing, so their order
	            // matters; the 20-byte digest encodes to 28 Base64 chars.
	            byte[] shaDigest = sha1
                    .digest((sharedSecret + clientId + timeStamp + nonce)
                            .getBytes("UTF-8"));
	        
		        result.append(new String(
		        		Base64Encoder.encodeBase64(shaDigest), "UTF-8"));
	        
	        } catch (NoSuchAlgorithmException e) {
	            Log.e(MetaDataCleanup.TAG, "nonce digest error");
	        } catch (UnsupportedEncodingException e) {
	            Log.e(MetaDataCleanup.TAG, "UnsupportedEncodingException", e);
	        }
        }
        // When hashing or encoding fails, result is still the empty buffer, so callers get ""
        // rather than null.
        return result == null ? null : result.toString();
    }
    
    /**
     * Current time as a UTC timestamp in the form yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    public static  String createTimeStamp() {
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        // A fixed English locale keeps the formatted output independent of the device locale.
        Locale locale = new Locale("en");
        SimpleDateFormat sf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", locale);

        // A zero-offset zone makes the literal 'Z' suffix correct.
        sf.setTimeZone(new SimpleTimeZone(0, "GMT"));

        return sf.format(date);
    }
     
}
