/*
 * Scans the network interfaces at each call without caching. Any interface that is up and not
 * loopback counts, and a SocketException counts as no network; no host is contacted.
 */
package com.torvalin.djviraltiktok;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells, at each call, whether a network interface other than loopback is up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
