/*
 * Reports tunnel state changes through one callback, whose enum's five states have ordinals 0 to
 * 4, as commented.
 */
package com.selsalin.core.event;

public interface SelsalinTunnelEvent {

	public enum SelsalinTunnel_status {
		NO_TUNNEL_CONNECTION,			// 0
		TUNNEL_CONNECTION,				// 1
		TUNNEL_INFO,					// 2
		NO_MUG_CONNECTION,				// 3
		MUG_CONNECTED,					// 4
    }

	public void tunnelStateChanged(SelsalinTunnel_status status);
}
