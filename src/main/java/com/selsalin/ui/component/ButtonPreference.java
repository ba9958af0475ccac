/*
 * A settings-screen entry drawn as one button whose role comes from its type attribute in a custom
 * XML namespace. When type is "add", which is also the default when the attribute is absent, the
 * button opens MugActivity to create a new unit. Any other value gives a delete button that asks
 * for confirmation and then calls UiUnitSettings.deleteUnit. The preference stores no value: its
 * default is 0 and restoring an initial value does nothing.
 */
package com.selsalin.ui.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.UiUnitSettings;

public class ButtonPreference extends Preference{

	private final String TAG = getClass().getName();
	private String type = "";
	/**
	 * XML namespace in which the type attribute is looked up; the same attribute name in another
	 * namespace is not read.
	 */
	private static final String COMELITATTR = "http://selsalin.com";

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPreference(context, attrs);
	}
	
	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPreference(context, attrs);
	}
	
	private void initPreference(Context context, AttributeSet attrs) {
		// Read once at construction; onCreateView later picks the layout from it.
		type = getAttributeStringValue(attrs, COMELITATTR, "type", "add");
	}

	private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
		// getAttributeValue returns null when the attribute is absent, which is replaced by the
		// default.
		String value = attrs.getAttributeValue(namespace, name);
		if(value == null)
			value = defaultValue;

		return value;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;
		
		try {
			// Exact, case-sensitive match: "Add" or any other value falls to the delete branch.
			if (type.equals("add")){
				LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (RelativeLayout)mInflater.inflate(R.layout.button_preference, parent, false);
				
				Button button = (Button) layout.findViewById(R.id.buttonPref);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The activity is started from the application context, which is not an
						// activity, so FLAG_ACTIVITY_NEW_TASK is added as Android requires in that
						// case.
						Intent newUnitActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
						newUnitActivity.putExtra("ACTIVITY_ARG_ITEM_ID", MugActivity.MUG_NEW_UNIT_CONTENT);
						newUnitActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SelsalinGlobals.appContext.startActivity(newUnitActivity);
					}
				});
			} else {
				LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = (RelativeLayout)mInflater.inflate(R.layout.button_preference_del, parent, false);
				Button button = (Button) layout.findViewById(R.id.buttonDelPref);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Show a popup to confirm the request Yes/No
						AlertDialog.Builder dialog_builder = new AlertDialog.Builder (SelsalinEngine.getCurrentCtx());
						dialog_builder.setTitle(R.string.warning_title);
						dialog_builder.setMessage(R.string.ask_delete_unit);

						dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Only the positive button deletes; deleteUnit takes no argument,
								// so this preference does not choose which unit is removed.
								UiUnitSettings.deleteUnit();
							}
						});

						dialog_builder.setNegativeButton(R.string.nok_button, new DialogInterface.OnClickListener() {
							// The negative button only dismisses the dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

						dialog_builder.create().show();
					}
				});
			}
			
		} catch (Exception e) {
			// On any failure the error is logged and the layout as far as it got is returned,
			// which is null if inflation itself failed.
			Log.e(TAG, "Error creating seek bar preference", e);
		}

		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {

		// No value is persisted, so a fixed 0 serves as the default.
		return 0;
	}

	/**
	 * Nothing is restored, because the button keeps no state.
	 */
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
	}
}
