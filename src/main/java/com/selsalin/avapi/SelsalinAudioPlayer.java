/*
 * Plays received audio through native code behind one shared instance whose state moves from READY
 * to PLAYING, toggles with MUTE, and ends at STOPPED. getInstance throws away a stopped or failed
 * instance and builds a fresh one, which initializes the native player, while the static
 * AudioThread is created once and kept across instances.
 */
package com.selsalin.avapi;

import android.util.Log;

import com.selsalin.avapi.support.AudioThread;
import com.selsalin.avapi.support.SelsalinGlobals;

import java.net.InetAddress;

public class SelsalinAudioPlayer {
	public enum selsalinPlayerState {
		NOT_INIT,
		INTERNAL_ERROR,
		READY,
		PLAYING,
		MUTE,
		STOPPED
	}
	

	private static SelsalinAudioPlayer m_instance = null;
	private static AudioThread mAudioThread = null;
	private selsalinPlayerState playerState = selsalinPlayerState.NOT_INIT;

	private SelsalinAudioPlayer() {
		
		m_instance = this;
		
		nativeAudioPlayerInit();
	}

	public static SelsalinAudioPlayer getInstance() {
		// A STOPPED or INTERNAL_ERROR instance is discarded here, so after stop the next call
		// returns a new object.
		if(m_instance != null && (m_instance.playerState == selsalinPlayerState.STOPPED || m_instance.playerState == selsalinPlayerState.INTERNAL_ERROR)) {
			SelsalinAudioPlayer.reset();
		}

		if(m_instance == null) {
			SelsalinGlobals.LoadNativeLibraries();
			m_instance = new SelsalinAudioPlayer();
			m_instance.playerState = selsalinPlayerState.READY;
		}

		if(mAudioThread == null) {
			mAudioThread = new AudioThread();
			Log.i(SelsalinGlobals.TAG_PLAYER, "[AUDIO] Audio thread initialized");
		}

		return m_instance;
	}

	private static void reset() {
		m_instance.playerState = selsalinPlayerState.NOT_INIT;
		m_instance = null;
	}
	
	public int playAudio(InetAddress ipaddr, int udpport) {
		Log.i(SelsalinGlobals.TAG_PLAYER, "[AUDIO] Audio Playing request " + ipaddr + "/" + udpport);

		// Only a READY player with an address and positive port starts; a second call while
		// PLAYING returns -1.
		if(playerState == selsalinPlayerState.READY && ipaddr != null && udpport > 0) {
			playerState = selsalinPlayerState.PLAYING;
			nativeAudioPlayerStart(ipaddr.getHostAddress(), udpport);
			return 0;
		}
		else {
			return -1;
		}
	}

	public boolean isPlaying() {
		return (playerState == selsalinPlayerState.PLAYING || playerState == selsalinPlayerState.MUTE);
	}
	
	public int mute() {
		if(playerState == selsalinPlayerState.PLAYING) {
			playerState = selsalinPlayerState.MUTE;
			nativeAudioPlayerPause(1);
		} else if(playerState == selsalinPlayerState.MUTE) {
			playerState = selsalinPlayerState.PLAYING;
			nativeAudioPlayerPause(0);
		} else
			return -1;

		return 0;
	}

	/**
	 * Unlike mute it never unmutes: returns 1 when already muted, -1 outside PLAYING or MUTE.
	 */
	public int forceMute() {
		if(playerState == selsalinPlayerState.PLAYING) {
			playerState = selsalinPlayerState.MUTE;
			nativeAudioPlayerPause(1);
		} else if(playerState == selsalinPlayerState.MUTE) {
			return 1;
		} else
			return -1;

		return 0;
	}

	/**
	 * Works from any state and always returns 0.
	 */
	public int stop() {
		Log.i(SelsalinGlobals.TAG_PLAYER, "[AUDIO] Audio Stopping request");
		playerState = selsalinPlayerState.STOPPED;

		nativeAudioPlayerStop();
		return 0;
	}

	private native void nativeAudioPlayerInit();
	private native void nativeAudioPlayerStart(String ip, int udpport);
	private native void nativeAudioPlayerPause(int pause);
	private native void nativeAudioPlayerStop();
}
