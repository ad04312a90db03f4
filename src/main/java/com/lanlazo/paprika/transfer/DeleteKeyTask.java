/*
 * Deletes one or more keys on the server and records which deletions succeeded in detectedKeys,
 * which getValue(DETECTED_KEYS) returns. A single key goes in the URL path, and the reply's "key"
 * field is taken as the deleted key. Several keys go as a JSON array, and each reply entry with
 * code 200 counts as deleted. A 404 response, or a single-key reply without "key", ends the task
 * with ERROR_NO_EXIST_KEY.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteKeyTask extends AuthBaseTask {

    public static class Value extends AuthBaseTask.Value {
        public static final int DETECTED_KEYS = 256;
    }

    @Override
    public String getAnalyticsCategory() {
        return "task_delete_key";
    }

    public String[] keys;
    public String[] detectedKeys;
    public DeleteKeyTask(Context context, String key) {
        super(context);
        this.keys = new String[1];
        this.keys[0] = key;
    }

    public DeleteKeyTask(Context context, String[] keys) {
        super(context);
        this.keys = keys;
    }

    @Override
    public void performTask() throws TaskException, IOException, JSONException {
        try {
            if (keys.length == 1) {
                // URLEncoder uses form encoding, where a space becomes "+". Replacing "+" with
                // "%20" makes the key fit a path, so "my key" is sent as key/delete/my%20key.
                URL url = new URL(apiUrl, "key/delete/" + URLEncoder.encode(keys[0], "UTF-8").replace("+", "%20"));
                JSONObject result = session.request(url, null);
                String key = result.optString("key", null);
                if (key != null) {
                    this.detectedKeys = new String[1];
                    this.detectedKeys[0] = key;
                }
            } else {
                URL url = new URL(apiUrl, "key/delete");
                JSONObject params = new JSONObject();
                JSONArray array = new JSONArray();
                for (String k : keys) {
                    array.put(k);
                }
                params.put("keys", array);
                // Each reply element is read for "key" and "code"; entries with any other code are
                // left out without being reported.
                JSONArray result = session.requestArray(url, params);
                ArrayList<String> detectedKeys = new ArrayList<>();
                int count = result.length();
                for (int i = 0; i < count; i++) {
                    JSONObject object = result.optJSONObject(i);
                    String key = object.optString("key", null);
                    int code = object.optInt("code", 0);
                    if (code == HttpURLConnection.HTTP_OK) {
                        detectedKeys.add(key);
                    }
                }
                // This branch always assigns an array, possibly empty, so the null check below is
                // never triggered for it; an empty key list also lands here.
                this.detectedKeys = detectedKeys.toArray(new String[detectedKeys.size()]);
            }
        } catch (IOException e) {
            // Only a 404 recorded by the session becomes ERROR_NO_EXIST_KEY; other I/O errors
            // propagate unchanged.
            if (session.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
            } else {
                throw e;
            }
        }
        // Catches the single-key case where the reply had no "key".
        if (detectedKeys == null) {
            throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
        }
    }

    public static class DetailedState extends AuthBaseTask.DetailedState {
        public static final int ERROR_NO_EXIST_KEY = 522;
    }

    @Override
    public String stateToString(int state) {
        switch (state) {
            case DetailedState.ERROR_NO_EXIST_KEY:                  return "ERROR_NO_EXIST_KEY";
        }
        return super.stateToString(state);
    }

    @Override
    public Object getValue(int key) {
        switch (key) {
            case Value.DETECTED_KEYS:                   return detectedKeys;
        }
        return super.getValue(key);
    }

}
