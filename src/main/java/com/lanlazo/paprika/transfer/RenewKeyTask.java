/*
 * Asks the server to renew the key named by keyId, optionally requesting an expiry. It stores the
 * renewed key, its update time, an expiry on the local clock and a storage flag for getValue to
 * return. A failed request that surfaces as an IOException is translated by HTTP status into a
 * TaskException code; for a 400 response, the body's "error" string decides the code. Other
 * IOExceptions are rethrown unchanged. A response that yields no key also fails as a missing key.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewKeyTask extends AuthBaseTask {
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_NO_EXIST_KEY = 522;
		public static final int ERROR_INVALID_PERMISSION = 523;
		public static final int ERROR_INVALID_TYPE = 524;
		public static final int ERROR_INVALID_KEYMODE = 525;
		public static final int ERROR_EXCESSIVE_EXP_TIME = 526;
		public static final int ERROR_OUT_OF_STORAGE = 527;
	}

	public static class Value extends AuthBaseTask.Value {
		public static final int RENEWED_KEYS = 256;
		public static final int RENEWED_TIMEOUT = 257;
		public static final int UPDATED_TIME = 258;
		public static final int USE_STORAGE = 259;
	}

	public String keyId;
	/**
	 * Zero means no expiry is requested, and the request is sent without a body.
	 */
	public long expTime = 0;

	public String key;
	public long expiresTime, updatedTime;
	public Boolean useStorage = false;

	public RenewKeyTask(Context context, String keyId, long expTime) {
		super(context);
		this.keyId = keyId;
		this.expTime = expTime;
		this.expiresTime = 0;
	}

	public RenewKeyTask(Context context, String keyId) {
		super(context);
		this.keyId = keyId;
		this.expiresTime = 0;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_renew_key";
	}

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		try {
			// URLEncoder does form encoding, where a space becomes "+", which is wrong in a URL
			// path. Rewriting it gives, for example, id "a b" → "key/renew/a%20b".
			URL requestUrl = new URL(apiUrl, "key/renew/" + URLEncoder.encode(keyId, "UTF-8").replace("+", "%20"));
			JSONObject send = null;
			if (expTime != 0) {
				send = new JSONObject();
				send.put("exp_time", expTime);
			}

			JSONObject recv = session.request(requestUrl, send);
			String renewedKey = recv.optString("key", null);
			if (renewedKey != null) {
				key = renewedKey;
				// The expiry below is shifted by the server-to-local offset. With expires_time
				// 1000, updated_time 400 and a local time of 5000: 1000 - 400 + 5000 = 5600.
				updatedTime = recv.optLong("updated_time");
				// Server expiry converted to the local clock, in seconds
				expiresTime = recv.optLong("expires_time") - updatedTime + (System.currentTimeMillis() / 1000);
				// Any nonzero use_storage counts as true. A missing field yields 0 and so false.
				useStorage = recv.optInt("use_storage") != 0;
			}
		}
		catch (IOException e) {
			// Reads the status code that the session kept from the failed request.
			switch (session.responseCode) {
				case HttpURLConnection.HTTP_BAD_REQUEST:
					String error = session.responseBody.optString("error");
					switch (error) {
						case "invalid_key_mode":
							throw new TaskException(DetailedState.ERROR_INVALID_KEYMODE, e.getMessage());
						case "excessive_exp_time":
							throw new TaskException(DetailedState.ERROR_EXCESSIVE_EXP_TIME, e.getMessage());
						default:
							// Any other 400 error string is reported as an invalid type. This
							// includes a missing one, since optString without a fallback returns
							// "".
							throw new TaskException(DetailedState.ERROR_INVALID_TYPE, e.getMessage());
					}
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new TaskException(DetailedState.ERROR_INVALID_PERMISSION, e.getMessage());
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
				default:
					// Rethrown unchanged, so callers still see plain network failures.
					throw e;
			}
		}

		// Reached when no key was stored, i.e. the response had no "key" field. This is reported
		// the same way as a 404.
		if (key == null) {
			throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
		}
	}

	@Override
	public Object getValue(int state) {
		switch (state) {
			case Value.RENEWED_KEYS: return key;
			case Value.RENEWED_TIMEOUT: return expiresTime;
			case Value.UPDATED_TIME: return updatedTime;
			case Value.USE_STORAGE: return useStorage;
		}

		return super.getValue(state);
	}

	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.ERROR_NO_EXIST_KEY: return "ERROR_NO_EXIST_KEY";
			case DetailedState.ERROR_INVALID_PERMISSION: return "ERROR_INVALID_PERMISSION";
			case DetailedState.ERROR_INVALID_TYPE: return "ERROR_INVALID_TYPE";
			case DetailedState.ERROR_INVALID_KEYMODE: return "ERROR_INVALID_KEYMODE";
			case DetailedState.ERROR_EXCESSIVE_EXP_TIME: return "ERROR_EXCESSIVE_EXP_TIME";
		}

		return super.stateToString(state);
	}
}
