/*
 * A preference row whose seek bar edits a stored int. The constructor reads android:max (10 when
 * absent) and sets the row layout. The framework then calls onGetDefaultValue and
 * onSetInitialValue, which load currentValue from storage or from the default. onBindView builds a
 * fresh bar at that value on each bind. Each move of the bar goes through the change listener, and
 * only accepted values are shown and persisted.
 */
package com.selsalin.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsalin.remotevip.R;

/**
 * A preference row with a seek bar that stores an int (read with getInt, as the ring and
 * microphone volume are). The bar runs from 0 to android:max; android:defaultValue is the start
 * value.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Namespace under which the constructor reads the max attribute from the preference XML.
	 */
	private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
	private int maxValue = 10;
	private int currentValue = 0;
	private TextView valueText = null;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps the field's 10 when the XML has no android:max.
		maxValue = attrs.getAttributeIntValue(ANDROIDNS, "max", maxValue);
		setLayoutResource(R.layout.seek_bar_preference);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// A recycled row may still hold the bar of an earlier bind.
		ViewGroup container = (ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer);
		// Emptying the container first keeps exactly one bar in the row.
		container.removeAllViews();
		// A new bar is made on each bind so it reflects the current maxValue, currentValue and
		// enabled state.
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(maxValue);
		bar.setProgress(currentValue);
		bar.setEnabled(isEnabled());
		bar.setOnSeekBarChangeListener(this);
		container.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		((TextView) view.findViewById(R.id.seekBarPrefUnitsLeft)).setText("0");
		((TextView) view.findViewById(R.id.seekBarPrefUnitsRight)).setText(String.valueOf(maxValue));
		// Kept so onProgressChanged can update the number shown while the bar moves. It stays null
		// until the first bind, hence the check below.
		valueText = (TextView) view.findViewById(R.id.seekBarPrefValue);
		valueText.setText(String.valueOf(currentValue));
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// A listener that returns false vetoes the value: the bar goes back to currentValue and
		// nothing is stored.
		if (!callChangeListener(progress)) {
			seekBar.setProgress(currentValue);
			return;
		}
		currentValue = progress;
		if (valueText != null) {
			valueText.setText(String.valueOf(currentValue));
		}
		// Each accepted step is stored at once, not only when the drag ends.
		persistInt(currentValue);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Reads the XML default as an int, or 0 when the attribute has no value.
		return ta.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// currentValue, still 0 at this point, is the fallback when nothing has been stored
			// yet.
			currentValue = getPersistedInt(currentValue);
		} else {
			// The default arrives as the Integer from onGetDefaultValue. Persisting it here means
			// later reads of the key find a value.
			currentValue = (Integer) defaultValue;
			persistInt(currentValue);
		}
	}
}
