package com.example.myapplication;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The phone's address on Wi-Fi, where WebServer answers. */
final class NetUtil {
    private NetUtil() {}

    /** The Wi-Fi IPv4 address as text, such as "192.168.1.20", or null when there is none. */
    static String ipAddress(Context c) {
        WifiManager wm = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) return null;
        // WifiInfo keeps the address's first byte in the lowest bits.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }
}
