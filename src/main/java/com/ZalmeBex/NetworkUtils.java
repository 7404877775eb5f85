package com.ZalmeBex;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Whether the device can reach a network.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when some network interface is up. The loopback one counts: the server of the tracks
     * may be on this machine.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the machine has no interfaces; that is
            // treated as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        // A SocketException while listing or querying the interfaces also ends here and counts as
        // no network.
        return false;
    }
}
