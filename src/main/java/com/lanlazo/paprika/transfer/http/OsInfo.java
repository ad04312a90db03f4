/*
 * Base device record: toJSON writes os_type, which is "android" unless osType is changed, and both
 * subclasses call it before adding their own keys.
 */
package com.lanlazo.paprika.transfer.http;

import org.json.JSONException;
import org.json.JSONObject;

public class OsInfo {
	public static final String OS_ANDROID = "android";
	
	public String osType = OS_ANDROID;
	
	public void toJSON(JSONObject result) throws JSONException {
		result.put("os_type", this.osType);
	}
}
