/*
 * Feeds a list view with address book elements and keeps track of one selected row. getView
 * inflates a fresh row per call. Elements of type TITLE become section headers. All others get
 * their name, a favorite star whose touch toggles the favorite flag in AddressBookDb, selection
 * styling, a bascula marker and a type-based icon from setUnselectedIcon. The selection is a
 * single list index, -1 for none, read and written by the small selection methods. Those methods
 * only change the index and never call notifyDataSetChanged, so the highlight changes when the
 * list view next calls getView.
 */
package com.selsalin.ui.component;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.ArrayList;

/**
 * Główna klasa odpowiedzialna za widok na liście kontaktów
 */
public class AddressBookAdapter extends ArrayAdapter<AddressBookElement> {

    /**
     * Layout id for ordinary rows; TITLE rows always use address_book_title instead.
     */
    private int _resource;
    /**
     * The same list instance handed to the ArrayAdapter superclass, so positions used by the
     * selection methods index the rows the adapter shows.
     */
    private ArrayList<AddressBookElement> _items;

    /**
     * Index of the one highlighted row, or -1 when none; only one position is held at a time.
     */
    private Integer _selectedItem = -1;

    //#########################################//
    //# Construction functions                 #//
    //#########################################//
    public AddressBookAdapter(Context context, int resource, ArrayList<AddressBookElement> objects) {

        super(context, resource, objects);

        _resource = resource;
        _items = objects;

        _selectedItem = -1;
    }

    //#########################################//
    //# Set image view on element              #//
    //#########################################//
    /**
     * Customize single voice contents, overriding super method
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every branch below inflates a new view, so the recycled convertView is not reused.
        View v = convertView;

        // The element may be null; the TITLE test and all data binding below guard against that.
        AddressBookElement o = _items.get(position);

        LayoutInflater vi;
        vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Elements of type TITLE are shown as section headers
        if (o != null && o.getVIPType().equals("TITLE")) {
            v = vi.inflate(R.layout.address_book_title, null);

            TextView _title = (TextView) v.findViewById(R.id.addressBookTitle);

            _title.setText(o.getDisplayName());

        } else {

            // This branch also serves a null element, which gets the normal layout with no data
            // bound to it.
            v = vi.inflate(_resource, null);

            if (o != null) {
                TextView txtDisplayName = (TextView) v.findViewById(R.id.addressBookName);
                ImageView photoImage 	= (ImageView) v.findViewById(R.id.contactPhoto);


                ImageView starImage 	= (ImageView) v.findViewById(R.id.favoriteLayout);
                LinearLayout basculaLay	= (LinearLayout) v.findViewById(R.id.showLayout);

                LinearLayout _line         	= (LinearLayout) v.findViewById(R.id.moreLineNormalLayout);
                LinearLayout _moreline         	= (LinearLayout) v.findViewById(R.id.moreLineSelectedLayout);

                // The star shows the element's stored favorite flag each time the row is drawn.
                if (o.getIsElementFavorite()) {
                    starImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star_v));
                } else {
                    starImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star_off_v));
                }

                // With the remote book in use the star is hidden, so the toggle below cannot be
                // reached by touch; the local book shows it.
                if (SelsalinUtils.useRemoteBook()) {
                    starImage.setVisibility(android.view.View.GONE);
                } else {
                    starImage.setVisibility(android.view.View.VISIBLE);
                }

                // A new listener per row captures this element and its star view, so a touch
                // updates exactly that element and image.
                AddressBookTouchListener _touch = new AddressBookTouchListener(o, starImage);
                starImage.setOnTouchListener(_touch);

                ///Selected items style
                if (position == _selectedItem) {
                    _line.setBackgroundColor
                            (SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.HomeButtonSelectedBackground));
                    _moreline.setVisibility(android.view.View.VISIBLE);
                } else {
                    _line.setBackgroundColor
                            (SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.UnselectedButtonBackground));
                    _moreline.setVisibility(android.view.View.INVISIBLE);
                }

                ///Item name color
                if (position == _selectedItem) {
                    if (txtDisplayName != null) {
                        txtDisplayName.setTextColor
                                (SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.HomeButtonSelectedBackground));
                    }
                } else {
                    if (txtDisplayName != null) {
                        txtDisplayName.setTextColor(SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.ItemTextUnselected));
                    }
                }

                ///Set display name
                if (txtDisplayName != null) {
                    txtDisplayName.setText(o.getDisplayName());
                }
                ///Bascula lived
                if (SelsalinEngine.getInstance().getSignalingHandler().elementBascula != null &&
                         SelsalinEngine.getInstance().getIsTabletDevice()){
                    if (o.getId() == (SelsalinEngine.getInstance().getSignalingHandler().elementBascula.getId())) {
                        basculaLay.setVisibility(android.view.View.VISIBLE);
                    } else {
                        basculaLay.setVisibility(android.view.View.GONE);
                    }
                } else {
                    basculaLay.setVisibility(android.view.View.GONE);
                }

                ///SetImage on the start
                setUnselectedIcon(photoImage, o);
            }
        }

        return v;
    }

    //#########################################//
    //# On Touch                               #//
    //#########################################//
    /**
     * On touch image, only for Favorite images
     * This method allow to add en element on the favorite table
     */
    class AddressBookTouchListener implements View.OnTouchListener {

