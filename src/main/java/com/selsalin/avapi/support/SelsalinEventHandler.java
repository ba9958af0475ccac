/*
 * Callback interface through which the audio grabber reports each state change and through which
 * errors are delivered.
 */
package com.selsalin.avapi.support;

import com.selsalin.avapi.SelsalinAudioGrabber;

public interface SelsalinEventHandler {
    public enum selsalinEventErrors {
        NO_ERROR,
        COMMUNICATION_ERROR,
        NATIVE_LIB_ERROR,
        DECODING_ERROR,
        DEMUX_ERROR,
        FATAL_ERROR,
        NORESOURCE_ERROR
    }

    void onGrabberStateChanged(SelsalinAudioGrabber.selsalinGrabberState grabberState);
    void onError(selsalinEventErrors error);
}
