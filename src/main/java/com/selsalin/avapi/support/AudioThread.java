package com.selsalin.avapi.support;

/**
 * Handle of the native player's audio thread, created once by SelsalinAudioPlayer; the playback
 * itself runs in the native layer.
 */
public class AudioThread {
	public AudioThread() {
	}
}
