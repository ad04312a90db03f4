/*
 * Fetches the details of a pushed key from the API server, including the sender's device and
 * profile, the file count and size, and a thumbnail. performTask maps a 404 to ERROR_NO_EXIST_KEY
 * and builds a KeyInfo from the reply when it has a key. It fails with the same state when no
 * KeyInfo results. The thumbnail comes either inline as Base64 or from a separate URL, and callers
 * read the result through getValue with Value.KEY_INFO.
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

import com.lanlazo.paprika.transfer.util.ImageDownloader;

public class QueryPushKeyTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int KEY_INFO = 0x100;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_NO_EXIST_KEY = 0x20A;
	}

	/**
	 * An inner, non-static class, so each instance belongs to a QueryPushKeyTask; times and counts
	 * are ints read with optInt, while file size is a long.
	 */
	public class KeyInfo {
		public String key;
		public int expiresTime;
		public int fileNumber;
		public long fileSize;
		public String comment;
		public int sentTime;
		public String deviceId;
		public byte[] thumbnail;
		public String deviceName;
		public String profileName;
		public String osType;

		public KeyInfo(String key, int expiresTime, int fileNumber, long fileSize, String comment, byte[] thumbnail, int sentTime, String deviceId, String deviceName, String profileName, String osType){
			set(key, expiresTime, fileNumber, fileSize, comment, thumbnail, sentTime, deviceId, deviceName, profileName, osType);
		}

		/**
		 * Overwrites every field, and the constructor delegates here.
		 */
		public void set(String key, int expiresTime, int fileNumber, long fileSize, String comment, byte[] thumbnail, int sentTime, String deviceId, String deviceName, String profileName, String osType){
			this.key = key;
			this.expiresTime = expiresTime;
			this.fileNumber = fileNumber;
			this.fileSize = fileSize;
			this.comment = comment;
			this.thumbnail = thumbnail;
			this.sentTime = sentTime;
			this.deviceId = deviceId;
			this.deviceName = deviceName;
			this.profileName = profileName;
			this.osType = osType;
		}

		public String getComment() {
			return comment;
		}
		public String getDeviceId() {
			return deviceId;
		}
		public String getDeviceName() {
			return deviceName;
		}
		public int getExpiresTime() {
			return expiresTime;
		}
		public int getFileNumber() {
			return fileNumber;
		}
		public long getFileSize() {
			return fileSize;
		}
		public String getKey() {
			return key;
		}

		public String getOSType() {
			return osType;
		}

		public String getProfileName() {
			return profileName;
		}
		public int getSentTime() {
			return sentTime;
		}
		public byte[] getThumbnail() {
			return thumbnail;
		}
	}

	public String key;
	public KeyInfo keyInfo;

	public QueryPushKeyTask(Context context, String key) {
		super(context);

		this.key = key;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_query_push_key";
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

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		JSONObject response;
		try {
			// A space in the key becomes %20 instead of the '+' that URLEncoder gives, e.g. 'a b'
			// yields key/push/query/a%20b.
			URL url = new URL(apiUrl, "key/push/query/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
			response = session.request(url, null);
		}
		catch (IOException e) {
			// The 404 case keeps the I/O message in the TaskException; other failures are rethrown
			// as they are.
			if (session.responseCode == HttpURLConnection.HTTP_NOT_FOUND)
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
			else
            	throw e;
		}

		if (response.has("key")) {
			byte[] thumbnailBytes = null;
			String encodedThumbnail = response.optString("thumbnail", null);
			String thumbnailUrl = response.optString("thumbnail_url", null);
			// An inline thumbnail wins over thumbnail_url, so the URL is fetched only when no
			// inline one is sent.
			if (encodedThumbnail != null) {
				thumbnailBytes = Base64.decode(encodedThumbnail, Base64.NO_WRAP);
			}
			else if (thumbnailUrl != null) {
				try {
					// A failed download leaves the thumbnail null without failing the task.
					thumbnailBytes = ImageDownloader.download(new URL(thumbnailUrl));
				}
				catch (IOException ignored) {
				}
			}

			// Missing numeric fields default to 0 and missing strings to null.
			keyInfo = new KeyInfo(
					response.optString("key", null),
					response.optInt("expires_time", 0),
					response.optInt("file_number", 0),
					response.optLong("file_size", 0),
					response.optString("comment", null),
                    thumbnailBytes,
					response.optInt("sent_time", 0),
					response.optString("device_id", null),
					response.optString("device_name", null),
					response.optString("profile_name", null),
					response.optString("os_type", null));

		}

		// Covers a reply without a key field, where the block above is skipped.
		if (keyInfo == null) {
			throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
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
