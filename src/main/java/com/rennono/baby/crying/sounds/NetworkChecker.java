/*
 * Walks the system interfaces and stops at the first that qualifies; a SocketException while
 * reading them gives false.
 */
package com.rennono.baby.crying.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface, other than loopback, that is up and has
 * an address.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when the device has none, which the null check
			// treats as no network.
			while ( ( interfaces != null ) && interfaces.hasMoreElements() ) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				// An interface that is up but has no address yet does not count.
				if ( networkInterface.isUp() && ! networkInterface.isLoopback() && networkInterface.getInetAddresses().hasMoreElements() ) {
					return true;
				}
			}
		} catch ( SocketException e ) {
			// no interfaces can be read, so there is no network to use
		}
		return false;
	}
}
