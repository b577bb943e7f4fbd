/*
 * Scans the device's network interfaces for one that is up and is not loopback. It makes no
 * connection, so true does not mean a host can be reached.
 */
package com.cyderel.liwhdi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Reached when no interface qualifies, when the enumeration is null, or after a
		// SocketException.
		return false;
	}
}
