/*
 * Drives one key's transfer session against the URL held in sessionToken. Each query posts the
 * action, key, relay flag, detail, any known files and any peer hosts, then folds the reply into
 * segmentCount, peerDeviceId, peerError, role, the chunk and file arrays, and state. setState
 * starts a transfer task when the state becomes "transfer": a local HTTP file server for the
 * passive role, a parallel downloader otherwise. On a final state it records the elapsed time
 * instead. setSessionToken must come before the first query, because performRequest builds its URL
 * from that value. cancel and setSpeedLimit reach whichever transfer task is current.
 */
package com.lanlazo.paprika.transfer.api;

import android.content.Context;

import com.lanlazo.paprika.transfer.http.OsInfo;
import com.lanlazo.paprika.transfer.http2.HttpFileServer;
import com.lanlazo.paprika.transfer.http2.ParallelDownloader;
import com.lanlazo.paprika.transfer.http2.TransferTask;
import com.lanlazo.paprika.transfer.net.ApiClient;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transfer session for one key with its session server (sessionToken). Each query sends the
 * action with the files known here and takes the state, role and file list of the reply.
 */
public class KeyQueryRequest extends ApiClient {
    public enum ConnectionRole { ACTIVE, PASSIVE, SERVER }

    public static class FileInfo {
        public String name;
        public long size;
        public long time;

        public FileInfo(String name, long size, long time) {
            this.name = name;
            this.size = size;
            this.time = time;
        }
    }

    public static class ChunkInfo {
        public String name;
        public String url;
        public long totalSize;
        public long offset;
        public long transferSize;
        /** Where the chunk ends: a file whose recorded offset reaches it is fully received. */
        public long position;

        public ChunkInfo(String name, String url, long totalSize, long offset, long transferSize) {
            this.name = name;
            this.url = url;
            this.totalSize = totalSize;
            this.offset = offset;
            this.transferSize = transferSize;
            // position starts at totalSize, so a file counts as fully received once its offset
            // reaches its whole size.
            this.position = totalSize;
        }
    }

    public Context context;
    public String key;
    public boolean relay;
    public String sessionToken;
    public String state;
    public String nextAction;
    public ConnectionRole role = ConnectionRole.SERVER;
    /**
     * Kept across replies that omit segment_count; starts at one segment.
     */
    public int segmentCount = 1;
    public boolean usingParallelTransfer;
    public boolean primary;
    /**
     * volatile, so a cancel set on one thread is seen by a thread that reads the flag.
     */
    public volatile boolean cancelled;
    public boolean noRetry;
    public boolean peerError;
    public String peerDeviceId;
    public List<String> peerHosts = new ArrayList<String>();
    public FileInfo[] fileInfos;
    public ChunkInfo[] chunks;
    public long[] chunkOffsets;
    public TransferTask transferTask;
    public long speedLimit;
    public long elapsedTime;

    public KeyQueryRequest(Context context, String key, boolean relay) {
        this.context = context;
        this.key = key;
        this.relay = relay;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void query(String action, String detail, OsInfo info) throws IOException, JSONException {
        // nextAction holds the last action sent, even when the request then throws.
        nextAction = action;
        performRequest(action, detail, info);
    }

    public void reportState(String state, String detail, OsInfo info) throws IOException, JSONException {
        query(state, detail, info);
    }

    public void notifyState(String state) throws IOException, JSONException {
        query(state, null, null);
    }

    public void performRequest(String action, String detail, OsInfo info) throws IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("action", action);
        params.put("key", key);
        params.put("relay", relay);
        // org.json's put with a null value removes the key, so a null detail sends no detail field
        // at all.
        params.put("detail", detail);
        // fileInfos stays null until a reply lists files; after that, each later query sends back
        // the files of the last reply.
        if (fileInfos != null) {
            JSONArray files = new JSONArray();
            for (FileInfo file : fileInfos) {
                files.put(new JSONObject().put("name", file.name).put("size", file.size).put("time", file.time));
            }
            params.put("file", files);
        }
        if (!peerHosts.isEmpty()) {
            params.put("peer_hosts", new JSONArray(peerHosts));
        }

        // request throws an IOException for a non-2xx status, which leaves every field below
        // unchanged.
        JSONObject reply = request(new URL(sessionToken), params, info);
        // segment_count and peer_device_id keep their current values when the reply omits them,
        // while peer_error goes back to false on every reply.
        segmentCount = reply.optInt("segment_count", segmentCount);
        peerDeviceId = reply.optString("peer_device_id", peerDeviceId);
        peerError = reply.optBoolean("peer_error", false);
        // Role names are matched upper-cased, e.g. "passive" becomes PASSIVE; a name that matches
        // no constant throws IllegalArgumentException out of the query.
        String roleName = reply.optString("role", null);
        if (roleName != null) {
            role = ConnectionRole.valueOf(roleName.toUpperCase(Locale.ENGLISH));
        }
        JSONArray files = reply.optJSONArray("file");
        // A reply with a file list replaces all three arrays together, so index i names the same
        // file in each.
        if (files != null) {
            chunks = new ChunkInfo[files.length()];
            fileInfos = new FileInfo[files.length()];
            chunkOffsets = new long[files.length()];
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String name = file.getString("name");
                // Size -1 marks an unknown size; offset and transferred default to 0. For example,
                // transferred 100000 for a.txt gives chunkOffsets[i] = 100000.
                long size = file.optLong("size", -1);
                chunks[i] = new ChunkInfo(name, file.optString("url", null), size, file.optLong("offset", 0), file.optLong("transferred", 0));
                fileInfos[i] = new FileInfo(name, size, file.optLong("time", 0));
                chunkOffsets[i] = chunks[i].transferSize;
            }
        }
        // State is set last, after role, so setState picks the transfer task from this reply's
        // role.
        setState(reply.optString("state", null));
    }

    public void setState(String state) {
        this.state = state;
        if ("transfer".equals(state)) {
            // The passive role waits for the peer to connect; the others download.
            transferTask = role == ConnectionRole.PASSIVE ? new HttpFileServer(context) : new ParallelDownloader(context);
            // The stored limit is applied at creation, since setSpeedLimit may have run before
            // this task existed.
            transferTask.setSpeedLimit(speedLimit);
        } else if ("complete".equals(state) || "fail".equals(state) || "cancel".equals(state)) {
            // startTime comes from ApiClient.
            elapsedTime = System.currentTimeMillis() - startTime;
        }
    }

    public void setSpeedLimit(long speedLimit) {
        this.speedLimit = speedLimit;
        // The field is read once into a local, so the null check and the call use the same task
        // even if the field is reassigned meanwhile.
        TransferTask transfer = transferTask;
        if (transfer != null) {
            transfer.setSpeedLimit(speedLimit);
        }
    }

    // Forgets the cached chunk list, so the next fetch asks the server again.
    public void updateCache() {
        chunkListCache = null;
    }

    public int getCount() {
        // Zero before any reply has listed files.
        return chunks != null ? chunks.length : 0;
    }

    public ChunkInfo getChunk(int index) {
        return chunks[index];
    }

    public int getFileCount() {
        return fileInfos != null ? fileInfos.length : 0;
    }

    public FileInfo getFile(int index) {
        return fileInfos[index];
    }

    @Override
    public void cancel() {
        // The flag goes up first, then ApiClient aborts the open connection, then the current
        // transfer task is cancelled.
        cancelled = true;
        super.cancel();
        TransferTask transfer = transferTask;
        if (transfer != null) {
            transfer.cancel();
        }
    }
}
