/*
 * Two no-argument callbacks for the ViperConn starting and stopping.
 */
package com.selsalin.core.event;

public interface ViperConnCallback {
    void ViperConnStarted();

    void ViperConnStopped();
}
