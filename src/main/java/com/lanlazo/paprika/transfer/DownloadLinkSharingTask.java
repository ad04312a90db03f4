/*
 * Downloads the contents of a link-sharing key using credentials cached in the "link_sharing"
 * preferences. prepareRequest loads the auth key, device id, share server, uid and tokens from
 * those preferences. It looks the key up through the API when no auth key is stored, registers the
 * device when no share server is known, and sets sessionToken to the server's download base. The
 * LinkSharingState session then gets an access token in performRequest, through the refresh token
 * or a new registration. It fetches the key's file list into ChunkInfo entries plus a
 * ParallelDownloader. Every credential obtained is written back to the same preferences file, so
 * later tasks reuse it.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanlazo.paprika.transfer.api.KeyQueryRequest;
import com.lanlazo.paprika.transfer.http.Md5DeviceInfo;
import com.lanlazo.paprika.transfer.http.OsInfo;
import com.lanlazo.paprika.transfer.http2.ParallelDownloader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLinkSharingTask extends DownloadTask {
	public class LinkSharingState extends KeyQueryRequest {
		public LinkSharingState(Context c, String key) {
			super(c, key, false);
			updateCache();
		}

		@Override
		public void performRequest(String method, String postField, OsInfo os) throws IOException, JSONException {
			if (method == null) method = "transfer";
			state = method;
			// A null method counts as "transfer". Any other state except "query" is recorded and
			// returns without a request.
			if(!state.equals("transfer") && !state.equals("query")) return;

			// Get authorization
			for (int try_count = 0; try_count < 2; try_count++) {
				if (samsungUid == null || accessToken == null) {
					// The token refresh goes through the outer task's session, whose headers carry
					// the Refresh-Token, while the file list uses this session's own headers.
					if (samsungUid != null && refreshToken != null) {
						DownloadLinkSharingTask.this.session.chunkListCache = null;
						DownloadLinkSharingTask.this.session.headers.put("Authorization", authKey);
						DownloadLinkSharingTask.this.session.headers.put("Uid", samsungUid);
						DownloadLinkSharingTask.this.session.headers.put("Refresh-Token", refreshToken);
						JSONObject http_res = null;
						try {
							URL url = new URL(new URL(shareServer), "/authorization");
							http_res = DownloadLinkSharingTask.this.session.request(url, new JSONObject());
							accessToken = http_res.optString("access_token", null);
							SharedPreferences.Editor prefEditor = DownloadLinkSharingTask.this.context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
							prefEditor.putString("access_token", accessToken);
							prefEditor.commit();
						} catch (IOException e) {
							// A 400 from /authorization discards the uid and refresh token in
							// memory, so a later pass takes the registration branch; any other
							// error propagates.
							if (DownloadLinkSharingTask.this.session.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
								samsungUid = null;
								refreshToken = null;
							} else {
								throw e;
							}
						}
					} else {
						registerLinkSharingDevice();
					}
				}

				chunkListCache = null;
				headers.put("Authorization", authKey);
				headers.put("Uid", samsungUid);
				headers.put("Access-Token", accessToken);
				try {
					URL url = new URL(new URL(sessionToken), DownloadLinkSharingTask.this.key.toUpperCase(Locale.ENGLISH));

					JSONObject http_res = fetch(url, null);
					chunks = null;
					// Without "contents", chunks stays null and no downloader is created.
					if (!http_res.isNull("contents")) {
						JSONArray chunkList = http_res.getJSONArray("contents");
						chunks = new ChunkInfo[chunkList.length()];
						for (int i = 0; i < chunkList.length(); i++) {
							JSONObject item = (JSONObject) chunkList.get(i);
							// A missing size is recorded as -1.
							chunks[i] = new ChunkInfo(item.getString("name"), item.getString("original"), item.optLong("size", -1), -1, 0);
						}

						transferTask = new ParallelDownloader(DownloadLinkSharingTask.this.context);
					}

					String rcode = http_res.optString("rcode", null);
					// This rcode sets the state to "wrong_key" instead of throwing, and the loop
					// still ends normally.
					if ("4000201016".equals(rcode)) {
						state = "wrong_key";
					}
					break;
				} catch (IOException ex) {
					accessToken = null;
					if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
						continue;
					}
					throw ex;
				}
			}
		}
	}

	public String authKey;
	public String shareServer;
	public String samsungUid;
	public String refreshToken;
	public String accessToken;

	@Override
	public void prepareRequest() throws TaskException, IOException, JSONException {
		SharedPreferences shared = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE);
		authKey = shared.getString("auth_key", null);
		peerDeviceId = shared.getString("device_id", null);
		shareServer = shared.getString("share_server", null);
		samsungUid = shared.getString("samsung_uid", null);
		refreshToken = shared.getString("refresh_token", null);
		accessToken = shared.getString("access_token", null);
		
		// Without a stored auth key, the key is looked up first. A 404, or a response whose
		// is_link_sharing is not true, fails as ERROR_NO_EXIST_KEY.
		if(authKey == null) {
			try {
				// URLEncoder writes spaces as "+", so they are turned into %20 to stay valid in a
				// path; "my key" becomes my%20key.
				URL url = new URL(apiUrl, "key/search/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
				JSONObject res = session.request(url, null);
				if(res.optBoolean("is_link_sharing", false) == false)
					throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);

				authKey = res.optString("authz_key", null);
				peerDeviceId = res.optString("device_id", null);

				SharedPreferences.Editor prefEditor = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
				prefEditor.putString("auth_key", authKey);
				prefEditor.putString("device_id", peerDeviceId);
				prefEditor.commit();
				
			} catch (IOException e) {
				if (session.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
				} else {
					throw e;
				}
			}
		}
		
		if(shareServer == null) {
			registerLinkSharingDevice();
		}

		sessionToken = shareServer + "/download/";
	}
	
	/**
	 * Registers this device and overwrites the uid, both tokens and the share server with the
	 * response. An absent field becomes null and is stored as null too.
	 */
	public final void registerLinkSharingDevice() throws IOException, JSONException {
		session.chunkListCache = null;
		session.headers.put("Authorization", authKey);
		
		JSONObject res,
				params = new JSONObject(),
				ext_user_info = new JSONObject();
		
		AdvertisingIdClient.Info idInfo = null;
		try {
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String advertisingId = idInfo != null ? idInfo.getId() : null;
		ext_user_info.put("ext_uid", Md5DeviceInfo.md5(advertisingId));
		ext_user_info.put("ext_did", authTokenValue.getDeviceId());
		ext_user_info.put("ext_dvc_type", 1);
		ext_user_info.put("ext_os_type", 1);
		params.put("ext_user_info", ext_user_info);
		
		JSONObject pkg_info = new JSONObject();
		pkg_info.put("pv", "0.0.1");
		pkg_info.put("vc", "001");
		params.put("pkg", pkg_info);
		
		res = session.request(new URL("https://partner.samsungcloud.com/register"), params);

		samsungUid = res.optString("uid", null);
		refreshToken = res.optString("refresh_token", null);
		accessToken = res.optString("access_token", null);

		JSONArray urls = res.optJSONArray("urls");
		if(urls != null && urls.length() > 0) {
			JSONObject u = urls.getJSONObject(0);
			shareServer = u.optString("scheme", "https") + "://" + u.optString("address", "partner.samsungcloud.com") + ":" + Integer.toString(u.optInt("port", 443));
		}

		SharedPreferences.Editor prefEditor = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
		prefEditor.putString("samsung_uid", samsungUid);
		prefEditor.putString("refresh_token", refreshToken);
		prefEditor.putString("access_token", accessToken);
		prefEditor.putString("share_server", shareServer);
		// commit writes synchronously, so the stored values are on disk before the method returns.
		prefEditor.commit();
	}

	public DownloadLinkSharingTask(Context context, String linkSharingKey) {
		super(context, linkSharingKey);
		// Resume is also forced off after options are applied in setOptionValues.
		resumeIncomplete = false;
	}

    public DownloadLinkSharingTask(Context context, String linkSharingKey, Uri downloadPath) {
    	super(context, linkSharingKey, downloadPath);
		resumeIncomplete = false;
	}
	
	@Override	
	public KeyQueryRequest createSession(String key) {
		return new LinkSharingState(context, key);
	}

	@Override
	public String getAnalyticsCategory() {
		return "download_linksharing";
	}

	@Override
	public void setOptionValues(BaseTask.IOption values) {
		super.setOptionValues(values);
		resumeIncomplete = false;
	}
}
