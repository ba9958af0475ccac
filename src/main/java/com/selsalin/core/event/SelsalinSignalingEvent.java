/*
 * Callback contract for signaling: message ids, capability set updates, address pairs and media
 * requests.
 */
package com.selsalin.core.event;

public interface SelsalinSignalingEvent {
	
	public void messageReceived(int message_id);
	public void addCurrentCapability(int cap);
	public void	resetCapability();
	public void vipAddressReceived(String vip, String subaddr);
	public void mediaRequestReceived();
}
