package com.lanlazo.paprika.transfer.http;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5DeviceInfo extends OsInfo {
    
	/**
	 * Returns the digest as lowercase hex, or null when the MD5 algorithm is not available.
	 */
	static public String md5(String data) {
    	String result = null;
        try { 
            // Uses the platform default charset, so the same text can hash differently on other
            // charsets.
            byte[] bytes = data.getBytes();
        	MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        	
        	messageDigest.update(bytes, 0, bytes.length);         
        	result = new BigInteger(1, messageDigest.digest()).toString(16);  
        } catch (NoSuchAlgorithmException e) { 
            e.printStackTrace(); 
        }
        return result;
    }
}
