/*
 * Builds the screen for adding a MUG user and sends the request over the tunnel. The spinner gets
 * one label per entry of MugDatabase.available_subaddr, in list order, so spinner position i maps
 * back to available_subaddr.get(i) when the add button is pressed. The add handler checks that
 * subaddress, takes the description text without double quotes, wraps an AddUserCmd in a
 * MugAdmCommand and sends its JSON on the UADM channel through the engine's tunnel handler. The
 * back button sends a user-database request on the same channel instead of navigating itself. All
 * handlers reach the activity through the static MugActivity.me, which must be set while this
 * screen is shown.
 */
package com.selsalin.avapi.support.mug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.cmd.AddUserCmd;
import com.selsalin.avapi.support.mug.cmd.MugAdmCommand;
import com.selsalin.avapi.support.mug.cmd.UserDatabaseCmd;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;

import java.util.ArrayList;
import java.util.List;

public class MugAdmAddUserFragment extends Fragment {

	private EditText mug_descr;
	private Button mug_add;
	private ImageView mug_back;
	private ImageView cust_menu;
	private Spinner mug_subaddr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_mug_admin_add_user, container, false);
    	mug_descr = (EditText) rootView.findViewById(R.id.mug_user_descr_txt);

    	mug_subaddr = (Spinner) rootView.findViewById(R.id.AddRelayNumber);
    	Integer index;
    	List<String> spinnerArray =  new ArrayList<String>();
    	// Each label is the localized "slave" string plus the raw subaddress. For example,
    	// available_subaddr [3, 7] gives two items, and picking position 1 later yields subaddress
    	// 7. The list must keep the same order until the click, because the click reads it again
    	// by position.
    	for (int i=0; i<MugDatabase.available_subaddr.size(); i++)
    	{
    		index = MugDatabase.available_subaddr.get(i);
    		spinnerArray.add(getActivity().getResources().getString(R.string.slave) + " " + index);
    	}
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>
    	(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
    	// The closed spinner and its open dropdown use the two standard platform item layouts.
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mug_subaddr.setAdapter(adapter);

    	cust_menu = (ImageView) rootView.findViewById(R.id.cust_menu);
    	cust_menu.setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v) {
    			// The custom menu icon opens the activity's options menu, so the screen needs no
    			// menu code of its own.
    			MugActivity.me.openOptionsMenu();
    		}
        });

		mug_add = (Button) rootView.findViewById(R.id.mug_add_user_btn);
		mug_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.hideKeyboard();

				int index = mug_subaddr.getSelectedItemPosition();
				// No free subaddress leaves the spinner empty (position -1): the check below refuses it.
				int subaddr = index < 0 ? -1 : MugDatabase.available_subaddr.get(index).intValue();
				
				// The subaddress is checked in its decimal string form. On failure only a toast is
				// shown and nothing is sent.
				if (!SelsalinUtils.checkVipSubAddress(""+subaddr)) {
					Toast.makeText(getActivity(), R.string.subaddr_format_error, Toast.LENGTH_LONG).show();
				}else {
					// manda il comando per la creazine dell'utente 
					String name = mug_descr.getText().toString().replace("\"", "").trim();	// escape caratteri non accettati
					// The command carries the cleaned name and the numeric subaddress.
					// MugAdmCommand wraps it so that toJsonString yields the text sent on the
					// channel.
					AddUserCmd myCmd = new AddUserCmd(name, subaddr);
					MugAdmCommand mugCmd = new MugAdmCommand(myCmd);

					String cmd = mugCmd.toJsonString();
					// The native send returns a status code that is only logged. Unlike the back
					// button, this path shows no progress dialog, so the screen stays as it is.
					int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);

					Log.i("SelsalinMUG", "[MUG] Richiesta per creazione utente inviata - res:" +ret);

				}			
			}
		});

		mug_back = (ImageView) rootView.findViewById(R.id.mug_back_btn);
		mug_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.hideKeyboard();
				// Going back is a request for the user database followed by a progress dialog.
				// This fragment does not switch screens itself.
				UserDatabaseCmd myCmd = new UserDatabaseCmd();
				MugAdmCommand mugCmd = new MugAdmCommand(myCmd);

				String cmd = mugCmd.toJsonString();
				int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);

				Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" +ret);
				MugActivity.me.showProgressDialog();			
			}
		});
		return rootView;
	}

    

}
