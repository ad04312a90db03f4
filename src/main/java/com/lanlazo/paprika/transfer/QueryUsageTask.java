/*
 * Reads the user's storage usage and limit from the API server's usage query and exposes both
 * through getValue with Value.STORAGE_USAGE and Value.STORAGE_LIMIT.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryUsageTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int STORAGE_USAGE = 0x100;
		public static final int STORAGE_LIMIT = 0x101;
	}

	public long storageUsage;
	public long storageLimit;

	public QueryUsageTask(Context context) {
		super(context);
	}

	@Override
	public boolean requiresAuth() {
		return true;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_query_usage";
	}

	@Override
	public Object getValue(int code) {
		switch (code) {
		case Value.STORAGE_USAGE:
			return storageUsage;

		case Value.STORAGE_LIMIT:
			return storageLimit;

		default:
			return super.getValue(code);
		}
	}

	@Override
	public void performTask() throws IOException, JSONException {
		JSONObject response = session.request(new URL(apiUrl, "user/usage/query"), null);

		// optLong returns 0 for a missing field, so a reply without usage data reads as zero usage
		// and a zero limit.
		this.storageUsage = response.optLong("storage_usage");
		this.storageLimit = response.optLong("storage_limit");
	}
}
