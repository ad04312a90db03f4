package com.lanlazo.paprika.transfer.net;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class NetworkUtils {

    // True when the host is an IPv4 or IPv6 literal, so there is no name to resolve.
    public static boolean isIpDomain(URL url) {
        String host = url.getHost();
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":");
    }

    // Android's Wi-Fi address is an int with the first byte lowest.
    public static InetAddress intToInetAddress(int address) {
        byte[] bytes = { (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24) };
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
    }
}
