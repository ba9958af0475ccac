package com.selsalin.stubs;

import org.robolectric.annotation.Implements;

import com.selsalin.avapi.support.SelsalinSignaling;

/**
 * Stand-in for the native half of SelsalinSignaling (its JNI library is not in the project): a Robolectric
 * shadow of its native methods.
 */
@Implements(SelsalinSignaling.class)
public class ShadowSelsalinSignaling {
}
