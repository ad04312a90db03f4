/*
 * Sends a key to one target device through the API server, with an optional comment and thumbnail
 * in the request body. The constructor turns the thumbnail bytes into single-line Base64, and
 * performTask posts to a path built from the escaped key and the device id. An answer without
 * received_device_id, or a 404 on the session, ends in ERROR_SEND_KEY_FAILED; other I/O failures
 * are rethrown unchanged.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushKeyTask extends AuthBaseTask {
	public class Value extends AuthBaseTask.Value {
		public static final int IS_ACCEPT = 0x100;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_SEND_KEY_FAILED = 0x20A;
	}

	public enum KeyResponse {
		ACCEPT, REJECT, NO_RESPONSE
	}

	public String key;
	public String deviceId;
	public String comment;
	public String thumbnail;

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		try {
			JSONObject param = new JSONObject();
			param.put("comment", comment);
			param.put("thumbnail", thumbnail);

			// URLEncoder writes a space as '+', which a path keeps literally, so it is swapped for
			// %20: key 'a b' gives key/push/a%20b/ followed by the device id.
			URL url = new URL(apiUrl, "key/push/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + "/" + deviceId);

			JSONObject response = session.request(url, param);
			String receivedDeviceId = response.optString("received_device_id", null);

			if (receivedDeviceId == null) {
				throw new TaskException(DetailedState.ERROR_SEND_KEY_FAILED);
			}
		}
		catch (IOException e) {
			if (session.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new TaskException(DetailedState.ERROR_SEND_KEY_FAILED);
			}

			throw e;
		}
	}

	public PushKeyTask(Context context, String key, String deviceId, String comment, byte[] thumbnail) {
		super(context);

		this.key = key;
		this.deviceId = deviceId;
		this.comment = comment;
		if (thumbnail != null) {
			this.thumbnail = Base64.encodeToString(thumbnail, Base64.NO_WRAP);
		}
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_push_key";
	}

	@Override
	public Object getValue(int code) {
		switch (code) {
		case Value.IS_ACCEPT:
			// Returns NO_RESPONSE on every call, since performTask stores nothing from the reply
			// beyond checking it.
			return KeyResponse.NO_RESPONSE;

		default:
			return super.getValue(code);
		}
	}

	@Override
	public String stateToString(int state) {
		switch(state) {
		case DetailedState.ERROR_SEND_KEY_FAILED:
			return "ERROR_SEND_KEY_FAILED";
		}
		return super.stateToString(state);
	}

}
