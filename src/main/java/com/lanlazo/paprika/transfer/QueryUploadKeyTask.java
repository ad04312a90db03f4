package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.http.OsInfo;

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
		JSONObject response = session.request(new URL(apiUrl, "user/upload/list"), null, new OsInfo[0]);
		// This is reset before parsing, so a null or absent "key" yields null and never a previous
		// result.
		uploads = null;
		if (response.isNull("key") == false) {
			JSONArray a = response.getJSONArray("key");
			uploads = new UploadKey[a.length()];

			for (int i = 0; i < a.length(); i++) {
				// Each entry must be a JSON object, otherwise the cast throws.
				JSONObject o = (JSONObject) a.get(i);

				UploadKey.UploadFile files[] = null;

				// A null or missing "file" passes null files, not an empty array.
				if (o.isNull("file") == false) {
					JSONArray f = o.getJSONArray("file");
					files = new UploadKey.UploadFile[f.length()];

					for (int ii = 0; ii < f.length(); ii++) {
						JSONObject oo = (JSONObject)f.get(ii);
						// optLong without a default returns 0 when size or time is missing.
						files[ii] = new UploadKey.UploadFile(oo.optString("name", null), oo.optLong("size"), oo.optLong("time"), oo.optString("thumbnail_url", null));
					}
				}

				uploads[i] = new UploadKey(o.optString("key", null),
						o.optString("device_id", null),
						o.optLong("created_time"),
						o.optLong("expires_time"),
						files);
			}
		}
	}

}
