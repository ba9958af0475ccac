/*
 * Renders a list of address-book elements as grid cells and tracks at most one selected position.
 * getView reuses or inflates a cell, then sets its background, the visibility of its extra row and
 * its icon by comparing the cell's position with the stored selection. The two icon methods share
 * one decision order: the emergency-element id first, then the element's type code, with the
 * selected method using the "_v" drawables. The selection methods only change the stored index, so
 * a change shows when cells are next drawn.
 */
package com.selsalin.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.ArrayList;

public class GridViewHomeAdapter extends ArrayAdapter<AddressBookElement> {

	private int _resource;
	private ArrayList<AddressBookElement> _items;
	/**
	 * Index of the selected position, or -1 for none; every selection method reads or writes only
	 * this value, so at most one cell is ever marked.
	 */
	private Integer _selectedItem = -1;

	public GridViewHomeAdapter(Context context, int resource,
			ArrayList<AddressBookElement> objects) {
		super(context, resource, objects);
		this._resource = resource;
		this._items = objects;
		this._selectedItem = -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// convertView is a recycled cell that may still show another row's state, which is why
		// both branches below set background, visibility and icon explicitly.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout params from the grid are not applied to the root.
			v = vi.inflate(_resource, null);
		}

		AddressBookElement o = _items.get(position);

		if (o != null) {
			TextView txtDisplayName = (TextView) v
					.findViewById(R.id.addressBookName);
			ImageView photoImage = (ImageView) v
					.findViewById(R.id.contactPhoto);
			LinearLayout _line = (LinearLayout) v
					.findViewById(R.id.lineGridLayout);
			LinearLayout _moreline = (LinearLayout) v
					.findViewById(R.id.moreLineGridLayout);
			// INVISIBLE keeps the extra row's space, so selected and unselected cells keep the
			// same height.
			if (position == _selectedItem.intValue()) {
				_line.setBackgroundColor(SelsalinEngine.getCurrentCtx()
						.getResources()
						.getColor(R.color.HomeButtonSelectedBackground));
				_moreline.setVisibility(View.VISIBLE);
			} else {
				_line.setBackgroundColor(SelsalinEngine.getCurrentCtx()
						.getResources()
						.getColor(R.color.UnselectedButtonBackground));
				_moreline.setVisibility(View.INVISIBLE);
			}
			if (txtDisplayName != null) {
				txtDisplayName.setText(o.getDisplayName());
				// The text color is the same in both states; only the background, the extra row
				// and the icon mark the selection.
				txtDisplayName.setTextColor(SelsalinEngine.getCurrentCtx()
						.getResources()
						.getColor(R.color.ItemTextUnselected));
			}

			if (position == _selectedItem.intValue()) {
				setSelectedIcon(photoImage, o);
			} else {
				setUnselectedIcon(photoImage, o);
			}
		}

		return v;
	}

	
	
	/**
	 * The emergency id is read from settings on every call, with the inverted remote-book flag,
	 * and is checked before the type, so a matching element shows the sos icon whatever its type.
	 */
	public void setUnselectedIcon(ImageView photoImage, AddressBookElement o) {
		if(photoImage != null)
		{
			long sosElementID = UiSettings
					.getEmergencyID(SelsalinGlobals.appContext,
							!UiUnitSettings.getRemoteBook());
			if (sosElementID == o.getId()){
				photoImage.setImageDrawable(this.getContext().getResources()
				.getDrawable(R.drawable.sos));
			}
			else if (o.getVIPType().equals("G")) {
				// An empty icon string means the default; any other value is parsed as a drawable
				// resource id, so a non-numeric string throws NumberFormatException.
				if (o.getDrawableIcon().equals("")) {
					photoImage.setImageDrawable(this.getContext()
							.getResources()
							.getDrawable(R.drawable.attuatori));
				} else {
					photoImage.setImageDrawable(this.getContext()
							.getResources()
							.getDrawable(Integer.parseInt(o.getDrawableIcon())));
				}
			} else if (o.getVIPType().equals("C")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.camera));
			} else if (o.getVIPType().equals("P")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.posto_ext));
			} else if (o.getVIPType().equals("O")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.chiave));
			} else if (o.getVIPType().equals("S")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.portiere));
			} else {
				// Any other type code falls through to the contacts icon.
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.contacts));
			}
		}
	}

	
	
	/**
	 * Same order as setUnselectedIcon; a "G" element with its own icon shows the same drawable in
	 * both states.
	 */
	public void setSelectedIcon(ImageView photoImage, AddressBookElement o) {
		if(photoImage != null)
		{
			long sosElementID = UiSettings
					.getEmergencyID(SelsalinGlobals.appContext,
							!UiUnitSettings.getRemoteBook());
			if(sosElementID == o.getId()){
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.sos));
			}
			else if (o.getVIPType().equals("G")) {
				if (o.getDrawableIcon().equals("")) {
					photoImage.setImageDrawable(this.getContext()
							.getResources()
							.getDrawable(R.drawable.attuatori_v));
				} else {
					// the element carries its own drawable resource id
					photoImage.setImageDrawable(this.getContext()
							.getResources()
							.getDrawable(Integer.parseInt(o.getDrawableIcon())));
				}
			} else if (o.getVIPType().equals("C")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.camera_v));
			} else if (o.getVIPType().equals("P")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.posto_ext_v));
			} else if (o.getVIPType().equals("O")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.chiave_v));
			} else if (o.getVIPType().equals("S")) {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.portiere_v));
			} else {
				photoImage.setImageDrawable(this.getContext().getResources()
						.getDrawable(R.drawable.contacts_v));
			}
		}
	}

	/**
	 * Stores the index when it is at most the item count, so with 5 items both 3 and 5 are stored,
	 * while 6 leaves the previous selection in place.
	 */
	public void addSelectedItem(int itemSelected) {
		if (itemSelected <= _items.size())
			_selectedItem = itemSelected;
	}

	/**
	 * Clears only when the given index is the current one: with selection 2, removeSelectedItem(3)
	 * returns false and keeps 2.
	 */
	public boolean removeSelectedItem(int itemSelected) {
		if (getSelectedItem(itemSelected)) {
			_selectedItem = -1;
			return true;
		}
		return false;
	}

	public boolean getSelectedItem(int itemID) {
		// The Integer field is unboxed here, so this compares values, not references.
		return _selectedItem == itemID;
	}

	public int getSelectedItem() {
		return _selectedItem;
	}

	public AddressBookElement getItemOnIndex(int index) {
		return _items.get(index);
	}

	public boolean isAtLeastOneItemSelected() {
		return _selectedItem != -1;
	}

	public AddressBookElement getCurrentElement() {
		// Returns null when nothing is selected; otherwise it looks up the stored index in the
		// list.
		return _selectedItem == -1 ? null : _items.get(_selectedItem);
	}
	
	public void clearSelectedElement() {
		_selectedItem = -1;
	}
}
