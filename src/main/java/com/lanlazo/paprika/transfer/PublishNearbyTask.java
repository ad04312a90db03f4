/*
 * Announces this device as nearby to the API server by sending device info built from the context.
 * It then keeps the timeout the server returns, which callers read through getValue with
 * Value.TIMEOUT.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.http.NetworkDeviceInfo;

public class PublishNearbyTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int TIMEOUT = 0x102;
	}

	public long timeout = 600;

	@Override
	public void performTask() throws IOException, JSONException {
		NetworkDeviceInfo deviceInfo = NetworkDeviceInfo.fromContext(context);
		JSONObject response = session.request(new URL(apiUrl, "device/nearby/publish"), null, null, deviceInfo);

		if (response != null) {
			// A null response or a missing field keeps the default of 600.
			timeout = response.optInt("timeout", 600);
		}
	}

	public PublishNearbyTask(Context context) {
		super(context);
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_publish_nearby";
	}

	@Override
	public Object getValue(int code) {
		switch (code) {
		case Value.TIMEOUT:
			return timeout;
		default:
			return super.getValue(code);
		}
	}
}
