package com.selsalin.stubs;

import org.robolectric.annotation.Implements;

import com.selsalin.avapi.SelsalinAudioPlayer;

/**
 * Stand-in for the native half of SelsalinAudioPlayer (its JNI library is not in the project): a Robolectric
 * shadow of its native methods.
 */
@Implements(SelsalinAudioPlayer.class)
public class ShadowSelsalinAudioPlayer {
}
