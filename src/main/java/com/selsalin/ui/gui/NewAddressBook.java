/*
 * Fragment form for creating or editing one address-book entry, whose fields depend on a
 * one-letter device type. The caller sets an existing element or a type before the view is built.
 * onCreateView then picks the layout and spinners for that type, fills them from the element, and
 * wires Save and Cancel. Save checks the address, then onSave reads only the current type's
 * widgets, maps spinner positions back to stored strings, and updates or inserts through
 * AddressBookDb. It also keeps the emergency-contact ID in UiSettings in step with the help-call
 * box, and both buttons return to the primary fragment through SelsalinUIMain.
 */
package com.selsalin.ui.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.component.SpinnerIconAdapter;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.data.RelayIcon;

import java.util.ArrayList;

public class NewAddressBook extends Fragment {
	
	public static final String EXTRAS_ELEMENT_VALUE = "ELEMENT-VALUE";	
	public static final String EXTRAS_ELEMENT_TYPE = "ELEMENT-TYPE";	
	
	/**
	 * Device type letter (I, P, S, C, G or O are handled); taken from the element when one is set,
	 * otherwise from setType.
	 */
	private char _type;
	
	/**
	 * Entry being edited; null means a new entry until onCreateView replaces it with an empty
	 * AddressBookElement.
	 */
	private AddressBookElement _element;
	
	private EditText _dName;
	private EditText _address;
	/**
	 * These widgets stay null for types whose layout lacks them; each use is guarded by a null
	 * check or sits in the type branch that found it.
	 */
	private Spinner _subaddr;
	private Spinner _relay;
	private Spinner _extnum;
	private CheckBox _helpcall;
	
	private Button _saveButton;
	private Button _cancelButton;

	private Spinner iconSpinner;
	
	/**
	 * Choices for the G icon spinner; list order sets spinner positions, and a stored icon is
	 * matched against these resource IDs.
	 */
	ArrayList<RelayIcon> icons = new ArrayList<RelayIcon>(); 
	
    /**
     * Must be called before the view is created; a set element's type then overrides any value
     * given to setType.
     */
    public void setElement(AddressBookElement el) {
    	_element = el;
    }
    
