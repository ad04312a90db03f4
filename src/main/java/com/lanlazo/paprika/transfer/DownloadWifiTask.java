/*
 * Receives over the local network from a known host: prepareRequest skips the key search, targets
 * that host's API on port 4174 in direct mode, and network waiting and authentication do nothing.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.net.Uri;

import com.lanlazo.paprika.transfer.api.KeyQueryRequest;

import java.util.Locale;

public class DownloadWifiTask extends DownloadTask {

    public String host;

    /**
     * Passes no folder, so run() falls back to the default one.
     */
    public DownloadWifiTask(Context context, String host) {
        this(context, null, host);
    }

    public DownloadWifiTask(Context context, Uri downloadPath, String host) {
        super(context, null, downloadPath);
        this.host = host;
    }

    @Override
    public void prepareRequest() {
        sessionToken = String.format(Locale.ENGLISH, "http://%s:%d/api/",
                host, 4174);
        mode = TransferTask.Mode.DIRECT;
    }

    @Override
    public String getAnalyticsCategory() {
        return "recv_wifi";
    }

    @Override
    public KeyQueryRequest createSession(String name) {
        return new KeyQueryRequest(context, name, false);
    }

    @Override
    public void waitForNetwork() {
    }

    @Override
    public void ensureAuthenticated() {
    }
}
