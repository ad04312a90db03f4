/*
 * Sends a request with no parameters to device/nearby/close and ignores the reply, so only a
 * thrown exception signals failure.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;

public class CloseNearbyTask extends AuthBaseTask {

	@Override
	public String getAnalyticsCategory() {
		return "task_close_nearby";
	}

	public CloseNearbyTask(Context context) {
		super(context);
	}
	
	@Override
	public void performTask() throws IOException, JSONException {
		URL url = new URL(apiUrl, "device/nearby/close");
		session.request(url, null);
	}

}
