/*
 * Registers a new account by posting the user id with either a password or a provider token to a
 * register endpoint chosen by the provider. A recognized server "error" string becomes a
 * task-specific TaskException. Any other response ends the task normally. stateToString names
 * these codes and leaves other states to the base task.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserTask extends AuthBaseTask {
	/**
	 * Registration failure codes. RenewKeyTask reuses the numbers 522–525 with other meanings, so
	 * a code is only meaningful together with the task that produced it.
	 */
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_EXIST_USER_ID = 522;
		public static final int ERROR_EXIST_USER_EMAIL = 523;
		public static final int ERROR_INVALID_USER_ID = 524;
		public static final int ERROR_INVALID_USER_PASSWORD = 525;
	}

	public String userId, password, userToken;
	public AuthTokenValue.Provider provider = AuthTokenValue.Provider.NONE;

	/**
	 * Password sign-up: provider stays NONE, so the plain register endpoint is used, and userToken
	 * stays null.
	 */
	public RegisterUserTask(Context context, String userId, String password) {
		super(context);

		this.userId = userId;
		this.password = password;
	}
	
	/**
	 * Provider sign-up: password stays null.
	 */
	public RegisterUserTask(Context context, String userId,
	                        AuthTokenValue.Provider provider,
	                        String userToken) {
		super(context);

		this.userId = userId;
		this.provider = provider;
		this.userToken = userToken;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_register_user";
	}

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		String apiPath;
		JSONObject send;

		// org.json's put removes a key whose value is null, so only the fields set by the chosen
		// constructor are sent.
		send = new JSONObject();
		send.put("user_id", userId);
		send.put("password", password);
		send.put("user_token", userToken);

		switch (provider) {
			case GOOGLE:
				apiPath = "user/register/google";
				break;
			case FACEBOOK:
				apiPath = "user/register/facebook";
				break;
			// Because default is placed before NONE, any provider not listed falls through to the
			// plain register endpoint.
			default:
			case NONE:
				apiPath = "user/register";
				break;
		}

		JSONObject recv = session.request(new URL(apiUrl, apiPath), send);
		
		// With the null fallback, a missing "error" key matches none of the checks below, and the
		// task succeeds. An unrecognized error string also passes.
		String error = recv.optString("error", null);
		
		if ("exist_user_id".equals(error)) {
			throw new TaskException(DetailedState.ERROR_EXIST_USER_ID);
		}

		if ("exist_email".equals(error)) {
			throw new TaskException(DetailedState.ERROR_EXIST_USER_EMAIL);
		}

		if ("invalid_user_id".equals(error)) {
			throw new TaskException(DetailedState.ERROR_INVALID_USER_ID);
		}

		if ("invalid_password".equals(error)) {
			throw new TaskException(DetailedState.ERROR_INVALID_USER_PASSWORD);
		}
	}

	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.ERROR_EXIST_USER_ID: return "ERROR_EXIST_USER_ID";
			case DetailedState.ERROR_EXIST_USER_EMAIL: return "ERROR_EXIST_USER_EMAIL";
			case DetailedState.ERROR_INVALID_USER_ID: return "ERROR_INVALID_USER_ID";
			case DetailedState.ERROR_INVALID_USER_PASSWORD: return "ERROR_INVALID_USER_PASSWORD";
		}

		return super.stateToString(state);
	}
}
