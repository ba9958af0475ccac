/*
 * Shows one MUG user's details and offers actions on that user. onCreate picks the user from a
 * single position counted over MugDatabase.userList followed by MugDatabase.pending_userList.
 * onCreateView fills the labels and chooses the layout from user.pending. A pending user shows the
 * activation code and the remote server address and can be shared as a file but not removed. Any
 * other user shows an enabled or disabled status and can be removed. The remove and back buttons
 * send JSON commands on the UADM channel and show a progress dialog. Renaming is handed to
 * MugActivity.me.changeUserName, and setDescription keeps the held user and the label in step.
 */
package com.selsalin.avapi.support.mug;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.cmd.AddUserCmd;
import com.selsalin.avapi.support.mug.cmd.MugAdmCommand;
import com.selsalin.avapi.support.mug.cmd.RemoveUserCmd;
import com.selsalin.avapi.support.mug.cmd.UserDatabaseCmd;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.File;

public class MugAdmDetailsFragment extends Fragment {

	private TextView vipaddr;
	private TextView descritpion;
	private TextView subaddr;
	private TextView status;
	private TextView act_code;
	private TextView ip_addr;
	private Button mug_remove;
	private Button mug_send;
	private Button mug_name;
	private ImageView mug_back;
	
	private ImageView cust_menu;
	
