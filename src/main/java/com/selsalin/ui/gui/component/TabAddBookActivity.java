/*
 * Shows one tab of address book contacts as a single-selection list, for the tab kind given by the
 * type intent extra. onCreate stores this activity in HomeFragment.getInstance().tabActivity at
 * index _act_type and sets an empty adapter. onRefresh fills that adapter from the database with
 * up to two groups, each headed by a synthetic TITLE row. Clicking a row toggles it as the one
 * selected item, repaints the rows, and shows or hides the home fragment's context menu. Clicks
 * are ignored on title rows and while the main screen reports its favorites as modified.
 * changeFavorite, uncheckAll and getSelectedElement act on the same adapter and database.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.component.AddressBookAdapter;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ATTENZIONE!
 * 
 * Le tabs rubrica, telecamere e attuatori non supportano la selezione multipla.
 * 
 * L'attuale comportamento seleziona/deseleziona un item alla volta.
 * 
 * 
 */
public class TabAddBookActivity extends Activity{
	
	/**
	 * Intent extra key holding the tab kind; its values are the TAB_ constants below.
	 */
	public static final String INTENT_TAB_TYPE = "type";
	/**
	 * Tab kinds double as indexes into the home fragment's tabActivity array; index 0 is taken by
	 * TabHomeActivity.
	 */
	public static final int TAB_RUBRICA = 1;
	public static final int TAB_CAMERA = 2;
	public static final int TAB_ATTUATORE = 3;	
	private Context mContext = null;
	private ListView listView;
	/**
	 * Stays 0 when the intent has no extras; onRefresh then matches no tab and loads nothing.
	 */
	private int _act_type = 0x0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_rubrica_container);
		mContext = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt yields 0 when the key is absent, and 0 matches no tab constant.
			_act_type = extras.getInt(INTENT_TAB_TYPE);
			HomeFragment.getInstance().tabActivity[_act_type] = this;
			Log.i("SelsalinVipDroid","Tab Type:" + _act_type);
		}				
        listView = (ListView) findViewById(R.id.listView1);
        // The list starts empty, so rows appear only after onRefresh runs.
        listView.setAdapter(new AddressBookAdapter(mContext,R.layout.item_tab_add_book, new ArrayList<AddressBookElement>()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Log.i("SelsalinVipDroid","Clicked item on list .. changing layout - position:"+position);
            	AddressBookAdapter _adapter = (AddressBookAdapter) parent.getAdapter();
            	AddressBookElement _tmp = _adapter.getItem(position);
            	// Title rows are the headers added by onRefresh and cannot be selected.
            	if(_tmp.getVIPType().equals("TITLE")){
            		//Do nothing
            	}
            	else{
	            	// Reads state from the main activity through its static context, which must be
	            	// a SelsalinUIMain or the cast throws.
	            	if(((SelsalinUIMain)SelsalinUIMain.mContext).isFavoriteModified()){
	            		//Non deve elaborare click
	            	}                	
	            	else{
	            		Log.i("SelsalinVipDroid","Clicked element on list... - position:"+position);
		            	// Only one item may be selected. Before this row is marked, any previous
		            	// selection is removed from the adapter and every visible row is repainted
		            	// as unselected.
		            	if(!_adapter.getSelectedItem(position)){
		            		if(_adapter.isAtLeastOneItemSelected()){
		            			//1) Deselezionare l'item corrente
		            			_adapter.removeSelectedItem(_adapter.getSelectedItem());
		            			//2) Deselezionare l'item visuale
		                        for (int x =0; x<listView.getChildCount(); x++){
		                        	// getChildAt covers only rows currently on screen. Each view
		                        	// lookup is null checked, so a row lacking one of these views
		                        	// skips just that view.
		                        	View oldview = listView.getChildAt(x);
		                        	if(oldview != null){
		                        		TextView _old = (TextView)oldview.findViewById(R.id.addressBookName);
		                        		if(_old != null)
		                        			_old.setTextColor(getResources().getColor(R.color.ItemTextUnselected));
		                                	
		                                LinearLayout  _line     = (LinearLayout)oldview.findViewById(R.id.moreLineNormalLayout);                                
		                                LinearLayout  _moreline = (LinearLayout)oldview.findViewById(R.id.moreLineSelectedLayout);
		                                if(_line != null)
		                                	_line.setBackgroundColor(SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.UnselectedButtonBackground));
		                                if(_moreline != null)
		                                	_moreline.setVisibility(View.INVISIBLE);                                                                                                                
		                                
		                                
		                        	}
		                        }
		            		}
		            		//Selezionare l'item visuale
		            		TextView _name = (TextView)view.findViewById(R.id.addressBookName);
		            		// Unlike the loop above, these lookups are not null checked, so every
		            		// row layout must contain all three views.
		            		_name.setTextColor(SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.HomeButtonSelectedBackground));
		                    _adapter.addSelectedItem(position);
		                                
		                    LinearLayout  _line = (LinearLayout)view.findViewById(R.id.moreLineNormalLayout);                                
		                    LinearLayout  _moreline = (LinearLayout)view.findViewById(R.id.moreLineSelectedLayout);
		                    _line.setBackgroundColor(getResources().getColor(R.color.HomeButtonSelectedBackground));
		                    _moreline.setVisibility(View.VISIBLE);
		                                			
		            	}                       								
		            	else{
		                    //Deselezionare l'item visuale
		            		TextView _name = (TextView)view.findViewById(R.id.addressBookName);
		            		_name.setTextColor(SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.ItemTextUnselected));
		                    // Clicking the already selected row clears the selection and restores
		                    // its unselected look.
		                    _adapter.removeSelectedItem(position);
		                                
		                    LinearLayout  _line = (LinearLayout)view.findViewById(R.id.moreLineNormalLayout);                                
		                    LinearLayout  _moreline = (LinearLayout)view.findViewById(R.id.moreLineSelectedLayout);
		                    _line.setBackgroundColor(SelsalinEngine.getCurrentCtx().getResources().getColor(R.color.UnselectedButtonBackground));
		                    _moreline.setVisibility(View.INVISIBLE);            		                			
		            	}
		            	// The menu follows the selection state after the toggle: it is shown for
		            	// the adapter's current element when one is selected, and hidden
		            	// otherwise.
		            	if(_adapter.isAtLeastOneItemSelected())
		            		((SelsalinUIMain)SelsalinUIMain.mContext).getHomeFragment().showContextMenu(_adapter.getCurrentElement());
		            	else
		            		((SelsalinUIMain)SelsalinUIMain.mContext).getHomeFragment().hideContextMenu();
	            	} // end if on isFavoriteModified
            	} //end title check            	
            }
        }); 	
	}
	
	/**
	 * Sets the element at position as a favorite (always true, never a toggle) and saves it; the
	 * list is not reloaded here.
	 */
	public void changeFavorite(int position){
		AddressBookDb db = AddressBookDb.getInstance();    		        
		AddressBookAdapter adapter = (AddressBookAdapter)listView.getAdapter();
		AddressBookElement el = adapter.getItemOnIndex(position);
		el.setIsElementFavorite(true);
        db.updateContact(el);
        db.close();
	}

	/**
	 * Toggles the favorite flag of el, writes it to the database and returns the new value. A
	 * favorite element returns false, and any other returns true.
	 */
	public boolean changeFavorite(AddressBookElement el){
		boolean newValue = true;
        if(el.getIsElementFavorite())
            newValue = false;
        AddressBookDb db = AddressBookDb.getInstance();    
        el.setIsElementFavorite(newValue);
        db.updateContact(el);
        db.close();		
		return newValue;
	}

	
	@Override
	public void onPause(){		
		// The pause is reported before the superclass call, and the resume below likewise comes
		// first.
		VipdroidApplication.activityPaused();
		super.onPause();
	}
	
	@Override
	public void onResume(){
		VipdroidApplication.activityResumed(false);
		super.onResume();
	}
	
	public void onRefresh(){
		AddressBookAdapter adapter = (AddressBookAdapter)listView.getAdapter();
		if(adapter != null){
			// Cleared first so that rows from an earlier refresh never remain.
			adapter.clear();
		    
		    List<AddressBookElement> contacts = null;
		    /*
		     * Read first group contacts
		     */
		    AddressBookDb db = AddressBookDb.getInstance(); 
		    Log.d("SelsalinVipDroid", "Activity type:"+_act_type);
		    String _titleStr = null;
		    Log.d("SelsalinVipDroid", "TabAddBookActivity::Reading first group contacts..");
		    if( _act_type == TAB_RUBRICA ){
			    contacts = db.getAllContactsByType("S",null,String.valueOf(UiUnitSettings.getServerId()));
			    _titleStr = getString(R.string.porter_name);
		    }
		    else if(_act_type == TAB_CAMERA){
			    contacts = db.getAllContactsByType("C",null,String.valueOf(UiUnitSettings.getServerId()));
			    _titleStr = getString(R.string.camera_name);
		    }
		    else if(_act_type == TAB_ATTUATORE){
			    contacts = db.getAllContactsByType("G",null,String.valueOf(UiUnitSettings.getServerId()));
			    _titleStr = getString(R.string.relay_name);
		    }
		
		    // contacts stays null when _act_type matches no tab, so this group is skipped.
		    if(contacts != null){
			    if(contacts.size() > 0){
				    // The header's type is TITLE, which the click handler checks in order to
				    // ignore the row; apart from the name and server id, its fields are empty.
				    AddressBookElement title = new AddressBookElement(_titleStr, "", "", "", "", "", "", "TITLE", "", "", "", UiUnitSettings.getServerId());
				    adapter.add(title);
			    }
			    for (AddressBookElement cn : contacts) {
			        adapter.add(cn);
			    }
			    Log.d("SelsalinVipDroid", "Loaded first "+contacts.size()+" contacts ..."); 
		    }   
        
		    /*
		     * Read last group contacts
		     */
		    Log.d("SelsalinVipDroid", "TabAddBookActivity::Reading last group contacts..");
		    if( _act_type == TAB_RUBRICA ){
			    contacts = db.getAllContactsByType("I",null,String.valueOf(UiUnitSettings.getServerId()));
			    _titleStr = getString(R.string.contact_name);
		    }
		    else if(_act_type == TAB_CAMERA){
			    contacts = db.getAllContactsByType("P",null,String.valueOf(UiUnitSettings.getServerId()));
			    _titleStr = getString(R.string.pext_name);
		    }
		    else if(_act_type == TAB_ATTUATORE){
			    contacts = db.getAllContactsByType("O",null,String.valueOf(UiUnitSettings.getServerId()));
			    _titleStr = getString(R.string.door_name);
		    }
		    if(contacts != null){
			    if(contacts.size() > 0){
				    AddressBookElement title = new AddressBookElement(_titleStr, "", "", "", "", "", "", "TITLE", "", "", "", UiUnitSettings.getServerId());
				    adapter.add(title);
			    }
			    for (AddressBookElement cn : contacts) {
			        adapter.add(cn);
			    }
			    Log.d("SelsalinVipDroid", "Loaded last "+contacts.size()+" contacts ..."); 
		    }   
		    // The database is closed once, after both reads.
		    db.close();
		}		

	}
	
	@Override  
	public void onDestroy() {  
		super.onDestroy();  
	}     

	@Override  
	protected void onStop() {  
		super.onStop();
	} 
	
    @Override
    public void onBackPressed() {
    	// Back is forwarded to the parent activity that hosts this tab.
    	getParent().onBackPressed();
    }

    /**
     * Clears only the adapter's selection; the context menu is not touched here.
     */
    public void uncheckAll(){
    	Log.i("SelsalinVipDroid","TabAddBookActivity::uncheckAll");
    	AddressBookAdapter adapter = (AddressBookAdapter) listView.getAdapter();
    	adapter.clearSelectedElement();
    }

    /**
     * Returns the adapter's current element, the same one the click handler passes to
     * showContextMenu.
     */
    public AddressBookElement getSelectedElement(){
    	AddressBookAdapter adapter = (AddressBookAdapter) listView.getAdapter();
    	AddressBookElement curr = adapter.getCurrentElement();
    	return curr;
    }    
}
