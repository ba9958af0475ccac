/*
 * Declares one no-argument callback, onUnitChosen, that implementers run when notified.
 */
package com.selsalin.ui.event;

public interface ItfChangeUnitList {
	public void onUnitChosen();
}
