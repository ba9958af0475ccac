/*
 * Shows the favorite contacts for the current server id in a grid and stores this activity at
 * index 0 of HomeFragment.getInstance().tabActivity. Tapping a cell opens a confirmation dialog
 * whose positive button passes the element to the home fragment's executeAction. When the
 * element's id equals the configured emergency id, a neutral button that calls executeSos is
 * added. The grid starts empty and is filled by onRefresh; removeFromHome clears an element's
 * favorite flag, saves it and reloads the grid.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.component.GridViewHomeAdapter;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.ArrayList;
import java.util.List;

public class TabHomeActivity extends Activity{
	
	private GridView gridListView = null;
	private Context mContext = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_home_container);
		mContext = this;
		// Index 0 is the home slot; the other tabs use their type constants 1 to 3.
		HomeFragment.getInstance().tabActivity[0] = this;
		//Inizialize contact list
        gridListView = (GridView) findViewById(R.id.gridView1);
        gridListView.setAdapter(new GridViewHomeAdapter(mContext,R.layout.item_tab_home_grid, new ArrayList<AddressBookElement>()));
        gridListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
        		/*
        		 * Popup dialog message for confirmation
        		 */
                final GridViewHomeAdapter _adapter = (GridViewHomeAdapter) parent.getAdapter();                    
                AddressBookElement element = _adapter.getItemOnIndex(position);
                
                AlertDialog.Builder _delMessage = new AlertDialog.Builder(TabHomeActivity.this);
                _delMessage.setTitle(getString(R.string.msg_call_title) + " " + element.getDisplayName());
                _delMessage.setMessage(getString(R.string.msg_call_body));
                // This final copy lets the button listener read the element.
                final AddressBookElement _elementSelected = element;
                _delMessage.setCancelable(true)
                .setPositiveButton(getString(R.string.msg_call), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                            	 
                        Log.i("SelsalinVipDroid","callButton CLICKED");
                        HomeFragment.getInstance().executeAction(_elementSelected);
                    }
                })
                .setNegativeButton(getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	
                    }
                });
                // Looked up on every tap, so a changed emergency setting applies to the next
                // dialog. Only an element whose numeric id matches gets the SOS button.
                long id_elem = UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook());
                if(id_elem == element.getId ()){
	                _delMessage.setNeutralButton(getString(R.string.msg_soscall), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {                            	 
	                        Log.i("SelsalinVipDroid","EMERGENCY callButton CLICKED");
	                        HomeFragment.getInstance().executeSos();
	                    }
	                });                	
                }

                // Create the AlertDialog object and show it	                
                AlertDialog _delDialog = _delMessage.create();
                _delDialog.show();
            }
        });
	}
	
	/**
	 * Unfavorites the element at position, saves it, then calls onRefresh so the grid is rebuilt
	 * from the stored favorites.
	 */
	public void removeFromHome(int position){
		AddressBookDb db = AddressBookDb.getInstance();    
		GridViewHomeAdapter adapter = (GridViewHomeAdapter)gridListView.getAdapter();
		AddressBookElement el = adapter.getItemOnIndex(position);		
		el.setIsElementFavorite(false);
        db.updateContact(el);
        db.close();	
        onRefresh();  //Refresh
	}
	
	/**
	 * Same as the position variant, for an element the caller already holds.
	 */
	public void removeFromHome(AddressBookElement el){
		AddressBookDb db = AddressBookDb.getInstance();    
		el.setIsElementFavorite(false);
        db.updateContact(el);
        db.close();	
        onRefresh();  //Refresh
	}
	
    /**
     * The tap handler in this class sets no selection itself, so this returns whatever the adapter
     * tracks as current.
     */
    public AddressBookElement getSelectedElement(){
    	GridViewHomeAdapter adapter = (GridViewHomeAdapter) gridListView.getAdapter();
    	AddressBookElement curr = adapter.getCurrentElement();
    	return curr;
    } 	

	@Override
	public void onPause(){
		// The pause is reported before the superclass call, as in the list tab.
		VipdroidApplication.activityPaused();
		super.onPause();
	}
	
	@Override
	public void onResume(){
		VipdroidApplication.activityResumed(false);
		super.onResume();
	}	
	
	/**
	 * Clears the grid and reloads all favorites for the current server id; unlike the list tab, no
	 * header rows are added.
	 */
	public void onRefresh(){
		GridViewHomeAdapter adapter = (GridViewHomeAdapter)gridListView.getAdapter();
		if(adapter != null){
			adapter.clear();
		    
		    List<AddressBookElement> contacts = null;
		    AddressBookDb db = AddressBookDb.getInstance();  
	        Log.d("SelsalinVipDroid","TabHomeActivity::Reading all favourite contacts..");	        
	        contacts = db.getAllFavouriteContacts(String.valueOf(UiUnitSettings.getServerId()));
	        for (AddressBookElement cn : contacts) {
	            adapter.add(cn);
	        }
	        db.close();	
	        Log.d("SelsalinVipDroid","Loaded "+contacts.size()+" contacts ...");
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
	
    /**
     * Clears only the adapter's selection.
     */
    public void uncheckAll(){
       	Log.i("SelsalinVipDroid","TabHomeActivity::uncheckAll");
       	GridViewHomeAdapter adapter = (GridViewHomeAdapter) gridListView.getAdapter();
       	adapter.clearSelectedElement();
    }	    
	
    @Override
    public void onBackPressed() {
    	// Back is forwarded to the parent activity that hosts this tab.
    	getParent().onBackPressed();
    }	
}
