/*
 * Provides the login screen that opens the MUG administration channel. Fields are filled from
 * UiUnitSettings. The access button checks the VIP address, then saves or clears the stored
 * settings according to the checkbox. It then opens the UADM channel through the tunnel handler
 * with the formatted VIP and the password, and resets MugDatabase to that VIP. The local address
 * and port fields are shown only for instances built with request_ip true. The arrow to the user
 * screen is hidden once a MUG token is stored.
 */
package com.selsalin.avapi.support.mug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.UiUnitSettings;

public class MugAdmMainFragment extends Fragment {

	private EditText mug_address;
	private EditText mug_port;
	private EditText mug_vipaddress;
	private EditText mug_password;
	private CheckBox mug_save_pwd;
	public Button mug_access;
	private ImageView mug_back;
	private ImageView cust_menu;
	/**
	 * Only the one-argument constructor sets this. The framework re-creates fragments through the
	 * no-argument constructor, which leaves it false.
	 */
	private boolean request_ip = false;
	private LinearLayout mug_address_layout;
	private LinearLayout mug_port_layout;
	private RelativeLayout switch_button;
	
	public MugAdmMainFragment() { 
	}

	public MugAdmMainFragment(boolean req) { 
		request_ip = req;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mug_admin_main, container, false);
		mug_address = (EditText) rootView.findViewById(R.id.mug_address_txt);
		mug_port = (EditText) rootView.findViewById(R.id.mug_port_txt);
		mug_vipaddress = (EditText) rootView.findViewById(R.id.mug_vipaddress_txt);
		mug_password = (EditText) rootView.findViewById(R.id.mug_pwd_txt);
		mug_save_pwd = (CheckBox) rootView.findViewById(R.id.mug_save_pwd_check);
		
		// The box starts checked whether or not saving was previously chosen.
		mug_save_pwd.setChecked(true);
		// The VIP address and password are filled in only when the stored values are non-empty.
		if (UiUnitSettings.getMugVipAddr().length() > 0) {
			mug_vipaddress.setText(UiUnitSettings.getMugVipAddr());
		}
		if (UiUnitSettings.getMugPwd().length() > 0) {
			mug_password.setText(UiUnitSettings.getMugPwd());
		}

    	cust_menu = (ImageView) rootView.findViewById(R.id.cust_menu);
    	cust_menu.setOnClickListener(new View.OnClickListener()
        {
    		@Override
    		public void onClick(View v) {
    			MugActivity.me.openOptionsMenu();
    		}
        });

		mug_access = (Button) rootView.findViewById(R.id.mug_access);
		mug_access.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trimmed VIP text is checked first. On failure only a toast appears, and
				// nothing is saved or opened.
				if (!SelsalinUtils.checkVipAddress(mug_vipaddress.getText().toString().trim())) {
					Toast.makeText(getActivity(), R.string.vip_address_format_error, Toast.LENGTH_SHORT).show();				
				} else {
					// When checked, the flag, VIP address, password and the typed local address
					// and port are stored. When unchecked, all of them are cleared, and the local
					// address is saved empty with the same fixed port value used as the third
					// argument above.
					if (mug_save_pwd.isChecked()) {
						// save settings
						UiUnitSettings.saveMugSettings(true);
						UiUnitSettings.saveMugVipAddress(mug_vipaddress.getText().toString().trim());
						UiUnitSettings.saveMugPwd(mug_password.getText().toString().trim());
						UiUnitSettings.saveLocalAddress(mug_address.getText().toString().trim(), mug_port.getText().toString().trim(), "64100");
					} else {
						// don't save settings
						UiUnitSettings.saveMugSettings(false);
						UiUnitSettings.saveMugVipAddress("");
						UiUnitSettings.saveMugPwd("");
						UiUnitSettings.saveLocalAddress("", "64100", "64100");
					}
					// The formatted VIP is used both to open the channel and to reset the
					// database, so MugDatabase.vipaddr matches the channel address. The saved
					// setting keeps the unformatted trimmed text.
					String vip = SelsalinUtils.formatVipAddress(mug_vipaddress.getText().toString().trim());
					int ret = SelsalinEngine.getInstance().getTunnelHandler().createMugUadmChannel(vip, mug_password.getText().toString().trim());

					// Clears the user lists, free subaddresses and user code, and stores vip as
					// MugDatabase.vipaddr for the details screen.
					MugDatabase.resetDB(vip);
					
					Log.i("SelsalinMUG", "[MUG] Canale aperto - ret:" +ret);
				}
			}
		});

		// The button is enabled explicitly only when a tunnel handler exists and reports an active
		// tunnel. Otherwise it keeps the state set in the layout.
		if ((SelsalinEngine.getInstance().getTunnelHandler() != null) && (SelsalinEngine.getInstance().getTunnelHandler().isTunnelActive()))
		{
			mug_access.setEnabled(true);
		}

		mug_back = (ImageView) rootView.findViewById(R.id.mug_back_btn);
		mug_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This handler checks MugActivity.me for null before using it.
				if (MugActivity.me != null) {
					MugActivity.me.hideKeyboard();
					MugActivity.me.onBackPressed();
				}
			}
		});

		if (request_ip == true)
		{
			mug_address_layout = (LinearLayout) rootView.findViewById(R.id.mug_address_layout);
			mug_address_layout.setVisibility(View.VISIBLE);
			mug_port_layout = (LinearLayout) rootView.findViewById(R.id.mug_port_layout);
			mug_port_layout.setVisibility(View.VISIBLE);
		}
		
		switch_button = (RelativeLayout) rootView.findViewById(R.id.mug_arrow_btn);
		 switch_button.setOnClickListener(new View.OnClickListener () {
             public void onClick(View v) {
            	 MugActivity.me.switchContent(new MugUserMainFragment());
             }
         });

		 // A non-empty stored MUG token hides the switch to the user screen, and a null or empty
		 // token shows it.
		 if (UiUnitSettings.getMugToken() != null && UiUnitSettings.getMugToken().length() > 0)
		 {
			 switch_button.setVisibility(View.GONE);				 
		 } else
		 {
			 switch_button.setVisibility(View.VISIBLE);
		 }
		 
		 // This runs after the earlier prefill, so when saving is enabled these stored values,
		 // including the server address and port, replace whatever was set above.
		 if (UiUnitSettings.getMugSaveSettings())
		 {
			mug_save_pwd.setChecked(true);
			mug_address.setText(UiUnitSettings.getServerIp());
			mug_port.setText(Integer.toString(UiUnitSettings.getServerPortSetting()));
			mug_vipaddress.setText(UiUnitSettings.getMugVipAddr());
			mug_password.setText(UiUnitSettings.getMugPwd());
		 }			 
		 
		return rootView;
	}
    
    

}
