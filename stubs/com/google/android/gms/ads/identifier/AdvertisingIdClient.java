package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id client, an ad service that cannot be had
 * here. It answers one random id, made once per process.
 */
public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    public static class Info {
        public String getId() {
            return ID;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }
}
