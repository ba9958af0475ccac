package com.selsalin.stubs;

import org.robolectric.annotation.Implements;

import com.selsalin.avapi.support.DemoRenderer;

/**
 * Stand-in for the native half of DemoRenderer (its JNI library is not in the project): a Robolectric
 * shadow of its native methods.
 */
@Implements(DemoRenderer.class)
public class ShadowDemoRenderer {
}
