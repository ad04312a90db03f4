/*
 * Lists the keys reported by the user upload list endpoint, each with its device, creation and
 * expiry times and its files. performTask parses the reply into uploads, which callers read
 * through getValue with Value.KEY_INFO.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryUploadKeyTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int KEY_INFO = 0x100;
	}

	public static class UploadKey {
		public static class UploadFile {
			public String name;
			public long size;
			public long time;
			public String thumbnailUrl;

			public UploadFile(String name, long size, long time, String thumbnailUrl) {
				this.name = name;
				this.size = size;
				this.time = time;
				this.thumbnailUrl = thumbnailUrl;
			}
		}

		public String key;
		public String deviceId;
		public long createdTime;
		public long expiresTime;
		public UploadFile[] uploadFiles;

		public UploadKey(String key, String deviceId, long createdTime, long expiresTime, UploadFile[] uploadFiles) {
			this.key = key;
			this.deviceId = deviceId;
			this.createdTime = createdTime;
			this.expiresTime = expiresTime;
			this.uploadFiles = uploadFiles;
		}
	}

	/**
	 * Null when the reply has no key list; otherwise one entry per item, in reply order.
	 */
	public UploadKey[] uploads;

	public QueryUploadKeyTask(Context context) {
		super(context);
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_query_uploaded_key";
	}

    @Override
	public Object getValue(int code) {
		switch (code) {
		case Value.KEY_INFO:
			return uploads;

		default:
			return super.getValue(code);
		}
	}

	@Override
	public void performTask() throws IOException, JSONException {
		JSONObject response = session.request(new URL(apiUrl, "user/upload/list"), null);
		// Cleared first so a reply without keys does not leave an earlier result in place.
		uploads = null;
		if (response.isNull("key") == false) {
			JSONArray keys = response.getJSONArray("key");
			uploads = new UploadKey[keys.length()];

			for (int i = 0; i < keys.length(); i++) {
				// Each item must be a JSON object, or the cast throws ClassCastException.
				JSONObject item = (JSONObject) keys.get(i);

				UploadKey.UploadFile[] files = null;

				// A missing or null file field gives a key with null uploadFiles rather than an
				// empty array.
				if (item.isNull("file") == false) {
					JSONArray fileList = item.getJSONArray("file");
					files = new UploadKey.UploadFile[fileList.length()];

					for (int j = 0; j < fileList.length(); j++) {
						JSONObject file = (JSONObject)fileList.get(j);
						// optLong without a fallback yields 0 for a missing size or time.
						files[j] = new UploadKey.UploadFile(file.optString("name", null), file.optLong("size"), file.optLong("time"), file.optString("thumbnail_url", null));
					}
				}

				uploads[i] = new UploadKey(item.optString("key", null),
						item.optString("device_id", null),
						item.optLong("created_time"),
						item.optLong("expires_time"),
						files);
			}
		}
	}

}
