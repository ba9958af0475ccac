package com.selsalin.ui.event;

import android.util.Log;

import com.selsalin.avapi.SelsalinAudioGrabber;
import com.selsalin.avapi.support.SelsalinEventHandler;

/**
 * Grabber notifications for the call screen: each state change and error is logged under the
 * event's name.
 */
public class SelsalinUiEvent implements SelsalinEventHandler {
	private double _value;
	private String _name;

	public SelsalinUiEvent(double value, String name) {
		_value = value;
		_name = name;
	}

	@Override
	public void onGrabberStateChanged(SelsalinAudioGrabber.selsalinGrabberState grabberState) {
		Log.i("SelsalinVipDroid", "[" + _name + "/" + _value + "] grabber state: " + grabberState);
	}

	@Override
	public void onError(selsalinEventErrors error) {
		Log.e("SelsalinVipDroid", "[" + _name + "/" + _value + "] grabber error: " + error);
	}
}
