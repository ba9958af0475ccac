/*
 * Reports on the device's network link and, from that, picks the addresses, ports, bitrate and
 * timeout used to reach a server. The connectivity checks read the active NetworkInfo from the
 * system ConnectivityManager. The per-connection getters share one rule: the local settings apply
 * only while the active network is connected Wi-Fi and force_remote is false, and the remote
 * settings apply otherwise. The local IP and netmask come either from the Wi-Fi manager or from
 * SelsalinUtils ethernet helpers, chosen by user settings and link type.
 */
package com.selsalin.avapi.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selsalin.core.SelsalinEngine;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

public class ConnectivityInfo {
	
	/**
	 * Local timeout for getConnTimeout is 1000*5 = 5000 ms; the remote one is 1000*15 = 15000 ms.
	 */
	private static final int LOCAL_TIMEOUT		= 1000*5;//Milliseconds
	private static final int REMOTE_TIMEOUT		= 1000*15;//Milliseconds
	/**
	 * Returned by getBitrate in the local case; the remote case reads the user setting instead.
	 */
	private static final int LOCAL_BITRATE		= 1000;
	
	/**
	 * May return null when no network is active; the static checks below test for that and skip a
	 * null context before getting here.
	 */
	public static NetworkInfo getNetworkInfo(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context){
    	boolean ret_val = false;
    	if(context !=null) {
    		NetworkInfo ni = getNetworkInfo(context);
    		if(ni != null && ni.isConnected()) 
    			ret_val = true;
    	}
        return ret_val;
    }

    public static boolean isConnectedWifi(Context context){
    	boolean ret_val = false;
    	if(context !=null) {
    		NetworkInfo ni = getNetworkInfo(context);
    		// Only the active network is examined, so a connected Wi-Fi network that is not the
    		// active one still gives false.
    		ret_val = ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    	}
    	return ret_val;
    }

    public static boolean isConnectedMobile(Context context){
    	boolean ret_val = false;
    	if(context !=null) {
    		NetworkInfo ni = getNetworkInfo(context);
    		ret_val = ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    	}
    	return ret_val;
    }

    public static boolean isConnectedFast(Context context){
    	boolean ret_val = false;
    	if(context !=null){
    		NetworkInfo info = getNetworkInfo(context);
    		// Speed is judged from the active network's type and subtype; a null context, no
    		// active network or a disconnected one gives false.
    		if(info != null && info.isConnected()) ret_val = isConnectionFast(info.getType(),info.getSubtype());
    	}
    	return ret_val;
    }

