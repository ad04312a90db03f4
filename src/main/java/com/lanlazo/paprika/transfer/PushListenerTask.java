/*
 * Listens for push notifications and reports each one through progress with State.NOTIFICATION and
 * a detailed state naming its kind. performTask first fetches pending messages once, then, when
 * subscribing is set, long-polls the push server's sub endpoint until cancelled, handing each
 * reply to handleMessage. handleMessage reports device registration and key updates carried in the
 * message itself; for anything else it fetches the queued list from the get endpoint and reports
 * each entry. One ApiClient is shared by the loop, handleMessage and cancel.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.net.ApiClient;

public class PushListenerTask extends AuthBaseTask {
	public interface IOption extends AuthBaseTask.IOption {
		String getPushServer();
	}

	public static class Option extends BaseTask.OptionKeys {
		public static final int PUSH_SERVER = 0x101;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int NOTIFICATION_REQUEST_UPLOAD = 0x6E02;
		public static final int NOTIFICATION_REQUESTD_DOWNLOAD = 0x6E03;
		public static final int NOTIFICATION_RECEIVE_KEY = 0x6E01;
		public static final int NOTIFICATION_RECEIVE_KEY_REALTIME = 0x6E04;
		public static final int NOTIFICATION_PEER_RECEIVE_COMPLETEED = 0x6E05;
		public static final int NOTIFICATION_MYDEVICE_STATE_CHANGED = 0x6E06;
		public static final int NOTIFICATION_UPDATE_MYKEY = 0x6E07;
	}

	public static class State extends AuthBaseTask.State {
		public static final int NOTIFICATION = 0x6E;
	}

	public static class MyDeviceInfo {
		public String id;
		public boolean registered;

		public String getId() {
			return id;
		}
		public boolean isRegistered() {
			return registered;
		}

	}

	public static class ReceivedPeerInfo {
		public String deviceId;
		public String key;

		public String getDeviceId() {
			return deviceId;
		}
		public String getKey() {
			return key;
		}
	}

	public static class UpdateKeyInfo {
		public long createdTime;
		public String deviceId;
		public long expiresTime;
		public String key;
		public String mode;
		public String profileName;
		public String status;
		public boolean useStorage;

		public long getCreatedTime() {
			return createdTime;
		}
		public String getDeviceId() {
			return deviceId;
		}
		public long getExpiresTime() {
			return expiresTime;
		}
		public String getKey() {
			return key;
		}
		public String getMode() {
			return mode;
		}
		public String getProfileName() {
			return profileName;
		}
		public String getStatus() {
			return status;
		}
		public boolean getUseStorage() {
			return useStorage;
		}
	}

	/**
	 * Default base URL; performTask passes it through resolveUrl, and setOption or setOptionValues
	 * can replace it before the task runs.
	 */
	public String pushServerUrl = "https://push-api.filehub.example/push/v1/";
	public ApiClient client = new ApiClient();
	/**
	 * When false, performTask drains the pending list once and returns.
	 */
	public boolean subscribing;

    public final void handleMessage(JSONObject jsonMessage) throws MalformedURLException, JSONException {
		// A null message, as passed by performTask on start, or one without an action skips
		// straight to the fetch below.
		String action = jsonMessage != null ? jsonMessage.optString("action", null) : null;

		if (action != null) {
			if ("register_mydevice".equals(action)) {
				MyDeviceInfo info = new MyDeviceInfo();
				info.id = jsonMessage.optString("device_id", null);
				info.registered = true;

				progress(State.NOTIFICATION, DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED, info);
				return;
			}
			else if ("unregister_mydevice".equals(action)) {
				MyDeviceInfo info = new MyDeviceInfo();
				info.id = jsonMessage.optString("device_id", null);
				info.registered = false;

				progress(State.NOTIFICATION, DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED, info);
				return;
			}
			else if ("update_mykey".equals(action)) {
				UpdateKeyInfo info = new UpdateKeyInfo();
				info.deviceId = jsonMessage.optString("device_id", null);
				info.key = jsonMessage.optString("key", null);
				info.status = jsonMessage.optString("status", null);
				info.expiresTime = jsonMessage.optLong("expires_time", 0L);
				info.profileName = jsonMessage.optString("profile_name", null);
				info.createdTime = jsonMessage.optLong("created_time", 0L);
				info.mode = jsonMessage.optString("mode", null);
				info.useStorage = jsonMessage.optInt("use_storage", 0) != 0;

				progress(State.NOTIFICATION, DetailedState.NOTIFICATION_UPDATE_MYKEY, info);
				return;
			}
		}

		// No action handled directly: fetch the pending messages from the push server
		client.authToken = authTokenValue;

		// Relative resolution appends to the base only when it ends in '/': the default URL gives
		// .../push/v1/get, while a base without the trailing slash would have its last segment
		// replaced.
		URL url = new URL(new URL(pushServerUrl), "get");
		JSONArray jsonMessages = null;
		try {
			jsonMessages = client.requestArray(url, null);
		} catch (IOException e) {
		}

		// A failed fetch is swallowed and leaves jsonMessages null, so nothing is reported and the
		// caller carries on.
		if (jsonMessages != null && jsonMessages.length() != 0) {
			final int size = jsonMessages.length();
			for (int i = 0; i < size; i++) {
				JSONObject item = jsonMessages.optJSONObject(i);
				String key = item.optString("key", null);
				action = item.optString("action", null);

				if ("upload".equals(action)) {
					progress(State.NOTIFICATION, DetailedState.NOTIFICATION_REQUEST_UPLOAD, key);
				}
				else if ("download".equals(action)) {
					progress(State.NOTIFICATION, DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD, key);
				}
				else if ("peer_recv_completed".equals(action)) {
					ReceivedPeerInfo peer = new ReceivedPeerInfo();
					peer.key = key;
					peer.deviceId = item.optString("peer_device_id", null);

					progress(State.NOTIFICATION, DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED, peer);
				}
				else if ("recv_key".equals(action)) {
					// An entry whose key matches the key in the message that triggered this fetch
					// is reported as RECEIVE_KEY_REALTIME; entries from the start-up fetch, where
					// the message is null, are always plain RECEIVE_KEY.
					progress(State.NOTIFICATION,
							jsonMessage != null && key.equals(jsonMessage.optString("key", null)) ? DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME : DetailedState.NOTIFICATION_RECEIVE_KEY, key);
				}
			}
		}
	}

	@Override
	public int getResponseCode() {
		// Reports the push client's code rather than the inherited session's, since every request
		// in this class goes through client.
		return client.responseCode;
	}

	@Override
	public void performTask() throws IOException, JSONException {
        client.startTime = startTime;
        pushServerUrl = resolveUrl(pushServerUrl);

		handleMessage(null);

		if (subscribing) {
			Random random = new Random();
			// Counts consecutive failed polls; a successful poll or a 504 resets it to 0.
			int error = 0;

			while (true) {
				if (isCancelled.get()) {
					break;
				}

				client.authToken = authTokenValue;
				// nextInt(30) yields 0 to 29, so each poll gets a timeout from 60 to 89.
				client.longPollTimeout = 60 + random.nextInt(30);

				final long start = System.currentTimeMillis();
				URL url = new URL(new URL(pushServerUrl), "sub");

				try {
					JSONObject message = client.request(url, null);

					handleMessage(message);
					error = 0;
				} catch (IOException e) {
					error++;

					int code = client.responseCode;
					// A 401 ends the task at once; so does a failure with no response code after
					// cancel has been requested.
					if (code == HttpURLConnection.HTTP_UNAUTHORIZED || (code == 0 && isCancelled.get())) {
						throw e;
					}
					else if (code == 0 && System.currentTimeMillis() - start >= 10000) {
						continue;
					}
					else if (code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
						error = 0;
						continue;
					}
					else if (error > 3) {
						throw e;
					}

					// Backs off 5 to 14 seconds before the next poll.
					waitSeconds(5 + random.nextInt(10));
				} finally {
					// Runs on every path, including continue and the rethrows, so each poll's
					// connection is closed before the next one opens.
					client.disconnect();
				}
			}
		}
	}

	public PushListenerTask(Context context) {
		this(context, true);
	}

	public PushListenerTask(Context context, boolean subscribing) {
		super(context);

		this.subscribing = subscribing;
	}

	@Override
	public void cancel() {
		super.cancel();

		// The disconnect runs on a new thread so cancel returns without waiting for it; the loop
		// then sees isCancelled on its next pass or in the code-0 check.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (client != null) {
					client.disconnect();
				}
			}
		}).start();
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_push_listener";
	}

	@Override
	public void setOption(int code, Object value) {
		super.setOption(code, value);

		switch (code) {
			case Option.PUSH_SERVER:
				// The value must be a String; any other type fails the cast.
				pushServerUrl = (String)value;
				break;
		}
	}

	@Override
	public void setOptionValues(BaseTask.IOption optionValues) {
		super.setOptionValues(optionValues);

		if (optionValues instanceof PushListenerTask.IOption) {
			PushListenerTask.IOption pushOption = (PushListenerTask.IOption)optionValues;
			pushServerUrl = pushOption.getPushServer();
		}
	}

	@Override
	public String stateToString(int state) {
		switch(state) {
			case DetailedState.NOTIFICATION_REQUEST_UPLOAD:
				return "NOTIFICATION_REQUEST_UPLOAD";
			case DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD:
				return "NOTIFICATION_REQUESTD_DOWNLOAD";
			case DetailedState.NOTIFICATION_RECEIVE_KEY:
				return "NOTIFICATION_RECEIVE_KEY";
			case DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED:
				return "NOTIFICATION_PEER_RECEIVE_COMPLETEED";
			case DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME:
				return "NOTIFICATION_RECEIVE_KEY_REALTIME";
			case DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED:
				return "NOTIFICATION_MYDEVICE_STATE_CHANGED";
			case DetailedState.NOTIFICATION_UPDATE_MYKEY:
				return "NOTIFICATION_UPDATE_MYKEY";
			case State.NOTIFICATION:
				return "NOTIFICATION";
		}

		return super.stateToString(state);
	}
}
