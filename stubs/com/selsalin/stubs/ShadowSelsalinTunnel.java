package com.selsalin.stubs;

import org.robolectric.annotation.Implements;

import com.selsalin.avapi.support.SelsalinTunnel;

/**
 * Stand-in for the native half of SelsalinTunnel (its JNI library is not in the project): a Robolectric
 * shadow of its native methods.
 */
@Implements(SelsalinTunnel.class)
public class ShadowSelsalinTunnel {
}
