/*
 * Shows the MUG admin list of users and pending users through UserListAdapter. It has buttons to
 * add a user, add one's own user, change the password and open the options menu. A row tap opens
 * the details fragment with that row's position. onResume asks for a password change when the
 * fragment was built with true and otherwise dismisses the progress dialog. It then enables the
 * own-user button only when no user is linked yet and a free subaddress is left.
 */
package com.selsalin.avapi.support.mug;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.selsalin.remotevip.R;

public class UserListFragment extends ListFragment {

	/**
	 * Set only through the one-argument constructor; a fragment the system recreates with the
	 * empty constructor starts with false.
	 */
	private boolean request_pwd_change = false;
    private UserListAdapter mAdapter;
	
	private Button add_usr, add_my_usr;
	private ImageView cust_menu, change_pwd;
    
    public UserListFragment() {
    }

    public UserListFragment(boolean _request_pwd_change) {    	
    	request_pwd_change = _request_pwd_change;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapter showing the MUG users and the pending ones
        mAdapter = new UserListAdapter(getActivity());
        // The adapter reads the static MugDatabase lists directly, so the list shows whatever they
        // hold when it redraws.
        setListAdapter(mAdapter);
    }
    
    @Override
    public View onCreateView(	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		View view = inflater.inflate(R.layout.fragment_mug_admin_list, container, false);

		cust_menu = (ImageView) view.findViewById(R.id.cust_menu);
		cust_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.openOptionsMenu();
			}
		});

		change_pwd = (ImageView) view.findViewById(R.id.change_pwd);
		change_pwd.setOnClickListener(new View.OnClickListener() {
			// Passes false here, while onResume passes true when a change was requested at
			// construction.
			public void onClick(View v) {
				((MugActivity)getActivity()).changeUserPassword(false);
			}
		});
		
		
		add_usr = (Button) view.findViewById(R.id.mug_add_usr_btn);
		add_usr.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if( MugActivity.me != null )
					MugActivity.me.switchContent( new MugAdmAddUserFragment() );
			}
		});			
			

		add_my_usr = (Button) view.findViewById(R.id.mug_add_my_usr_btn);
		add_my_usr.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if( MugActivity.me != null )
					((MugActivity)getActivity()).requestUserDescription();
			}
		});			
						
		
    	return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if( request_pwd_change ) {
        
        	((MugActivity)getActivity()).changeUserPassword(true);

        } else
		   	MugActivity.me.dismissProgressDialog();

        // For example, with curr_user_idx 2 the button is disabled; with -1 and no free subaddress
        // it is also disabled; with -1 and one free subaddress it is enabled.
        if( MugDatabase.curr_user_idx > -1 ) // l'utente principale ha gia' una utenza collegata
        	add_my_usr.setEnabled(false);
        else if (MugDatabase.available_subaddr.size() == 0)
        	add_my_usr.setEnabled(false);
        else
        	add_my_usr.setEnabled(true);
        
    }    

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The position is the adapter position, so values past userList.size() point at pending
    	// users.
    	MugActivity.me.switchContent( new MugAdmDetailsFragment(), position );
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
