package com.selsalin.ui.event;

/**
 * Signaling events for the UI; SelsalinUIVideo finishes on release and starts audio on media
 * request.
 */
public interface ItfUISignalingHandler {
	public abstract void onReleaseComandReceived();
	public abstract void onMediaRequestReceived();
}
