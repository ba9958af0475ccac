package com.selsalin.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.selsalin.avapi.SelsalinAudioGrabber;

/**
 * Stand-in for the native half of SelsalinAudioGrabber (the ffmpeg/RTP audio encoder is not in the
 * project): a Robolectric shadow of its native methods. It accepts the encoder setup, the RTP
 * destination, the samples, pause and stop; nothing is encoded or sent.
 */
@Implements(SelsalinAudioGrabber.class)
public class ShadowSelsalinAudioGrabber {

	@Implementation
	protected void setBetaLevel(int betaLevel) {
	}

	@Implementation
	protected void setClipLevel(int clipLevel) {
	}

	@Implementation
	protected void nativeAudioGrabberPause(int pause) {
	}

	@Implementation
	protected void jniInitAudioGrabberFFMpeg(float gainVolume) {
	}

	@Implementation
	protected void jniInitAudioGrabberRTP(String ip, int udpport) {
	}

	@Implementation
	protected void jniSetAudioSample(short[] samples, int len) {
	}

	@Implementation
	protected void jniStopAll() {
	}

	@Implementation
	protected void jniCheck() {
	}
}
