/*
 * Posts a feed entry to feed/post/create. The Simple type sends the key, message and tags given to
 * the first constructor. Any other type builds the request from a FeedInfo: one link object, the
 * poster's user fields, tags, a thumbnail and an expiry time. The reply is not read.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFeedTask extends AuthBaseTask {
	@Override
	public String getAnalyticsCategory() {
		return "task_create_feed";
	}

	/**
	 * Only Simple is tested for; None, like any other value, takes the FeedInfo path.
	 */
	public enum FeedType {
		None,
		Simple
	}

	public interface FeedInfo{
		String getFeedMessage();
		String getFeedThumbnail();
		long getExpiresTime();
		ArrayList<String> getFeedTags();


		String getLinkUrl();
		String getLinkThumbnail();
		long getLinkFileSize();
		int getLinkFileCount();
		String getLinkSummary();

		String getLoginName();
		String getProfileName();
		String getProfileImage();
	}

	/**
	 * Decides which fields performTask reads: key, message and tags for Simple, feedInfo
	 * otherwise.
	 */
	public FeedType 		feedType;
	public String 			key 		= null;
	public String 			message 	= null;
	public ArrayList<String>   tags = null;

	public FeedInfo 		feedInfo 	= null;

	public CreateFeedTask(Context context, FeedType type, String key, String message, ArrayList<String> tags) {
		super(context);
		feedType = type;
		this.key = key;
		this.message = message;
		this.tags = tags;
	}

	public CreateFeedTask(Context context, FeedType type, FeedInfo feedInfo) {
		super(context);
		feedType = type;
		this.feedInfo = feedInfo;
	}

	@Override
	public void performTask() throws IOException, JSONException {

		URL url = new URL(apiUrl, "feed/post/create");
		JSONObject params = new JSONObject();

		if (feedType == FeedType.Simple) {
			params.put("key", key);
			params.put("message", message);
			JSONArray tagJSON = new JSONArray();
			// A null tag list still sends "tags" as an empty array, e.g. {"key":…, "message":…,
			// "tags":[]}.
			if (tags  != null) {
				for (String tag : tags)
					tagJSON.put(tag);
			}
			params.put("tags", tagJSON);
		} else {
			params.put("message", feedInfo.getFeedMessage());

			JSONObject linkJSON = new JSONObject();
			// The server receives "links" as an array holding exactly this one link object.
			JSONArray linkArrayJSON = new JSONArray();
			linkJSON.put("url", feedInfo.getLinkUrl());
			linkJSON.put("file_count", feedInfo.getLinkFileCount());
			linkJSON.put("file_size", feedInfo.getLinkFileSize());
			linkJSON.put("summary", feedInfo.getLinkSummary());
			linkArrayJSON.put(linkJSON);

			params.put("links", linkArrayJSON);

			JSONObject userJSON = new JSONObject();
			userJSON.put("login_name",  feedInfo.getLoginName());
			userJSON.put("profile_name",  feedInfo.getProfileName());
			userJSON.put("profile_url",  feedInfo.getProfileImage());

			params.put("user", userJSON);

			JSONArray tagJSON = new JSONArray();
			// This branch iterates getFeedTags() directly, so the FeedInfo must return a list,
			// which may be empty.
			for (String tag : feedInfo.getFeedTags())
				tagJSON.put(tag);

			params.put("tags", tagJSON);

			params.put("thumbnail",  feedInfo.getFeedThumbnail());
			params.put("expires_time", feedInfo.getExpiresTime());

		}
		session.request(url, params);
	}
}
