/*
 * Sends a new password and user name to user/update. If the request returns without throwing, the
 * new password is stored in the inherited authTokenValue under the same user id.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserTask extends AuthBaseTask {

	@Override
	public String getAnalyticsCategory() {
		return "task_change_user";
	}

	public String password;
	public String userName;
	public ChangeUserTask(Context context, String password, String userName) {
		super(context);
		this.password = password;
		this.userName = userName;
	}

	@Override
	public void performTask() throws IOException, JSONException {
		URL url = new URL(apiUrl, "user/update");
		JSONObject params = new JSONObject();
        params.put("password", password);
		params.put("user_name", userName);
        session.request(url, params);
		// The two-argument addUserAuth leaves provider and token as they were. If session.request
		// throws, this line is skipped and the old password stays.
		authTokenValue.addUserAuth(authTokenValue.getUserId(), password);
	}
}
