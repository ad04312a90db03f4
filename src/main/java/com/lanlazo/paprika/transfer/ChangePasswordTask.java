/*
 * Sends a new password to user/update. An "invalid_password" error in the JSON reply becomes a
 * TaskException with this class's own detailed code, which stateToString names before falling back
 * to the parent table.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AuthBaseTask {

	@Override
	public String getAnalyticsCategory() {
		return "task_change_password";
	}

	public String password;
	public ChangePasswordTask(Context context, String password) {
		super(context);
		this.password = password;
	}

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		URL url = new URL(apiUrl, "user/update");
		JSONObject params = new JSONObject();
        params.put("password", password);
        JSONObject result = session.request(url, params);
        // Any other error value, or none at all, is treated as success.
        String err = result.optString("error", null);
        if ("invalid_password".equals(err)) {
            throw new TaskException(DetailedState.ERROR_INVALID_USER_PASSWORD);
        }
	}

	/**
	 * Redeclares DetailedState to add a code next to the inherited ones; the override below is
	 * what gives the code its name.
	 */
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_INVALID_USER_PASSWORD = 522;
	}

	@Override
	public String stateToString(int state) {
		switch (state) {
		case DetailedState.ERROR_INVALID_USER_PASSWORD: return "ERROR_INVALID_USER_PASSWORD";
		}
		return super.stateToString(state);
	}
	
}