    public void setType(char type) {
    	_type = type;
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // can't return views from onCreate!
        Log.i("SelsalinVipDroid", "NEWBOOK: onCreate()");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view;
    	
    	Log.i("SelsalinVipDroid", "NEWBOOK: onCreateView()");
    	
    	ArrayAdapter<CharSequence> subaddr_adapter = null;
		
		// Built here because resource strings are needed; index 0 is the default icon when no
		// stored one matches.
		icons.add(new RelayIcon(R.drawable.attuatori, getResources().getString(R.string.relay_generic)));
		icons.add(new RelayIcon(R.drawable.serranda, getResources().getString(R.string.relay_shutter)));
		icons.add(new RelayIcon(R.drawable.porta, getResources().getString(R.string.relay_door)));
		icons.add(new RelayIcon(R.drawable.light, getResources().getString(R.string.relay_light)));
		icons.add(new RelayIcon(R.drawable.sbarra, getResources().getString(R.string.relay_barrier)));
		icons.add(new RelayIcon(R.drawable.doorway, getResources().getString(R.string.relay_doorway)));
		icons.add(new RelayIcon(R.drawable.extlight, getResources().getString(R.string.relay_extlight)));
		icons.add(new RelayIcon(R.drawable.gate, getResources().getString(R.string.relay_gate)));
		icons.add(new RelayIcon(R.drawable.stairlights, getResources().getString(R.string.relay_stairlights)));
		
		// A stored element's type wins over setType, and only its first character is used.
		if (_element != null) _type = _element.getVIPType().charAt(0);
		
		Log.i("SelsalinVipDroid", "Element Type:" + _type);
		
	    if (_type == 'I') {
	    	view = inflater.inflate(R.layout.new_address_book_activity, container, false);
	    
	    	_subaddr = (Spinner) view.findViewById(R.id.AddSubAddress);
	    	_helpcall = (CheckBox) view.findViewById(R.id.helpCallCheck);
	    	
	    	subaddr_adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.subaddr_array, 
				android.R.layout.simple_spinner_item);
	    	
	    } else if (_type == 'P') {
	    	view = inflater.inflate(R.layout.new_address_book_pext_activity, container, false);
	    } else if (_type == 'S') {
	    	view = inflater.inflate(R.layout.new_address_book_porter_activity, container, false);	    	
	    	_helpcall = (CheckBox) view.findViewById(R.id.helpCallCheck);
	    } else if (_type == 'C') {
	    	view = inflater.inflate(R.layout.new_address_book_cam_activity, container, false);
	    	
	    	_subaddr = (Spinner) view.findViewById(R.id.AddSubAddress);
	    	
	    	subaddr_adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.subaddr_camera_array, 
				android.R.layout.simple_spinner_item);
	    } else if (_type == 'G') {
	    	view = inflater.inflate(R.layout.new_address_book_att_activity, container, false);
	    				
			_extnum = (Spinner) view.findViewById(R.id.AddExtNumber);
			_relay = (Spinner) view.findViewById(R.id.AddRelayNumber);
			
			RelayIcon iconsArr[] = new RelayIcon[icons.size()];
			
	    	for (int x=0; x<icons.size(); x++) {
	    		iconsArr[x] = icons.get(x);
	    	}
			
			iconSpinner = (Spinner) view.findViewById(R.id.selectIcon);
			iconSpinner.setAdapter(new SpinnerIconAdapter( getActivity(), R.layout.icon_spinner_row, iconsArr, getActivity() ));
	    	
	    } else if (_type == 'O') {
	    	view = inflater.inflate(R.layout.new_address_book_opendoor_activity, container, false);
	    	_relay = (Spinner) view.findViewById(R.id.AddRelayNumber);
	    } else {
	    	Log.w("SelsalinVipDroid", "Element unknown:" + _type);
	    	// The type is forced to S, on the element too since its type is read again below, so
	    	// that completeTitle and onSave treat the entry as a porter and match the layout just
	    	// inflated.
	    	_type = 'S';
	    	if (_element != null) _element.setVIPType("S");
	    	view = inflater.inflate(R.layout.new_address_book_porter_activity, container, false);
	    }
	    
	    // Every layout is expected to hold these four IDs, since they are used below without null
	    // checks.
	    _saveButton = (Button) view.findViewById(R.id.saveButton);
	    _cancelButton = (Button) view.findViewById(R.id.cancelButton);
	    
	    _dName = (EditText) view.findViewById(R.id.DisplayName);
	    _address = (EditText) view.findViewById(R.id.VIPAddress);

	    _dName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
	    _address.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    
	    // Specify the layout to use when the list of choices appears
	    if (subaddr_adapter != null) subaddr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    if ( _subaddr != null) _subaddr.setAdapter(subaddr_adapter);
	    
		if (_element != null) {
			completeTitle(view, _element);
			if (_dName != null) _dName.setText(_element.getDisplayName());
			if (_address != null) _address.setText(_element.getVIPAddress());
			
		    try {
		    	// Spinner position is the stored subaddress plus one, with position 0 reserved for
		    	// "HOU": "3" selects position 4. A non-numeric value throws, and only "HOU" then
		    	// selects 0; any other text leaves the spinner's default.
		    	if (_subaddr != null) _subaddr.setSelection(Integer.valueOf(_element.getVIPSubaddr())+1);
		    } catch (Exception ex) {
		    	if (_subaddr != null && _element.getVIPSubaddr().equals("HOU")) _subaddr.setSelection(0);
		    }
		    
		    if (_extnum != null) {
		    	// Extension "255" maps to position 0 and other values shift by one, so "7" selects
		    	// position 8; onSave reverses this.
		    	if (_element.getVIPExtnum().equals("255")) _extnum.setSelection(0);
		    	else _extnum.setSelection(Integer.valueOf(_element.getVIPExtnum())+1);
		    }
		    
		    // The stored relay number is used directly as the spinner position.
		    if (_relay != null) _relay.setSelection(Integer.valueOf(_element.getVIPRelay()));
		    
		    _type = _element.getVIPType().charAt(0);
			
			int selIcon = 0;
			
			for (int i=0; i < icons.size(); i++){
				
				// An empty icon string stops the search and keeps the first icon. A null or
				// non-numeric value makes parseInt throw, which is ignored, so selIcon stays 0; if
				// several icons match, the last wins.
				if (_element.getDrawableIcon() != null && _element.getDrawableIcon().length() == 0) break;
				
				try {
					if (icons.get(i).getIcon() == Integer.parseInt(_element.getDrawableIcon()) ) {
						selIcon = i;
					} 							
				} catch (Exception e){
					// pass
				}
				
			}
			
			if (iconSpinner != null) iconSpinner.setSelection(selIcon);	
			
			if (_helpcall != null){
				// The emergency ID is kept per book, with the book chosen by the negated
				// remote-book flag; -1 means none. The box is checked only when that ID equals
				// this element's ID.
				long _myid = UiSettings.getEmergencyID(SelsalinEngine.getCurrentCtx(), !UiUnitSettings.getRemoteBook());
				
				if (_myid != -1 && _myid == _element.getId()) {
					_helpcall.setChecked(true);
				} else {
					_helpcall.setChecked(false);
				}
			}
			
		} else {
			completeTitle(view, null);
		}
		
		// Gives onSave an element to call hasId and getPhotoUri on when the entry is new.
		if (_element == null) _element = new AddressBookElement();

		_cancelButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
				((SelsalinUIMain)getActivity()).showPrimaryFragment(false, false);
			}
    	});
        
		_saveButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			// Perform action on click
    			if (SelsalinUtils.checkVipAddress(_address.getText().toString())) {
    				onSave();
    			} else {
    				Toast.makeText(getActivity(), R.string.vip_address_format_error, Toast.LENGTH_SHORT).show();
    			}
			}
    	});
		
        return view;
    }
    
    private void onSave() {
    	// Fields the current type does not set keep these defaults: subaddress "HOU" and the rest
    	// empty. Book type and spare are never set here, so they are stored empty.
    	String _dNameValue = "";
    	String _bTypeValue = "";
    	String _spareValue = "";
    	String _addressValue = "";
    	String _subaddrValue = "HOU";
		String _extnumValue = "";
		String _relayValue = "";
		String _drawableIcon = "";
		
		if (_type == 'I') {
			_dNameValue = _dName.getText().toString();
			_addressValue = SelsalinUtils.formatVipAddress(_address.getText().toString());
			// Inverse of the load mapping: position 0 gives "HOU" and position n gives n-1, so
			// position 4 gives "3". ArrayAdapter item IDs equal positions.
			if (_subaddr.getSelectedItemId() == 0) _subaddrValue = "HOU";
			else if (_subaddr.getSelectedItemId() == 1) _subaddrValue = "0";
			else _subaddrValue = "" + (_subaddr.getSelectedItemId()-1);
		} else if (_type == 'P') {
			_dNameValue = _dName.getText().toString();
			_addressValue = SelsalinUtils.formatVipAddress(_address.getText().toString());
		} else if (_type == 'S') {
			_dNameValue = _dName.getText().toString();
			_addressValue = SelsalinUtils.formatVipAddress(_address.getText().toString());
		} else if (_type == 'C') {
		    	_dNameValue = _dName.getText().toString();
		    	_addressValue = SelsalinUtils.formatVipAddress(_address.getText().toString());
		    	
		    	if (_subaddr.getSelectedItemId() == 0) _subaddrValue = "HOU";
		    	else if (_subaddr.getSelectedItemId() == 1) _subaddrValue = "0";
		    	else _subaddrValue = "" + (_subaddr.getSelectedItemId()-1);
		    	
		} else if (_type == 'O') {
		    	_dNameValue = _dName.getText().toString();
		    	_addressValue = SelsalinUtils.formatVipAddress(_address.getText().toString());
		    	
		    	// The relay position is clamped to 0..4, so position 6 would be stored as "4".
		    	_relayValue = "" + _relay.getSelectedItemPosition();
		    			    	
		    	if (_relayValue.length() == 0) {
		    		_relayValue = "1";
		    	}
		    	
		    	try {
		    		Integer i = Integer.valueOf(_relayValue);
		    		if (i > 4) _relayValue = "4";
		    		if (i < 0) _relayValue = "0";
		    	} catch (Exception ex) {
		    		_relayValue = "1";
		    	}
		    	
		} else if (_type == 'G') {		    	
		    	_dNameValue = _dName.getText().toString();
		    	_addressValue = SelsalinUtils.formatVipAddress(_address.getText().toString());
		    	// Position 0 stores "255" and position n stores n-1, matching the load mapping.
		    	if (_extnum.getSelectedItemId() == 0) _extnumValue = "255";
		    	else _extnumValue = "" + (_extnum.getSelectedItemId()-1);

		    	_relayValue = "" + _relay.getSelectedItemPosition();
		    	
		    	if (_relayValue.length() == 0) {
		    		_relayValue = "1";
		    	}
		    	
		    	// The relay position is clamped to 0..9 for this type.
		    	try {
		    		Integer i = Integer.valueOf(_relayValue);
		    		if (i > 9) _relayValue = "9";
		    		if (i < 0) _relayValue = "0";
		    	} catch (Exception ex) {
		    		_relayValue = "1";
		    	}
		    	
		    	// Stores the chosen icon's resource ID as a decimal string, which loading parses
		    	// back to find the spinner position.
		    	_drawableIcon = "" + ((RelayIcon) iconSpinner.getSelectedItem()).getIcon();		    		    
		    	
		}

		// The name and the formatted address must both be non-empty; each failure shows a toast
		// naming the field and stores nothing.
		if (!_dNameValue.equals("")) {
			if (!_addressValue.equals("")) {
				
				AddressBookDb db = AddressBookDb.getInstance();
			    
			    try {
			    	long _elid;
			    	
			    	// An existing entry is updated in place on the same object and keeps its ID. A
			    	// new entry is inserted with the photo URI of the placeholder element, and
			    	// addContact's result becomes the ID used for the emergency setting.
			    	if (_element.hasId()) {
						_element.setVIPAddress(_addressValue);
						_element.setVIPSubaddr(_subaddrValue);
						_element.setVIPExtnum(_extnumValue);
						_element.setVIPRelay(_relayValue);
						_element.setVIPType(""+_type);
						_element.setBookType(_bTypeValue);
						_element.setEmergency(_spareValue);
						_element.setDisplayName(_dNameValue);
						_element.setDrawableIcon(_drawableIcon);
						
						db.updateContact(_element);
						db.close();
						
						_elid = _element.getId();
					} else {				
						_elid = db.addContact(new AddressBookElement(_dNameValue, _bTypeValue, _spareValue, 
								_addressValue, _subaddrValue, _extnumValue, _relayValue, ""+_type, _element.getPhotoUri(), String.valueOf(true), _drawableIcon, UiUnitSettings.getServerId()));
						db.close();
					}
			    	
			    	// A checked box makes this entry the emergency contact. Unchecking clears the
			    	// setting to -1 only if it pointed at this entry, so another entry's setting
			    	// is left alone.
			    	if (_helpcall != null){
			    		if (_helpcall.isChecked()) {
			    			UiSettings.setEmergencyID(SelsalinEngine.getCurrentCtx(), _elid, !UiUnitSettings.getRemoteBook());
				    	
			    		} else {
			    			if (UiSettings.getEmergencyID(SelsalinEngine.getCurrentCtx(), !UiUnitSettings.getRemoteBook()) == _elid) {
			    				UiSettings.setEmergencyID(SelsalinEngine.getCurrentCtx(), -1, !UiUnitSettings.getRemoteBook());
			    			}
			    		} 	    		
					} 
			    	
					((SelsalinUIMain)getActivity()).showPrimaryFragment(true, false);
			    } catch (Exception ex) {
			    	// Any failure while saving keeps the form open and is reported by log and
			    	// toast.
			    	Log.e("SelsalinVipDroid", "Problem saving address book ... ERROR: " + ex.getMessage());
					Toast.makeText(getActivity(), "Problem saving data !", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), getString(R.string.formABVIPLabel) + " not valid", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.formABDisplayNameLabel) + " not valid", Toast.LENGTH_SHORT).show();
		}
    }
    
    @SuppressLint("DefaultLocale")
	private void completeTitle(View parent_view, AddressBookElement el) {
    	// When editing, the layout's title is replaced with the modify title; a new entry keeps
    	// the layout's own text. The type name is appended after a space and the whole title is
    	// upper-cased in the default locale. An unknown type appends nothing.
    	TextView _title = (TextView) parent_view.findViewById(R.id.labelTitle);
    	
    	if (el != null) _title.setText(getString(R.string.title_addrbook_mod));
    	
    	String title_str = _title.getText() + " ";
    	
    	// set up the contents in dependence on the vip device type
		if (_type == 'I') {
			title_str = title_str + getString(R.string.contact_name);
		} else if (_type == 'P') {
			title_str = title_str + getString(R.string.pext_name);
		} else if (_type == 'S') {
			title_str = title_str + getString(R.string.porter_name);
		} else if (_type == 'C') {
			title_str = title_str + getString(R.string.camera_name);
		} else if (_type == 'O') {
			title_str = title_str + getString(R.string.door_name);
		} else if (_type == 'G') {
			title_str = title_str + getString(R.string.relay_name);
		}
    	
    	_title.setText(title_str.toUpperCase());
    }
    
    /**
     * Dismiss my keyboard from view
     */
    public void dismissMyKeyboard()
    {
        // Hides the soft keyboard for each field that exists, skipping fields missing from the
        // current layout.
        InputMethodManager imm =
            (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if (_dName != null) imm.hideSoftInputFromWindow(_dName.getWindowToken(), 0);
        if (_address != null) imm.hideSoftInputFromWindow(_address.getWindowToken(), 0);
        if (_extnum != null) imm.hideSoftInputFromWindow(_extnum.getWindowToken(), 0);      
    }

    // Logging
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("SelsalinVipDroid", "NEWBOOK: onActivityCreated()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("SelsalinVipDroid", "NEWBOOK: onAttach()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("SelsalinVipDroid", "NEWBOOK: onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("SelsalinVipDroid", "NEWBOOK: onResume()");
    }   

    @Override
    public void onStop() {
        super.onStop();
        Log.i("SelsalinVipDroid", "NEWBOOK: onStop()");
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();
        Log.i("SelsalinVipDroid", "NEWBOOK: onDestroyView()");
    }
    
    @Override
    public void onDestroy () {
    	super.onDestroy();
    	Log.i("SelsalinVipDroid", "NEWBOOK: onDestroy()");
    }

    @Override
    public void onDetach () {
        super.onDetach();
        Log.i("SelsalinVipDroid", "NEWBOOK: onDetach()");
    }
}
