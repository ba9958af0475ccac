package com.selsalin.stubs;

import org.robolectric.annotation.Implements;

import com.selsalin.avapi.SelsalinAudioGrabber;

/**
 * Stand-in for the native half of SelsalinAudioGrabber (its JNI library is not in the project): a Robolectric
 * shadow of its native methods.
 */
@Implements(SelsalinAudioGrabber.class)
public class ShadowSelsalinAudioGrabber {
}
