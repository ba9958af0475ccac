package com.selsalin.core.event;

/**
 * Abstract with an empty body, so concrete subclasses must implement every SelsalinSignalingEvent
 * method.
 */
@SuppressWarnings("unused")
public abstract class SelsalinSignalingEventListener implements SelsalinSignalingEvent {
    
}
