/*
 * Fakes an active, connected Wi-Fi network through Robolectric's shadow system services: the
 * connectivity manager reports Wi-Fi, and the Wi-Fi manager returns both connection info and a
 * DHCP record for the loopback host.
 */
package com.selsalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The phone on a Wi-Fi network at 127.0.0.1, as the app's network code reads it. */
public final class OnWifi {
	public static void connect(Application app) throws Exception {
		// The network is typed Wi-Fi, and both its detailed and coarse states are CONNECTED, so a
		// check on either state passes.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		// The DHCP record gives code that reads the address from DHCP rather than from WifiInfo
		// the same loopback host.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
	}
}
