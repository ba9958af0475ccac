/*
 * Declares one no-argument callback for when an answer arrives.
 */
package com.selsalin.core.event;

public interface NetTaskAnswer {
	public void onAnswerReceived();
}
