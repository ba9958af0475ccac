package com.selsalin.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import android.net.wifi.WifiManager;

/**
 * Host fix, not a stand-in: Robolectric builds WifiLock and MulticastLock without their binder, so
 * their own toString (which the app logs when it takes or frees the locks) throws. These shadows keep
 * Robolectric's lock behaviour and give toString a plain text.
 */
public class ShadowWifiLocks {

	@Implements(WifiManager.WifiLock.class)
	public static class WifiLock extends ShadowWifiManager.ShadowWifiLock {
		@Implementation
		public String toString() {
			return "WifiLock{ " + Integer.toHexString(System.identityHashCode(this)) + (isHeld() ? "; held" : "") + " }";
		}
	}

	@Implements(WifiManager.MulticastLock.class)
	public static class MulticastLock extends ShadowWifiManager.ShadowMulticastLock {
		@Implementation
		public String toString() {
			return "MulticastLock{ " + Integer.toHexString(System.identityHashCode(this)) + (isHeld() ? "; held" : "") + " }";
		}
	}
}
