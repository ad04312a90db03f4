package com.lanlazo.paprika.transfer.net;

import android.util.Base64;

import com.lanlazo.paprika.transfer.AuthTokenValue;
import com.lanlazo.paprika.transfer.http.OsInfo;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP with the service. Each call POSTs a JSON body (GET for a fetch without params),
 * keeps the status in responseCode and the reply object in responseBody, and throws an
 * IOException for a status other than 2xx.
 */
public class ApiClient {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS).build();

    public String apiKey;
    public long startTime;
    public AuthTokenValue authToken;
    public int responseCode;
    public JSONObject responseBody;
    public Map<String, String> headers = new HashMap<String, String>();
    public JSONObject chunkListCache;
    /** Read timeout in seconds for a long poll; 0 keeps the default. */
    public int longPollTimeout;
    public volatile Call call;

    public JSONObject request(URL url, JSONObject params, OsInfo... infos) throws IOException, JSONException {
        return new JSONObject(send(url, body(params, infos), true));
    }

    public JSONArray requestArray(URL url, JSONObject params, OsInfo... infos) throws IOException, JSONException {
        return new JSONArray(send(url, body(params, infos), true));
    }

    // Answers from chunkListCache while it is set; callers clear it to ask again.
    public JSONObject fetch(URL url, JSONObject params) throws IOException, JSONException {
        if (chunkListCache == null) {
            chunkListCache = params == null ? new JSONObject(send(url, null, false)) : request(url, params);
        }
        return chunkListCache;
    }

    // The params (a new object when null) with every info added; null when there is nothing to send.
    public String body(JSONObject params, OsInfo... infos) throws JSONException {
        JSONObject body = params != null ? params : new JSONObject();
        boolean any = params != null;
        if (infos != null) {
            for (OsInfo info : infos) {
                if (info != null) {
                    info.toJSON(body);
                    any = true;
                }
            }
        }
        return any ? body.toString() : null;
    }

    public String send(URL url, String body, boolean post) throws IOException {
        responseCode = 0;
        Request.Builder builder = new Request.Builder().url(url);
        if (post) {
            builder.post(RequestBody.create(JSON_TYPE, body != null ? body : ""));
        }
        if (apiKey != null) {
            builder.header("Api-Key", apiKey);
        }
        if (authToken != null && authToken.getToken() != null) {
            builder.header("Authorization", "Bearer " + authToken.getToken());
        } else if (authToken != null && authToken.getDeviceId() != null) {
            String credentials = authToken.getDeviceId() + ":" + authToken.getDevicePassword();
            builder.header("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getValue() != null) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        OkHttpClient client = longPollTimeout > 0
                ? CLIENT.newBuilder().readTimeout(longPollTimeout, TimeUnit.SECONDS).build() : CLIENT;
        call = client.newCall(builder.build());
        try (Response response = call.execute()) {
            String text = response.body().string();
            responseCode = response.code();
            try {
                responseBody = new JSONObject(text);
            } catch (JSONException e) {
                responseBody = new JSONObject();
            }
            if (!response.isSuccessful()) {
                throw new IOException(responseBody.optString("error", "HTTP " + responseCode));
            }
            return text;
        }
    }

    /** Aborts the open connection; safe from any thread. */
    public void disconnect() {
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    public void cancel() {
        disconnect();
    }
}