        private AddressBookElement obj = null;
        private ImageView img = null;

        public AddressBookTouchListener(AddressBookElement _o, ImageView _img) {
            img = _img;
            obj = _o;
        }

        /**
         * Any touch on the star flips the element's favorite flag, saves it with
         * AddressBookDb.updateContact, closes the database, swaps the star image and tells the
         * main screen through favoriteModified.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (obj.getIsElementFavorite()) {
                try {
                    Log.i("SelsalinVipDroid", "Removing Elment from Favorite");
                    AddressBookDb db = AddressBookDb.getInstance();
                    // The flag is changed on the element before the database write, so if
                    // updateContact throws, the element keeps the new value and the failure only
                    // shows in the log.
                    obj.setIsElementFavorite(false);
                    db.updateContact(obj);
                    db.close();

                    //Change the image
                    img.setImageDrawable(SelsalinEngine.getCurrentCtx().getResources().getDrawable(R.drawable.star_off_v));

                    ((SelsalinUIMain) SelsalinUIMain.mContext).favoriteModified();

                } catch (Exception ex) {
                    Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
                }

            } else {
                try {
                    Log.i("SelsalinVipDroid", "Adding Elment in Favorite");
                    AddressBookDb db = AddressBookDb.getInstance();
                    obj.setIsElementFavorite(true);
                    db.updateContact(obj);
                    db.close();

                    //Change the image
                    img.setImageDrawable(SelsalinEngine.getCurrentCtx().getResources().getDrawable(R.drawable.star_v));

                    ((SelsalinUIMain) SelsalinUIMain.mContext).favoriteModified();

                } catch (Exception ex) {
                    Log.i("SelsalinVipDroid", "Error reading tab content. Error:" + ex.getMessage());
                }
            }

            // Returning false leaves the touch event unconsumed, so the view's other handling
            // still receives it.
            return false;
        }
    }

    //#########################################//
    //# Visual functions                       #//
    //#########################################//
    /**
     * Setting image as Unselected on element tab
     * Setted image icon depends on type on element
     */
    public void setUnselectedIcon(ImageView photoImage, AddressBookElement o) {

        // A null ImageView makes this a no-op.
        if (photoImage != null) {
            // The emergency id is read with the negation of the remote-book flag, and any element
            // whose id matches it shows the SOS icon whatever its type.
            long id = UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook());

            if (id == o.getId()) {

                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.sos));

            } else if (o.getVIPType().equals("G")) {

                // A group with an empty icon string gets the default group icon; otherwise the
                // string is parsed as a drawable resource id, and a non-numeric value makes
                // Integer.parseInt throw NumberFormatException.
                if (o.getDrawableIcon().equals("")) {

                    //Default icon group if no icon has been choosen
                    photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.attuatori));

                } else {
                    photoImage.setImageDrawable(getContext().getResources().getDrawable(Integer.parseInt(o
                            .getDrawableIcon())));
                }

            } else if (o.getVIPType().equals("C")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.camera));
            } else if (o.getVIPType().equals("P")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.posto_ext));
            } else if (o.getVIPType().equals("O")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.chiave));
            } else if (o.getVIPType().equals("S")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.portiere));
            } else if (!o.getVIPType().equals("TITLE")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.contacts));
            }
        }
    }

    /**
     * Setting image as SELECTED on element tab
     * Setted image icon depends on type on element
     */
    public void setSelectedIcon(ImageView photoImage, AddressBookElement o) {

        if (photoImage != null) {

            // Same decision order as setUnselectedIcon (emergency id, then type), using the _v
            // variants of each icon.
            long id = UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook());

            if (id == o.getId()) {

                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.sos));

            } else if (o.getVIPType().equals("G")) {

                if (o.getDrawableIcon().equals("")) {

                    //Default icon group if no icon has been choosen (SELECTED)
                    photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.attuatori_v));

                } else {

                    // A group's custom icon has no selected variant, so it is the same resource in
                    // both states.
                    photoImage.setImageDrawable(getContext().getResources().getDrawable(Integer
                            .parseInt(o.getDrawableIcon())));
                }


            } else if (o.getVIPType().equals("C")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.camera_v));
            } else if (o.getVIPType().equals("P")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.posto_ext_v));
            } else if (o.getVIPType().equals("O")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.chiave_v));
            } else if (o.getVIPType().equals("S")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.portiere_v));
            } else if (!o.getVIPType().equals("TITLE")) {
                photoImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.contacts_v));
            }
        }
    }

    /**
     * Force an element selection
     * Set selected item to selected position no matter if it is already selected or not
     */
    public void addSelectedItem(int position) {
        // Replaces any earlier selection; passing -1 has the same effect as clearSelectedElement.
        if (position <= _items.size()) {
            _selectedItem = position;
        }
    }

    /**
     * Remove element selection
     * If selected, remove element otherwise no action
     */
    public boolean removeSelectedItem(int position) {
        // Clears only when the given position is the selected one; e.g. with 3 selected,
        // removeSelectedItem(2) returns false and 3 stays selected.
        if (getSelectedItem(position)) {
            _selectedItem = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if this item is selected
     */
    public boolean getSelectedItem(int position) {
        // Compares against the stored index, so getSelectedItem(-1) is true exactly when nothing
        // is selected.
        return _selectedItem == position ? true : false;
    }

    /**
     * Item on index element
     */
    public AddressBookElement getItemOnIndex(int position) {
        // No bounds check: an index outside the list makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return _items.get(position);
    }

    /**
     * Selected position on element that is currently selected
     */
    public int getSelectedItem() {
        // Returns the raw index, -1 when nothing is selected.
        return _selectedItem;
    }

    /**
     * If an element is selected return true
     */
    public boolean isAtLeastOneItemSelected() {

        // Any stored value other than -1 counts as a selection.
        if (_selectedItem == -1) {
            return false;
        }

        return true;
    }

    /**
     * Return currently selected element
     * Return null is nothing is currently selected
     */
    public AddressBookElement getCurrentElement() {
        if (_selectedItem == -1) {
            return null;
        }
        // The stored index is used directly, so it must still be inside the list; a selection left
        // over after the list shrank makes get throw.
        return _items.get(_selectedItem);
    }

    /**
     * Un select currently selected element
     */
    public void clearSelectedElement() {
        // Only the index is reset; rows keep their highlight until they are drawn again.
        _selectedItem = -1;
    }
}
