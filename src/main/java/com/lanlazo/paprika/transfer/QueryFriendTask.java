/*
 * Searches the API server's friend search endpoint for devices matching given device ids or phone
 * numbers, and keeps the matches as DeviceInfo objects for getValue with Value.DEVICE_LIST. Phone
 * numbers go out through Md5DeviceInfo.md5 rather than as given, and fullInfo is passed to each
 * DeviceInfo built from the reply.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.http.Md5DeviceInfo;

public class QueryFriendTask extends AuthBaseTask {
	public String[] deviceIds;
	public String[] phoneNumbers;
	public boolean fullInfo;

    public DeviceInfo[] foundDevices;

	public class Value extends AuthBaseTask.Value {
		public static final int DEVICE_LIST = 0x100;
	}

	public QueryFriendTask(Context context, String[] deviceIds, String[] phoneNumbers, boolean fullInfo) {
		super(context);

		this.deviceIds = deviceIds;
		this.phoneNumbers = phoneNumbers;
		this.fullInfo = fullInfo;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_query_friend";
	}

	@Override
	public Object getValue(int code) {
		switch (code) {
		case Value.DEVICE_LIST:
			return foundDevices;

		default:
			return super.getValue(code);
		}
	}

	@Override
	public void performTask() throws IOException, JSONException {
		JSONObject param = new JSONObject();

		// A null or empty array leaves its field out of the request, so with neither list the body
		// is an empty object.
		if (deviceIds != null && deviceIds.length > 0) {
			JSONArray data = new JSONArray();
			for (String v : deviceIds) {
				data.put(v);
			}
			param.put("device", data);
		}

		if (phoneNumbers != null && phoneNumbers.length > 0) {
			JSONArray data = new JSONArray();
			for (String v : phoneNumbers) {
				data.put(Md5DeviceInfo.md5(v));
			}
			param.put("phone", data);
		}

		JSONObject response = session.request(new URL(apiUrl, "friend/search"), param);
		// isNull is true for a missing or JSON null device field, which leaves foundDevices as it
		// was.
		if (!response.isNull("device")) {
			JSONArray devices = response.getJSONArray("device");
			foundDevices = new DeviceInfo[devices.length()];
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = (JSONObject) devices.get(i);
				foundDevices[i] = new DeviceInfo(device, fullInfo);
			}
		}
	}
}