	/**
	 * If the argument is missing or points past both lists, this empty default stays in use, so
	 * the views read default values instead of null.
	 */
	private MugUser user = new MugUser();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This needs an arguments bundle set on the fragment before it is created.
		if (getArguments().containsKey("FRAGMENT_ARG_ITEM_ID")) {
			int position = getArguments().getInt("FRAGMENT_ARG_ITEM_ID");
			// Positions below userList.size() select registered users, and the rest are shifted
			// into pending_userList. For example, with 3 registered and 2 pending users, position
			// 4 becomes 1, which is the second pending user. Position 5 becomes 2, which is out of
			// range, so the default user is kept.
			if (position < MugDatabase.userList.size()) {
				// The held user is the same object stored in the list. Changes made through
				// setDescription therefore also show in MugDatabase.
				user = MugDatabase.userList.get(position);
			} else {
				position = position - MugDatabase.userList.size();
				if (position < MugDatabase.pending_userList.size()) {
					user = MugDatabase.pending_userList.get(position);
				}
			}				
		}		
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mug_admin_details, container, false);
		vipaddr = (TextView) rootView.findViewById(R.id.mug_vipaddr);
		descritpion = (TextView) rootView.findViewById(R.id.mug_user_descr);
		subaddr = (TextView) rootView.findViewById(R.id.mug_user_subaddr);
		status = (TextView) rootView.findViewById(R.id.mug_user_status);
		act_code = (TextView) rootView.findViewById(R.id.mug_act_code_txt);
		ip_addr = (TextView) rootView.findViewById(R.id.mug_ip_addr_txt);
		
    	cust_menu = (ImageView) rootView.findViewById(R.id.cust_menu);
    	cust_menu.setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v) {
    			MugActivity.me.openOptionsMenu();
    		}
        });

		mug_remove = (Button) rootView.findViewById(R.id.mug_remove_btn);
		mug_remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.hideKeyboard();
				// Removal is addressed by the user's own index field, not by the list position
				// used in onCreate.
				RemoveUserCmd myCmd = new RemoveUserCmd(user.index);
				MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
				Log.i("SelsalinMUG", "[MUG] Remove MUG user - ret:" +ret);
				MugActivity.me.showProgressDialog();			
			}
		});

		mug_send = (Button) rootView.findViewById(R.id.mug_send_btn);
		mug_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.hideKeyboard();
				
				// The dump file goes directly under the external storage root as
				// mug_user_data.mug, and each share overwrites the same path.
				String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				String myFile = "/mug_user_data.mug";
				storageDir = storageDir + myFile;
				
				// dumpToFile gets the local server address and port settings, the remote server
				// address with its port and UDP port, and the activation code as it is displayed.
				// A true result leads to the share chooser and false to an error toast.
				if (AddUserCmd.dumpToFile(storageDir, 
						UiUnitSettings.getServerIp(),
						UiUnitSettings.getServerPortSetting(), 
						UiUnitSettings.getServerPortSetting(), 
						UiUnitSettings.getRemoteServerIp(), 
						UiUnitSettings.getRemoteServerPortSetting(),
						UiUnitSettings.getRemoteUdpServerPortSetting(),
						act_code.getText().toString())) {
					File file = new File(storageDir);
					Uri itemUri = Uri.fromFile(file);

			        Intent sendIntent = new Intent();
			        sendIntent.setAction(Intent.ACTION_SEND);
			        sendIntent.setType("text/plain");
			        sendIntent.putExtra(Intent.EXTRA_STREAM, itemUri);
			        getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getText(R.string.mug_share_msg)));
					
				}else
				{
					Toast.makeText(getActivity(), R.string.mug_error_create_file, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mug_name = (Button) rootView.findViewById(R.id.mug_change_name_btn);
		mug_name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.hideKeyboard();
				// Renaming passes the held user object, so the activity works on the same instance
				// this screen displays.
				MugActivity.me.changeUserName(user);
			}
		});		

		mug_back = (ImageView) rootView.findViewById(R.id.mug_back_btn);
		mug_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.hideKeyboard();
				UserDatabaseCmd myCmd = new UserDatabaseCmd();
				MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
				Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" +ret);
				MugActivity.me.showProgressDialog();			
			}
		});
		
		RelativeLayout code_box = (RelativeLayout) rootView.findViewById(R.id.code_box);
		RelativeLayout ipaddr_box = (RelativeLayout) rootView.findViewById(R.id.ipaddr_box);
		LinearLayout line_box = (LinearLayout) rootView.findViewById(R.id.line_box);

		// The code, address and separator boxes start hidden and become visible only in the
		// pending branch below.
		code_box.setVisibility(View.GONE);
		ipaddr_box.setVisibility(View.GONE);
		line_box.setVisibility(View.GONE);
		
		vipaddr.setText(MugDatabase.vipaddr);
		descritpion.setText(user.descr);
		// The number is turned into a string because TextView.setText(int) would treat it as a
		// string resource id.
		subaddr.setText(""+user.apt_subaddr);
		// These are the defaults for a registered user. The pending branch swaps them, so a
		// pending entry can be shared but not removed.
		mug_remove.setEnabled(true);
		mug_send.setEnabled(false);

		if (user.pending) {
			status.setText(R.string.mug_pending);
			act_code.setText(user.act_code);
			// comunicazione IP
			
			Log.e("PIPPO", "LOCAL : "+UiUnitSettings.getServerIp()+":"+UiUnitSettings.getServerPortSetting());
			Log.e("PIPPO", "REMOTE: "+UiUnitSettings.getRemoteServerIp()+":"+UiUnitSettings.getRemoteServerPortSetting());
			
			// The address is shown as "remoteIp:remotePort" from the remote server settings.
			ip_addr.setText(UiUnitSettings.getRemoteServerIp() + ":" + UiUnitSettings.getRemoteServerPortSetting());
			mug_remove.setEnabled(false);
			mug_send.setEnabled(true);
			code_box.setVisibility(View.VISIBLE);
			ipaddr_box.setVisibility(View.VISIBLE);
			line_box.setVisibility(View.VISIBLE);			
		} else
		{
			if (user.enabled) {
				status.setText(R.string.mug_enable);
			} else {
				status.setText(R.string.mug_disable);
			}
		}
		return rootView;
	}

	/**
	 * This must only be called after onCreateView, because it writes to the description view
	 * created there.
	 */
	public void setDescription(String desc) {
		user.descr = desc;
		descritpion.setText(desc);
	}

	
}
