package com.selsalin.avapi.support;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.TimerTask;

/**
 * A TimerTask, so it can be scheduled repeatedly; each run sends one datagram.
 */
public class UdpPacketSender extends TimerTask {
	private static final int CRP_PORT	= 24100;//Takes care of IP converter (Non E' detto che stia in ascolto)	
	
	@Override
	public void run() {		
		sendPing();
	}
	
	public static void sendPing() {
		try {
			// The packet goes to this device's own local address on port 24100. Any failure is
			// only logged and never rethrown.
			String host = SelsalinUtils.getLocalIpAddress();

			int port = CRP_PORT;
			
			byte[] message = "Wakeup and walk".getBytes();

			// Get the internet address of the specified host
			InetAddress address = InetAddress.getByName(host);
				
			// Initialize a datagram packet with data and address
			DatagramPacket packet = new DatagramPacket(message, message.length, address, port);
				
			// Create a datagram socket, send the packet through it, close it.
			DatagramSocket dsocket = new DatagramSocket();
			try {
				dsocket.send(packet);
			} finally {
				dsocket.close();
			}
			Log.i("SelsalinSIGNALING", "[PWM] Wakeup message sent!");
		} catch(Exception ex) {
			ex.printStackTrace();
			Log.e("SelsalinSIGNALING", "[PWM] Wakeup message NOT sent: " + ex.getMessage());
		}
	}
}
