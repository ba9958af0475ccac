package com.selsalin.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.selsalin.avapi.SelsalinAudioPlayer;

/**
 * Stand-in for the native half of SelsalinAudioPlayer (the RTP audio receiver/decoder is not in the
 * project): a Robolectric shadow of its native methods. It accepts init, start, pause and stop;
 * nothing is received or played.
 */
@Implements(SelsalinAudioPlayer.class)
public class ShadowSelsalinAudioPlayer {

	@Implementation
	protected void nativeAudioPlayerInit() {
	}

	@Implementation
	protected void nativeAudioPlayerStart(String ip, int udpport) {
	}

	@Implementation
	protected void nativeAudioPlayerPause(int pause) {
	}

	@Implementation
	protected void nativeAudioPlayerStop() {
	}
}
