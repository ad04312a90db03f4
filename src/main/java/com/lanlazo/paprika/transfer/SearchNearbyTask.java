/*
 * Asks the server for nearby devices, sending this device's network information and an optional
 * list of preferred ids. It parses the returned "device" array into DeviceInfo objects, passing
 * withDetails to each constructor. getValue exposes the result under DETECTED_DEVICES.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import com.lanlazo.paprika.transfer.http.NetworkDeviceInfo;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchNearbyTask extends AuthBaseTask {
	public static class Value extends AuthBaseTask.Value {
		public static final int DETECTED_DEVICES = 256;
	}

	public String[] preferIds;
	public DeviceInfo[] devices;
	public boolean withDetails;

	public SearchNearbyTask(Context context, String[] preferIds, boolean withDetails) {
		super(context);
		this.preferIds = preferIds;
		this.withDetails = withDetails;
	}

	@Override
	public String getAnalyticsCategory() {
		return "task_search_nearby";
	}

	@Override
	public void performTask() throws IOException, JSONException {
		NetworkDeviceInfo networkDeviceInfo = NetworkDeviceInfo.fromContext(context);
		JSONObject request = new JSONObject();
		// A null or empty list leaves "prefer_ids" out entirely instead of sending an empty array.
		if (preferIds != null && preferIds.length > 0) {
			// This local array shadows the field, so the loop reads the field through this.
			JSONArray preferIds = new JSONArray();
			for (String key : this.preferIds)
				preferIds.put(key);
			request.put("prefer_ids", preferIds);
		}
		JSONObject response = session.request(new URL(apiUrl, "device/nearby/search"), request, null, networkDeviceInfo);
		// isNull is true both when "device" is missing and when it is JSON null. In that case
		// devices keeps its previous value, which is null on a fresh task.
		if (!response.isNull("device")) {
			JSONArray deviceJsonArray = response.getJSONArray("device");
			devices = new DeviceInfo[deviceJsonArray.length()];

			for (int i = 0; i < deviceJsonArray.length(); i++) {
				// Each entry must be a JSON object; any other element type throws
				// ClassCastException.
				JSONObject deviceJson = (JSONObject) deviceJsonArray.get(i);
				DeviceInfo deviceInfo = new DeviceInfo(deviceJson, withDetails);

				devices[i] = deviceInfo;
			}
		}
	}

	@Override
	public Object getValue(int state) {
		switch (state) {
			case Value.DETECTED_DEVICES: return devices;
			default:
				return super.getValue(state);
		}
	}
}
