/*
 * Describes how other devices can reach this one on the local network. fromContext reads the
 * active connection, collects the IPv4 addresses of its interfaces, puts the Wi-Fi address first
 * and asks HttpFileServer for a free port. toJSON writes those fields after os_type.
 */
package com.lanlazo.paprika.transfer.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanlazo.paprika.transfer.http2.HttpFileServer;
import com.lanlazo.paprika.transfer.net.NetworkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkDeviceInfo extends OsInfo {
	public String networkType;
	public String bssid;
	public String deviceIps[];	
	/**
	 * Stays 8080 only when fromContext returns before it reaches findFreePort.
	 */
	public int listenPort = 8080;
	
	static public NetworkDeviceInfo fromContext(Context context) {
		NetworkDeviceInfo result = new NetworkDeviceInfo();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the result has a null type, BSSID and
		// address list.
		if (connectivityManager == null) return result;
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) return result;

		ArrayList<String> deviceIp = new ArrayList<String>();
		// Any exception while enumerating is swallowed, which keeps the addresses gathered so far.
		try {
			for (Enumeration< NetworkInterface > enumNetwork = NetworkInterface.getNetworkInterfaces(); enumNetwork.hasMoreElements();) {
				NetworkInterface network = enumNetwork.nextElement();
				for (Enumeration< InetAddress > enumIpAddr = network.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress ipAddr = enumIpAddr.nextElement();
					// Skips non-IPv4 and loopback addresses, and every address on an interface
					// whose display name contains "rmnet".
					if (!(ipAddr instanceof Inet4Address) || ipAddr.isLoopbackAddress() || network.getDisplayName().contains("rmnet")) continue;
					deviceIp.add(ipAddr.getHostAddress());
				}
			}
		} catch(Exception e) {
		}
		
		// Connection types other than Wi-Fi, mobile and Ethernet leave networkType null.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			result.networkType = "wifi";
			result.bssid = wifiInfo.getBSSID();
			String wifiIpString = NetworkUtils.intToInetAddress(wifiInfo.getIpAddress()).getHostAddress();
			if (wifiIpString != null && !deviceIp.contains(wifiIpString)) {
				// The Wi-Fi address goes to index 0 so it is listed first. An address that was
				// already collected is not added twice.
				deviceIp.add(0, wifiIpString);
			}
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			result.networkType = "mobile";
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
			result.networkType = "ethernet";
		}
		
		result.deviceIps = deviceIp.toArray(new String[deviceIp.size()]);
		result.listenPort = HttpFileServer.findFreePort();
		return result;
	}
	
	@Override
	public void toJSON(JSONObject result) throws JSONException {
		super.toJSON(result);
		result.put("network_type", networkType);
		result.put("bssid", bssid);
		result.put("listen_port", listenPort);
		
		// device_ip is left out when there are no addresses. A null network_type or bssid is
		// dropped too, because org.json's put removes the key for a null value.
		if (deviceIps != null && deviceIps.length > 0) {
			JSONArray deviceIpsJSONArray = new JSONArray();
			for (String deviceIp : deviceIps) {
				deviceIpsJSONArray.put(deviceIp);
			}
			result.put("device_ip", deviceIpsJSONArray);
		}
	}
}
