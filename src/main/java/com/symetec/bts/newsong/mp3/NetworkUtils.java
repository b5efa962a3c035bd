package com.symetec.bts.newsong.mp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    // Needs no Context: any interface up other than loopback counts as a network.
    static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                final NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces can't be listed, so none is known to be up
        }
        return false;
    }
}
