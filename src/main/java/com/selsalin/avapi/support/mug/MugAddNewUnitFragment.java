/*
 * Offers the choice between adding a local unit and connecting remotely, unless a pending MUG file
 * exists. In that case it relaunches MugActivity with the file path and the new-unit position and
 * finishes the current activity. The relaunched activity's handleMugIntent then imports the file
 * and shows this fragment again. Button handlers reach the hosting activity through
 * MugActivity.me.
 */
package com.selsalin.avapi.support.mug;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinEngine.ReasonOfRefreshRequest;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.File;

public class MugAddNewUnitFragment extends Fragment
{
	private ImageView cust_menu;
	private Button mug_local;
	private Button mug_remote;
	private RelativeLayout switch_button;
	
	public MugAddNewUnitFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mug_add_new_unit,
				container, false);
	
		if (SelsalinGlobals.appContext == null)
        {
    		SelsalinGlobals.appContext = getActivity().getApplicationContext();
        }
		
		
	    // A non-null result means a MUG file is waiting to be imported.
	    File f = SelsalinUtils.file_mug(true);
	    if (f != null)
	    {
			Intent newUnitActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
			newUnitActivity.putExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, MugActivity.MUG_NEW_UNIT_CONTENT);
			newUnitActivity.putExtra(MugActivity.ACTIVITY_ARG_FILE, f.getAbsolutePath());
			
			// NEW_TASK is required because the start comes from the application context rather
			// than an activity.
			newUnitActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SelsalinGlobals.appContext.startActivity(newUnitActivity);
			
			// The current instance finishes; the new instance performs the import and deletes the
			// file after a successful read.
			MugActivity.me.finish(); // Closes the current activity!
	    }
		
	    else
	    {
	    	// Hamburger button left
	    	cust_menu = (ImageView)rootView.findViewById(R.id.cust_menu);
	    	cust_menu.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					MugActivity.me.openOptionsMenu();
				}
			});
	
			mug_local = (Button)rootView.findViewById(R.id.mug_local_btn);
			mug_local.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					// Creates a local unit, refreshes the engine connection with APP_EXIT as the
					// reason, opens UiUnitSettings and finishes MugActivity.
					UiSettings.createNewLocalUnit();
			    	   
			    	SelsalinEngine.getInstance().refreshViperConn(ReasonOfRefreshRequest.APP_EXIT);
			    
			        // Start settings activity 
			    	Intent unitSettingsActivity = new Intent(SelsalinGlobals.appContext, UiUnitSettings.class);
			    	
			    	unitSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	SelsalinGlobals.appContext.startActivity(unitSettingsActivity);
			    	
			    	
			    	MugActivity.me.finish();
			    	
			    	
				}
			});
			
			mug_remote = (Button)rootView.findViewById(R.id.mug_remote_btn);
			mug_remote.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					// The remote path stays inside MugActivity and only swaps in
					// MugFirstConnectionFragment after the refresh.
					SelsalinEngine.getInstance().refreshViperConn(ReasonOfRefreshRequest.APP_EXIT);
					MugActivity.me.switchContent(new MugFirstConnectionFragment());			
				}
			});
			
			// Switch 
			switch_button = (RelativeLayout)rootView.findViewById(R.id.mug_arrow_btn);
			switch_button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view) {
					
					MugActivity.me.switchContent(new MugAdmMainFragment(true));			
					
				}
			});	
			
			// Hidden right after its handler is wired, so the tap that opens
			// MugAdmMainFragment(true) cannot happen while it stays gone.
			switch_button.setVisibility(View.GONE);
			

	    }
	
		return rootView;
	}
}