    /**
     * Unlike the static checks, this scans every network the manager reports and matches type
     * names ignoring case, so any connected Wi-Fi or mobile network makes it true.
     */
    public boolean haveNetworkConnection(Context context){
    	boolean haveConnectedWifi = false;
    	boolean haveConnectedMobile = false;
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    	for (NetworkInfo ni : netInfo) {
    		if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected())
    			haveConnectedWifi = true;
    		if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected())
    			haveConnectedMobile = true;
    	}
    	return haveConnectedWifi || haveConnectedMobile;
    }

    public static boolean isConnectionFast(int type, int subType){
    	// Every branch reassigns this. Wi-Fi is always fast, any other non-mobile type is slow,
    	// and for mobile the subtype decides, e.g. EDGE gives false and LTE gives true; unlisted
    	// subtypes fall to the default and count as slow.
    	boolean ret_val = true;
    	if(type==ConnectivityManager.TYPE_WIFI){
    		ret_val = true;
    	}else if(type==ConnectivityManager.TYPE_MOBILE){
    		switch(subType){
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	        	ret_val = false; // ~ 50-100 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	        	ret_val = false; // ~ 14-64 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	        	ret_val = false; // ~ 50-100 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	        	ret_val = true; // ~ 400-1000 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	        	ret_val = true; // ~ 600-1400 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	        	ret_val = false; // ~ 100 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	        	ret_val = true; // ~ 2-14 Mbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	        	ret_val = true; // ~ 700-1700 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	        	ret_val = true; // ~ 1-23 Mbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	        	ret_val = true; // ~ 400-7000 kbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_EHRPD:
	        	ret_val = true; // ~ 1-2 Mbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_EVDO_B:
	        	ret_val = true; // ~ 5 Mbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_HSPAP:
	        	ret_val = true; // ~ 10-20 Mbps
	            break;
	        case TelephonyManager.NETWORK_TYPE_IDEN:
	        	ret_val = false; // ~25 kbps 
	            break;
	        case TelephonyManager.NETWORK_TYPE_LTE:
	        	ret_val = true; // ~ 10+ Mbps
	            break;
	        default:
	        	ret_val = false;
	        }
    	}else{
    		ret_val = false;
    	}
    	return ret_val;
    }
	   	
	public static String getLocalIpAddress() {
		String ip = null;
		try {
			// The ethernet helper is used when the extender setting is on, the Wi-Fi setting is
			// off, or mobile is connected without Wi-Fi; otherwise the Wi-Fi address int is turned
			// into text by intToIp.
			if(UiUnitSettings.getUseVipExtender() || UiSettings.getWifiSetting() == false || 
					(ConnectivityInfo.isConnectedMobile(SelsalinGlobals.appContext) && ConnectivityInfo.isConnectedWifi(SelsalinGlobals.appContext) == false ) 		) {
				ip = SelsalinUtils.getEthIPAddress(true);
			}else {
				WifiManager wifiManager = (WifiManager) SelsalinEngine.getCurrentCtx().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				ip = SelsalinUtils.intToIp(ipAddress);
			}
		} catch (Exception ex) {
			// Failures are only logged, so callers receive null and must handle it.
			Log.e("SelsalinVipDroid", ex.toString());
		}
		return ip;
	}

	public static String getLocalNetmaskAddress() {
		String ip = null;
		// Same source choice as getLocalIpAddress, but with no catch, so exceptions reach the
		// caller.
		if(UiUnitSettings.getUseVipExtender() || UiSettings.getWifiSetting() == false || 
					(ConnectivityInfo.isConnectedMobile(SelsalinGlobals.appContext) && ConnectivityInfo.isConnectedWifi(SelsalinGlobals.appContext) == false)	
		) {
			ip = SelsalinUtils.getEthNetmask(true);
		}else {
			WifiManager wifi = (WifiManager) SelsalinEngine.getCurrentCtx().getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpinfo =wifi.getDhcpInfo(); 
			// Without DHCP info the ethernet netmask is the fallback even on the Wi-Fi path.
			if (dhcpinfo == null){
				ip = SelsalinUtils.getEthNetmask(true);
			}else {
				ip = SelsalinUtils.intToIp(dhcpinfo.netmask);
			}
		}
		return ip;
	}
	
	/**
	 * On failure this returns an empty string, never null. It posts a user-visible message only
	 * while the current activity is SelsalinUIMain or UiSettings.
	 */
	public static String getResolvedServerIp(boolean force_remote) {
		String res = "";
		try {
			InetAddress address;
			// The local server hostname is resolved only on Wi-Fi when not forced remote;
			// otherwise the remote hostname is.
			if((ConnectivityInfo.isConnectedWifi(SelsalinGlobals.appContext)) && (!force_remote))  
				address = getHostIPv4ByName(UiUnitSettings.getServerIp());	
			else
				address = getHostIPv4ByName(UiUnitSettings.getRemoteServerIp());
			// An unresolvable host or one with no IPv4 address throws from getHostIPv4ByName into
			// the catch, leaving res empty.
			res = address.getHostAddress();
			Log.i("SelsalinTUNNEL", "[TUNNEL ADDRESS] resolved IP: " + res + " isRemote: " + force_remote);	
		}catch(Exception ex) {
			if ((SelsalinEngine.getCurrentActivityCtx() instanceof SelsalinUIMain) || (SelsalinEngine.getCurrentActivityCtx() instanceof UiSettings)) {
				if (force_remote)
					SelsalinEngine.sendMessageToHandler("noremotehostname");
				else
					SelsalinEngine.sendMessageToHandler("nolocalhostname");
			}
			Log.e("SelsalinTUNNEL", "[TUNNEL ADDRESS] IP ADDR NOT RESOLVED isRemote: " + force_remote  + " exception: " + ex.getMessage());
		}
		return res;
	}
	
	public static InetAddress getHostIPv4ByName(String hostname) throws UnknownHostException {
	    InetAddress ipv4 = null;
	    // Throws UnknownHostException when the name cannot be resolved; otherwise the first IPv4
	    // address in the returned order wins and IPv6 entries are skipped.
	    InetAddress[] addresses = InetAddress.getAllByName(hostname);
	    for (InetAddress ia : addresses) {
	        if (InetAddressUtils.isIPv4Address(ia.getHostAddress())) {
	            ipv4 = ia;
	            break;
	        }
	    }
	    // Reached when every resolved address is IPv6, giving callers the same exception type as
	    // an unknown host.
	    if (ipv4 == null)
	        throw new UnknownHostException("No IPv4 Found");

	    return ipv4;
	}

	public static byte[] getOwnIp(boolean force_remote) {
         byte[] ret_val={0,0,0,0};
         if ((isConnectedWifi(SelsalinGlobals.appContext)) && (!force_remote)) {
        	 WifiManager wifiManager = (WifiManager) SelsalinEngine.getCurrentCtx().getSystemService(Context.WIFI_SERVICE);
             WifiInfo wifiInfo = wifiManager.getConnectionInfo();
             ret_val = SelsalinUtils.toBytes(wifiInfo.getIpAddress());
         }    	
    return ret_val;
	}
	
	public static int getServerPort(boolean force_remote) {
		return ((isConnectedWifi(SelsalinGlobals.appContext) && (!force_remote)) ? UiUnitSettings.getServerPortSetting() : UiUnitSettings.getRemoteServerPortSetting());
	}

	public static int getUdpServerPort(boolean force_remote) {
		// In the local case this returns the same port setting as getServerPort; only the remote
		// case has its own UDP port setting.
		return ((isConnectedWifi(SelsalinGlobals.appContext) && (!force_remote)) ? UiUnitSettings.getServerPortSetting() : UiUnitSettings.getRemoteUdpServerPortSetting());
	}

	public static int getBitrate(boolean force_remote) {
		return ((isConnectedWifi(SelsalinGlobals.appContext) && (!force_remote)) ? LOCAL_BITRATE: UiUnitSettings.getRemoteBitrate());
	}

	public static int getConnTimeout (boolean force_remote) {
		// For example, on Wi-Fi with force_remote false this gives 5000 ms; on mobile, or with
		// force_remote true, 15000 ms.
		return ((isConnectedWifi(SelsalinGlobals.appContext) && (!force_remote)) ? LOCAL_TIMEOUT: REMOTE_TIMEOUT);		
	}

	public static boolean isRemoteConnection(boolean force_remote) {
		// Exact negation of the local condition used by the getters above, so it agrees with their
		// choice of remote settings.
		return (!isConnectedWifi(SelsalinGlobals.appContext)) || (force_remote);		
	}
}
