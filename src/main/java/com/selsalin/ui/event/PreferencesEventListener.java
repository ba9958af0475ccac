/*
 * Declares the same callback as IPreferencesEventListener under a separate type, so implementers
 * of one cannot be passed where the other is expected.
 */
package com.selsalin.ui.event;

import java.util.EventListener;

public interface PreferencesEventListener extends EventListener {
	public  void onPreferencesChange();
}
