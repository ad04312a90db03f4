/*
 * Describes this device for the service. The first getInstance call creates the single shared
 * instance and fills the static fields deviceUid (an MD5 hex of the Android ID) and version (the
 * app's version name). The static fields are read only after getInstance has run. toJSON writes
 * os_type through OsInfo, then these fields and the model.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device as the service knows it: its hashed id, model and app version.
 */
public class Md5DeviceInfo extends OsInfo {
    public static Md5DeviceInfo instance;
    public static String deviceUid;
    public static String version;

    // Made once; it also fills deviceUid and version.
    public static synchronized Md5DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // String.valueOf turns a missing ID into the text "null", which is then hashed like
            // any other ID.
            deviceUid = md5(String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                version = null;
            }
            instance = new Md5DeviceInfo();
        }
        return instance;
    }

    @Override
    public void toJSON(JSONObject result) throws JSONException {
        super.toJSON(result);
        result.put("device_uid", deviceUid);
        result.put("device_name", Build.MODEL);
        result.put("app_version", version);
    }

	static public String md5(String data) {
    	String result = null;
        try { 
            byte[] bytes = data.getBytes();
        	MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        	
        	messageDigest.update(bytes, 0, bytes.length);         
        	// BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads it
        	// to 32 hex digits so leading zero bytes are kept.
        	result = String.format("%032x", new BigInteger(1, messageDigest.digest()));  
        } catch (NoSuchAlgorithmException e) { 
            e.printStackTrace(); 
        }
        // Null when the MD5 algorithm is unavailable.
        return result;
    }
}
