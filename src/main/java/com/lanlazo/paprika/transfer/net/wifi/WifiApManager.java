package com.lanlazo.paprika.transfer.net.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * Turns the Wi-Fi hotspot on or off through the platform's hidden WifiManager method.
 */
public class WifiApManager {
    public static class WifiApSettings {
        public WifiConfiguration wifiConfig;

        public WifiApSettings(WifiConfiguration wifiConfig) {
            this.wifiConfig = wifiConfig;
        }
    }

    public static class WifiApController {
        public WifiApManager wifiApManager;

        public WifiApController(WifiApManager wifiApManager) {
            this.wifiApManager = wifiApManager;
        }
    }

    public WifiManager wifiManager;

    public WifiApManager(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    // False where the platform has no such method or refuses the call.
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            return false;
        }
    }
}
