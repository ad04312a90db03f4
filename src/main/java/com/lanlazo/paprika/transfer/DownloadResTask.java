/*
 * Receives files that a remote device uploads under a device key, and chooses where they are
 * saved. performTask queries mydevice/upload/info for the key and maps the server's dest_dir onto
 * a local folder through sharedPaths, which maps shared names to local paths. It rejects a mapping
 * that escapes its base, records the requesting device as DeviceInfo, and then runs prepareRequest
 * with retries. sharedPaths starts with one entry pointing at the download directory and can be
 * replaced through SHARED_PATHS or IOption.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResTask extends DownloadTask {
	public static class Value extends DownloadTask.Value {
		/**
		 * Key for reading peerDeviceInfo through getValue.
		 */
		public static final int PEER_DEVICE_INFO = 0x00010000;
	}
	
	public static class Option extends OptionKeys {
		/**
		 * Key for replacing sharedPaths through setOption.
		 */
		public static final int SHARED_PATHS = 0x00010000;
	}
	
	public interface IOption extends DownloadTask.IOption{
		Map<String, String> getSharedPaths();
	}
	
	public class DeviceInfo {
		public String deviceId;
		public String deviceName;
		public String osType;
		public String profileName;
		
		public DeviceInfo(String profileName, String deviceName, String deviceId, String osType) {
			this.profileName = profileName;
			this.deviceName = deviceName;
			this.deviceId = deviceId;
			this.osType = osType;
		}
		
		public String getDeviceId() {
			return deviceId;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public String getOSType() {
			return osType;
		}

		public String getProfileName() {
			return profileName;
		}
	}

	public Map<String, String> sharedPaths;
	public DeviceInfo peerDeviceInfo;

	@Override
	public void performTask() throws TaskException, IOException, JSONException {
		URL url = new URL(apiUrl, "mydevice/upload/info/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
		JSONObject res = session.request(url, new JSONObject());
		String dest_dir = res.optString("dest_dir", null);
		if(dest_dir != null) {
			// Map the server-side shared folder onto its local path
			String new_downloadPath = null;
			for(Map.Entry<String, String> entry: sharedPaths.entrySet()) {
				String key = entry.getKey(), value = entry.getValue();
				// Matches whole segments only: with "Docs" mapped to /sdcard/D, "/Docs/a" becomes
				// /sdcard/D/a, while "/DocsX" does not match. When several entries match, the last
				// one iterated wins.
				if(dest_dir.equals("/" + key) || dest_dir.startsWith("/" + key + "/")) {
					new_downloadPath = dest_dir.replaceFirst("/" + key, value);
					// The canonical check throws for results that leave the base, such as
					// "/Docs/../../etc".
					if(!isWithinDirectory(new File(value), new File(new_downloadPath)))
						throw new IOException("Invalid destination directory: " + dest_dir);
				}
			}

			// A folder that no shared path maps keeps the download path.
			if(new_downloadPath != null)
				downloadPath = Uri.fromFile(new File(new_downloadPath));
		}
		if(res.has("req_device")){
			JSONObject device = res.getJSONObject("req_device");
			String profileName = device.optString("profile_name", null);
			String deviceName = device.optString("device_name", null);
			String deviceId = device.optString("device_id", null);
			String osType = device.optString("os_type", null);	
			peerDeviceInfo = new DeviceInfo(profileName, deviceName, deviceId, osType);
		}
		
		prepareRequest();
	}

	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so that a base of /sdcard/D does not count /sdcard/Data as
		// inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	@Override
	public void prepareRequest() throws TaskException, IOException, JSONException {
		// Up to ten attempts one second apart on ERROR_NO_EXIST_KEY; the tenth one is thrown.
		// Returns without error when the task is cancelled.
		for(int i = 0; i < 10 && !isCancelled.get(); i++) {
			try {
				super.prepareRequest();
				return; // success
			} catch(TaskException ex) {
				if(ex.errorCode == DetailedState.ERROR_NO_EXIST_KEY && i < 9) {
					waitSeconds(1);
					continue;
				} else
					throw ex;
			}
		}
	}

	@Override
	public boolean requiresAuth() {
		return true;
	}

	@Override
	public String getAnalyticsCategory() {
		return "recv_res";
	}
	
	public DownloadResTask(Context context, String deviceKey) {
	    super(context, deviceKey);
	    sharedPaths = new HashMap<String, String>();
	    // Default mapping from this shared name to the download directory.
	    sharedPaths.put("SendAnywhere", getDownloadDirectory().getPath());
    }
	
	@Override
	public void setOption(int key, Object value) {
		super.setOption(key, value);
		switch(key) {
		case Option.SHARED_PATHS:
			// Unchecked cast: a value that is not a Map fails here with ClassCastException.
			sharedPaths = (Map<String, String>)value;
			break;
		}
	}
	
	@Override
	public void setOptionValues(BaseTask.IOption values) {
		super.setOptionValues(values);
		if(values instanceof IOption) {
			IOption o = (IOption)values;
			// Replaces the whole map, including the default entry.
			sharedPaths = o.getSharedPaths();
		}
	}

	@Override
	public Object getValue(int key) {
		switch(key) {
		case Value.PEER_DEVICE_INFO:
			return peerDeviceInfo;
			
		default:
			return super.getValue(key);
		}
	}
}
