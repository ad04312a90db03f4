/*
 * Checks that the hotspot enabler passes its configuration through WifiApManager to the platform's
 * Wi-Fi manager. First, on the Robolectric platform, the request is refused and the enabler still
 * runs without throwing. Then the manager's wifiManager field is swapped for a subclass that
 * records the call. On that platform the same configuration object must arrive with enabled set to
 * true.
 */
package com.lanlazo.paprika.transfer.wifi.hotspot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lanlazo.paprika.transfer.net.wifi.WifiApManager;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiApEnablerTest {

    /** A platform that still has the hidden hotspot switch. */
    public static class HotspotWifiManager extends WifiManager {
        public WifiConfiguration config;
        public boolean enabled;

        public HotspotWifiManager(Context context) {
            // The proxy gives 0 for methods that return int and null for all others. Returning
            // null for a primitive return type would throw a NullPointerException when unboxed, so
            // the 0 matters.
            super(context, (IWifiManager) Proxy.newProxyInstance(IWifiManager.class.getClassLoader(),
                    new Class<?>[] { IWifiManager.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null),
                    Looper.getMainLooper());
        }

        /**
         * Has the signature of the hidden platform switch. It keeps its arguments for the
         * assertions and reports success.
         */
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            this.config = config;
            this.enabled = enabled;
            return true;
        }
    }

    @Test
    public void enablerTurnsTheHotspotOnThroughThePlatformWhereItHasTheSwitch() {
        Context context = RuntimeEnvironment.getApplication();
        WifiConfiguration config = new WifiConfiguration();
        WifiApManager manager = new WifiApManager(context);

        // SDK 35 has no setWifiApEnabled: the request is refused, not thrown.
        assertFalse(manager.setWifiApEnabled(config, true));
        // Only needs to complete without an exception on the platform that refuses the request.
        new WifiApEnabler(new WifiApManager.WifiApSettings(config), new WifiApManager.WifiApController(manager)).run();

        HotspotWifiManager platform = new HotspotWifiManager(context);
        // Swaps the platform under the existing manager, so the second enabler goes through the
        // same WifiApManager code path.
        manager.wifiManager = platform;
        new WifiApEnabler(new WifiApManager.WifiApSettings(config), new WifiApManager.WifiApController(manager)).run();
        assertTrue(platform.enabled);
        assertSame(config, platform.config);
    }
}
