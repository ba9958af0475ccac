/*
 * Declares one no-argument callback, onPreferencesChange, for listeners typed as
 * java.util.EventListener.
 */
package com.selsalin.ui.event;

import java.util.EventListener;

public interface IPreferencesEventListener extends EventListener {
	public  void onPreferencesChange();
}
