/*
 * Looks up a relay key on the API server and, unless localOnly is set, asks the relay server named
 * in the reply for the key's files. performTask stores the combined result in keyInfo for getValue
 * with Value.KEY_INFO. A reply without a key, a 404, a missing server name or a relay with no
 * files all end in ERROR_NO_EXIST_KEY.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.api.KeyQueryRequest;

public class QueryKeyInfoTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int KEY_INFO = 0x100;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_NO_EXIST_KEY = 0x20A;
	}

	/**
	 * The key's fields from the API server, with its files on the relay (null when not asked).
	 */
	public static class KeyInfo {
		public static class RelayFile {
			public String name;
			public long size;
			public long time;

			public RelayFile(String name, long size, long time) {
				this.name = name;
				this.size = size;
				this.time = time;
			}
		}

		public String key;
		public String server;
		public String deviceId;
		public long expiresTime;
		public RelayFile[] files;

		public KeyInfo(JSONObject response, RelayFile[] files) {
			this.key = response.optString("key", null);
			this.server = response.optString("server", null);
			this.deviceId = response.optString("device_id", null);
			this.expiresTime = response.optLong("expires_time", 0);
			this.files = files;
		}
	}

	public String key;
	public boolean localOnly;
	public KeyInfo keyInfo;

	/**
	 * localOnly stays false, so the relay is queried as well.
	 */
	public QueryKeyInfoTask(Context context, String key) {
		super(context);

		this.key = key;
	}

	public QueryKeyInfoTask(Context context, String key, boolean localOnly) {
		super(context);

		this.key = key;
		this.localOnly = localOnly;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_query_keyinfo";
	}

	@Override
	public Object getValue(int code) {
		switch (code) {
		case Value.KEY_INFO:
			return keyInfo;

		default:
			return super.getValue(code);
		}
	}

	/**
	 * Queries the relay with a KeyQueryRequest that carries this task's start time and a new token
	 * built from the same device id and password, then copies each file's name, size and time into
	 * a RelayFile array.
	 */
	public final KeyInfo.RelayFile[] queryRelayKeys(String server) throws TaskException, IOException, JSONException {
		if (server == null) {
			throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
		}

		server = resolveUrl(server);

        KeyQueryRequest request = new KeyQueryRequest(context, key, true);
        request.startTime = startTime;
        request.authToken = new AuthTokenValue(authTokenValue.getDeviceId(), authTokenValue.getDevicePassword());

        request.setSessionToken(server);
        request.query("query", null, null);
        int len = request.getFileCount();
        // A key the relay knows but that has no files is treated like a missing key.
        if (len == 0) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }

        KeyInfo.RelayFile[] result = new KeyInfo.RelayFile[len];

        for(int i = 0 ; i < result.length; i++) {
            KeyQueryRequest.FileInfo fileInfo = request.getFile(i);
            result[i] = new KeyInfo.RelayFile(fileInfo.name, fileInfo.size, fileInfo.time);
        }

        return result;
	}

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		try {
			// The '+' that URLEncoder uses for a space is swapped for %20 so the path keeps the
			// space: 'a b' becomes key/relay/query/a%20b.
			URL url = new URL(apiUrl, "key/relay/query/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
			JSONObject response = session.request(url, null);
			String value = response.optString("key", null);

			if (value == null) {
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
			}

			KeyInfo.RelayFile[] relayFiles = null;
			// In local mode no relay request is made and KeyInfo gets null files.
			if (!localOnly) {
				relayFiles = queryRelayKeys(response.optString("server", null));
			}

			keyInfo = new KeyInfo(response, relayFiles);

		} catch (IOException e) {
			// A 404 recorded on session turns any I/O failure in this block into
			// ERROR_NO_EXIST_KEY; otherwise the exception propagates.
			if (session.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
			}

			throw e;
		}
	}

	@Override
	public String stateToString(int state) {
		switch(state) {
		case DetailedState.ERROR_NO_EXIST_KEY:
			return "ERROR_NO_EXIST_KEY";
		}
		return super.stateToString(state);
	}
}
