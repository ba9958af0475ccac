/*
 * Shows the MUG user code screen, prefilled from MugDatabase.user_code, and sends the typed code
 * as an activation over the tunnel. Its other buttons switch to the admin fragment or go back.
 * onCreateView registers the fragment as the tunnel callback. If the service is not running, it
 * restarts the service and, when no unit is stored, opens MugActivity to create one.
 * tunnelStateChanged mostly mirrors the first-connection screen. On TUNNEL_INFO for a MUG unit it
 * logs in with the stored token or opens the user login screen, and MUG_CONNECTED only saves the
 * unit without switching fragments.
 */
package com.selsalin.avapi.support.mug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

public class MugUserMainFragment extends Fragment implements SelsalinTunnelEvent {

	private EditText mug_code;
	/**
	 * Public so other classes can switch the button on or off after the view exists.
	 */
	public Button mug_access;
	private RelativeLayout switch_button;
	private ImageView cust_menu, mug_back;

	private boolean config_saved = false;
	/**
	 * Read only in onCreateView, so a change takes effect the next time the view is created.
	 */
	public boolean enable_access = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mug_user_main, container, false);

		mug_code = (EditText) rootView.findViewById(R.id.mug_code_txt);
		// The field is filled only when a non-empty code is stored.
		if( MugDatabase.user_code != null && MugDatabase.user_code.length() > 0 )
			mug_code.setText(MugDatabase.user_code);
		
		cust_menu = (ImageView) rootView.findViewById(R.id.cust_menu);
		cust_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.openOptionsMenu();
			}
		});
		
		mug_access = (Button) rootView.findViewById(R.id.mug_activate);
		mug_access.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// accedo al tunnel utente
				int ret = SelsalinEngine.getInstance().getTunnelHandler().createMugUautActivation(mug_code.getText().toString().trim());

				Log.i("SelsalinMUG", "[MUG] Canale utente aperto - ret:" + ret);
			}
		});
		// Applies the public flag, which another class may have set before the view was built.
		mug_access.setEnabled( enable_access );

		
		switch_button = (RelativeLayout) rootView.findViewById(R.id.mug_arrow_btn);
		switch_button.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.switchContent( new MugAdmMainFragment() );
			}
		});

		
		mug_back = (ImageView) rootView.findViewById(R.id.mug_back_btn);
		mug_back.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the keyboard before going back so it does not stay over the previous
				// screen.
				if( MugActivity.me != null ) {
					MugActivity.me.hideKeyboard();
					MugActivity.me.onBackPressed();
				}
			}
		});

		SelsalinEngine.getInstance().setTunnelCallback(this);
		
		// With the service stopped, the service is started and the settings database is opened. If
		// it holds zero units, MugActivity opens in new-unit mode, in a new task because it starts
		// from the application context.
		if(!SelsalinService.isServiceRunning())
		{
			Log.d("SelsalinVipDroid", "MUG USER MAIN: RESTART SERVICE...");
			getActivity().startService(new Intent(SelsalinGlobals.appContext, SelsalinService.class));

			UiSettings.initDb(SelsalinGlobals.appContext);
			if( UiSettings.getSettingDb().getAllUnits().size() == 0 ) {
				Intent newUnitActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
				newUnitActivity.putExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, MugActivity.MUG_NEW_UNIT_CONTENT);
				newUnitActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SelsalinGlobals.appContext.startActivity(newUnitActivity);
			}
		}
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SelsalinEngine.getInstance().setTunnelCallback(null);
		
		if (!config_saved && SelsalinUIMain.mContext != null)
			UiSettings.showUnitList( SelsalinUIMain.mContext, (SelsalinUIMain)SelsalinUIMain.mContext);
	}

	@Override
	public void tunnelStateChanged(final SelsalinTunnel_status state) {
		Log.i("SelsalinMUG", "[MUG] tunnelStateChanged with state: " + state);

		final Activity act = MugActivity.me;
		
		// Events are dropped when no MugActivity is set.
		if (act != null) act.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {

	        	if(act!=null)
	        	switch (state) {
				case TUNNEL_INFO:		
					// ho ricevuto le info della connessione
				    // Se mi accorgo che la configurazione e' quella MUG e c'e' il token MUG di autenticazione sul DB
					// lo utilizzo per autenticarmi e evitare la richiesta username / password
					if(UiUnitSettings.getIsMug()) {
						String mug_auth_token = UiUnitSettings.getMugToken();
						// A null or empty token opens MugActivity on the user screen, through the
						// main UI context and only if that context exists; otherwise nothing
						// happens.
						if( mug_auth_token != null && mug_auth_token.length() > 0 ) {
							Log.d("SelsalinTUNNEL", "[MUG] Eseguo nuova autenticazione tramite token");
							SelsalinEngine.getInstance().getTunnelHandler().createMugUautChannel(UiUnitSettings.getMugToken().trim());
						} else {
							Log.d("SelsalinTUNNEL", "[MUG] Devo eseguire l'accesso per ottenere il token MUG di autenticazione in engine");
							Intent adminActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
							adminActivity.putExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, MugActivity.MUG_USER_CONTENT);
							if (SelsalinUIMain.mContext != null)
								SelsalinUIMain.mContext.startActivity(adminActivity);
						}					
					}
					break;
					
				case TUNNEL_CONNECTION:

					MugActivity.me.hideKeyboard();
					// Marks the unit as saved so onDestroy does not reopen the unit list.
					config_saved = true;
					UiSettings.saveCurrentUnit();

					// A negative result means the info channel failed; the activity closes, the
					// engine connection ends with APP_EXIT and unit settings open in a new task.
					int ret = SelsalinEngine.getInstance().getTunnelHandler().createMugInfoChannel();
					
					if (ret < 0) {
						MugActivity.me.dismissProgressDialog();

						// termino l'activity e torno indietro nel settings
						MugActivity.me.finish();
						
						SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT);
						    
						Intent unitSettingsActivity = new Intent(SelsalinGlobals.appContext, UiUnitSettings.class);
						unitSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						SelsalinGlobals.appContext.startActivity(unitSettingsActivity);

					}				
					
					break;
					
				// Unlike the first-connection screen, this branch does not reload any stored unit
				// settings.
				case NO_TUNNEL_CONNECTION:
					// non e' stato possibile stabilire la connessione col server extender
					// lo segnalo anche a schermo				    	
					Toast.makeText(SelsalinGlobals.appContext, R.string.app_not_registered_into_extender, Toast.LENGTH_SHORT).show();
					MugActivity.me.dismissProgressDialog();
			    	
					SelsalinEngine engine = SelsalinEngine.getInstance();
					engine.refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT);
			    						    				    	
					break;
									
				case NO_MUG_CONNECTION:	
					
					MugActivity.me.dismissProgressDialog();

					// termino l'activity e torno indietro nel settings
					MugActivity.me.finish();
					
					SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT);
					    
					Intent unitSettingsActivity = new Intent(SelsalinGlobals.appContext, UiUnitSettings.class);
					unitSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SelsalinGlobals.appContext.startActivity(unitSettingsActivity);
					
		    		break;
					
		    	// The MUG flag is stored before saveCurrentUnit; the fragment stays on screen.
		    	case MUG_CONNECTED:
		    		
					MugActivity.me.dismissProgressDialog();
					
					// salvo impostazione utenza
					UiUnitSettings.saveIsMug(true);
					UiSettings.saveCurrentUnit();

		    		break;
		    			
				default:
					Log.i("SelsalinMUG", "[MUG] DEFAULT - tunnelStateChanged with state: " + String.valueOf(state));
					break;
	        	}
	        }
		});

	}

}
