/*
 * Answers three questions about the device's network state, each reading Android system services
 * through the context SDKCore returns. isNetworkAvailable counts networks that are up or coming
 * up, isAirplaneModeOn reads a system setting, and getLocalIpAddress tries the Wi-Fi address, then
 * the network interfaces, then a fixed default. The class keeps no state of its own; it only
 * writes log lines through SdkLog under TAG.
 */
package com.paypal.merchant.sdk.currency;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.format.Formatter;

import com.paypal.merchant.sdk.core.SDKCore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    /**
     * Are there any network connections available
     *
     * @return true there is an active connection
     */
    public static boolean isNetworkAvailable() {
        // Counts every network in the CONNECTED or CONNECTING state, so a network that is still
        // coming up already makes the result true.
        int availableCount = 0;
        ConnectivityManager cm = (ConnectivityManager) SDKCore.getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo lists disconnected networks as well, and each one is logged with its
        // type, subtype and state before the state test.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            SdkLog.error(TAG, "networkAvailable: network " + info.getTypeName() + " subtype " + info.getSubtypeName() + " state " + info.getState());
            NetworkInfo.State state = info.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                availableCount++;
            }
        }
        // Logged only when no network qualified.
        if (availableCount == 0) {
            SdkLog.debug(TAG, "no network available");
        }
        return (availableCount > 0);
    }

    /**
     * Getter for the airplane mode
     *
     * @return true if in airplane mode
     */
    public static boolean isAirplaneModeOn() {
            // The setting is read as an int with a default of 0, so a missing setting counts as
            // off and any nonzero value counts as on.
            if (Settings.System.getInt(SDKCore.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                SdkLog.debug(TAG,"getAirplaneMode: airplane mode is on");
                return true;
            } else {
                return false;
            }


    }

    /**
     * Get the local IP address
     */
    public static String getLocalIpAddress() {
            // Returned when neither source gives an address, including when enumerating the
            // interfaces throws a SocketException.
            String defaultResult = "10.0.0.1";

            // First try using wifi manager
            try {
                WifiManager wm = (WifiManager) SDKCore.getContext().getSystemService(android.content.Context.WIFI_SERVICE);
                final WifiInfo connectionInfo = wm.getConnectionInfo();
                // An address of 0 means Wi-Fi has none, so the scan below runs; any exception from
                // the Wi-Fi lookup also falls through to that scan.
                final int ipAddress = connectionInfo.getIpAddress();
                if (ipAddress != 0) {
                    return Formatter.formatIpAddress(ipAddress);
                }
            } catch (Exception e) {
                // ignore exception, and resolve using network interface
            }

            // Fall back to the first non-loopback IPv4 address of any interface
            try {
                // Returns the first IPv4 address that is not loopback, in enumeration order; IPv6
                // addresses are skipped, so interfaces with only IPv6 addresses lead to the
                // default.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress instanceof Inet4Address) {
                            if (!inetAddress.isLoopbackAddress()) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                return defaultResult;
            }

        return defaultResult;

    }

}
