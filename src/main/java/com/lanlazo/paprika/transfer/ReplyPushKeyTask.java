/*
 * Sends the user's answer to a pushed key by posting "accept" or "ignore" to the reply endpoint
 * for the encoded key id. The response is not read.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyPushKeyTask extends AuthBaseTask {
	public String keyId;
	public boolean accept;

	public ReplyPushKeyTask(Context context, String keyId, boolean accept) {
		super(context);
		this.keyId = keyId;
		this.accept = accept;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_reply_push_key";
	}

	@Override
	public void performTask() throws IOException, JSONException {
		JSONObject send = new JSONObject();
		send.put("status", accept ? "accept" : "ignore");
		// Spaces are encoded as %20 instead of the form-style "+", so the id stays correct in a
		// path segment.
		URL requestUrl = new URL(apiUrl, "key/push/reply/" + URLEncoder.encode(keyId, "UTF-8").replace("+", "%20"));
		session.request(requestUrl, send);
	}
}
