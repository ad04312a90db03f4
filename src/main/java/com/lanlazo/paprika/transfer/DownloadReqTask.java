/*
 * Asks the server to have a peer device send the given paths, then waits until the resulting key
 * can be used. performTask first posts the peer id and path list to mydevice/download and takes
 * the returned key. prepareRequest then repeats the base preparation while the key does not exist
 * yet. The task requires authentication.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReqTask extends DownloadTask {
	public String requestedDeviceId;
	public String[] paths;

	public DownloadReqTask(Context context, String peerDeviceId, String[] paths) {
		this(context, peerDeviceId, paths, null);
	}
	
	public DownloadReqTask(Context context, String peerDeviceId, String[] paths, Uri downloadPath) {
		// The key starts empty and is filled in by requestDownload before prepareRequest runs.
		super(context, "", downloadPath);
		this.requestedDeviceId = peerDeviceId;
		this.paths = paths;
	}

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		requestDownload();
		prepareRequest();
	}
	
	@Override
	public boolean requiresAuth() {
		return true;
	}

	@Override
	public void prepareRequest() throws TaskException, IOException, JSONException {
		final long TIMEOUT = 60 * 1000; // 1 min
		long start_time = System.currentTimeMillis();
		// The first five waits are 200 ms, the next five 1 s, then 5 s each. About 6 s have passed
		// by attempt 10, so the one-minute limit ends polling near attempt 21, well before 100.
		for(int i = 0; i < 100 && !isCancelled.get(); i++) {
			if(i < 5) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else
				waitSeconds(i < 10 ? 1: 5);

			try {
				super.prepareRequest();
				return;
			} catch(TaskException ex) {
				// Only ERROR_NO_EXIST_KEY is retried, and only until one minute has passed since
				// start; any other error propagates.
				if(ex.errorCode == DetailedState.ERROR_NO_EXIST_KEY)
					if(System.currentTimeMillis() - start_time > TIMEOUT)
						throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
					else
						continue;
				else
					throw ex;
			}
		}
		// Reached after 100 attempts, or when cancellation stops the loop, which also reports
		// ERROR_NO_EXIST_KEY.
		throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
	}

	@Override
	public String getAnalyticsCategory() {
		return "recv_req";
	}
	
	public void requestDownload() throws IOException, JSONException {
		JSONObject params = new JSONObject();
		params.put("peer_device_id", requestedDeviceId);

		JSONArray paths = new JSONArray();
		for(String path: this.paths) {
			JSONObject file = new JSONObject();
			file.put("path", path);
			paths.put(file);
		}
		params.put("file", paths);

		URL url = new URL(apiUrl, "mydevice/download");
		JSONObject res = session.request(url, params);
		// The key becomes null if the response has no "key".
		key = res.optString("key", null);
	}
}
