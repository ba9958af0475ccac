/*
 * Collects a MUG host address and port, stores them as both the local and the remote address of a
 * newly created unit, clears the MUG database and asks the engine to refresh its connection with
 * CHECK_MUG. The engine's answers come back through tunnelStateChanged, which works on
 * MugActivity.me's UI thread. A tunnel connection saves the unit and opens the MUG info channel. A
 * failed tunnel reloads the unit that was current in onResume, and MUG_CONNECTED marks the unit as
 * MUG and switches to MugUserMainFragment. onDestroy drops the tunnel callback and, if nothing was
 * saved, reopens the main unit list.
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
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.StatusNotification;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

public class MugFirstConnectionFragment extends Fragment implements SelsalinTunnelEvent {

	private EditText mug_address, mug_port;
	private ImageView cust_menu;
	private Button mug_access;
	
	/**
	 * Makes repeated taps on the connect button reuse the unit created by the first tap;
	 * NO_TUNNEL_CONNECTION clears it so the next tap creates a new unit.
	 */
	private boolean config_created = false;
	
	/**
	 * Becomes true once the tunnel connects and the unit is saved; onDestroy reads it to decide
	 * whether to send the user back to the unit list.
	 */
	private boolean config_saved = false;
	/**
	 * Id of the unit that was current when the fragment resumed; NO_TUNNEL_CONNECTION reloads this
	 * unit's settings.
	 */
	private long curr_id = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		SelsalinEngine.setCurrentActivityCtx(getActivity());
		// Read on every resume, before a tap can create the new unit, so it still names the
		// previously active unit.
		curr_id = UiUnitSettings.getServerId();
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		SelsalinEngine.getInstance().setTunnelCallback(null);
		
		// Runs only when no tunnel connection was reached and the main UI context still exists.
		if (!config_saved && SelsalinUIMain.mContext != null)
			UiSettings.showUnitList( SelsalinUIMain.mContext, (SelsalinUIMain)SelsalinUIMain.mContext);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mug_first_access, container, false);

		mug_address = (EditText) rootView.findViewById(R.id.mug_address_txt);
		mug_port = (EditText) rootView.findViewById(R.id.mug_port_txt);
		
		cust_menu = (ImageView) rootView.findViewById(R.id.cust_menu);
		cust_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MugActivity.me.openOptionsMenu();
			}
		});
		
		// init pulsante di connessione al MUG
		mug_access = (Button) rootView.findViewById(R.id.mug_connect);
		mug_access.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// Only the address is checked for being blank; an empty port is saved unchanged.
				if (mug_address.getText().toString().trim().length() == 0)
					Toast.makeText(getActivity(), R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
				else {
					StatusNotification.notify(StatusNotification.Selsalin_status.YELLOW_STATE_MISSING_CONFIG);

					MugActivity.me.showProgressDialog();

					// salvo parametri su database
					UiSettings.initDb(getActivity().getApplicationContext());
					
					if (!config_created) {
						UiSettings.createNewRemoteUnit(false);
					}
					config_created=true;
					
					// local address
					UiUnitSettings.saveUseVipExtender(true);
	                // The same trimmed port is passed for both port arguments, and the same host
	                // and ports are written again as the remote address.
	                UiUnitSettings.saveLocalAddress(mug_address.getText().toString().trim(),
	                		mug_port.getText().toString().trim(),
	                		mug_port.getText().toString().trim());
	                // remote address
	                UiUnitSettings.saveRemoteAddress(mug_address.getText().toString().trim(),
	                		mug_port.getText().toString().trim(),
	                		mug_port.getText().toString().trim());

					// devo cancellare il database del mug
					MugDatabase.resetDB();
					
				    // ora inizializzo la connessione MUG
				    SelsalinEngine.getInstance().setTunnelCallback(MugFirstConnectionFragment.this);

				    // The callback is registered just before this request, so the states it
				    // produces reach tunnelStateChanged below.
				    SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.CHECK_MUG, true);
				}
			}
		});
		
		// The button is only ever switched on here, when a tunnel is already active; otherwise it
		// keeps its layout state.
		if (SelsalinEngine.getInstance().getTunnelHandler() != null && SelsalinEngine.getInstance().getTunnelHandler().isTunnelActive())
			mug_access.setEnabled(true);
		
		SelsalinEngine.getInstance().setTunnelCallback(this);
		
		return rootView;
	}

	@Override
	public void tunnelStateChanged(final SelsalinTunnel_status state) {
		Log.i("SelsalinMUG", "[MUG] tunnelStateChanged with state: " + state);

		final Activity act = MugActivity.me;
		
		// Every state is handled on the activity's UI thread because the branches touch dialogs,
		// the keyboard and fragments.
		act.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {

	        	if(act!=null)
	        	switch (state) {
					case TUNNEL_INFO:		
						// ho ricevuto le info della connessione
						break;
						
					case TUNNEL_CONNECTION:
						// ho stabilito la connessione col tunnel
						// ed ora apro il canale info del MUG

						MugActivity.me.hideKeyboard();
						// Set before the info channel is tried, so even a failed channel counts as
						// saved and onDestroy will not reopen the unit list.
						config_saved = true;
						UiSettings.saveCurrentUnit();

						// A negative result means the info channel could not be opened; the branch
						// then leaves exactly as NO_MUG_CONNECTION does.
						int ret = SelsalinEngine.getInstance().getTunnelHandler().createMugInfoChannel();
						
						if (ret < 0) {
							MugActivity.me.dismissProgressDialog();
	
							// termino l'activity e torno indietro nel settings
							MugActivity.me.finish();
							
							SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT);
							    
							Intent unitSettingsActivity = new Intent(SelsalinGlobals.appContext, UiUnitSettings.class);
							// The flag lets the activity start from a context that is not an
							// Activity.
							unitSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							SelsalinGlobals.appContext.startActivity(unitSettingsActivity);

						}				
						
						break;
						
					case NO_TUNNEL_CONNECTION:
						// non e' stato possibile stabilire la connessione col server extender
						// lo segnalo anche a schermo				    	
						Toast.makeText(SelsalinGlobals.appContext, R.string.app_not_registered_into_extender, Toast.LENGTH_SHORT).show();
						MugActivity.me.dismissProgressDialog();
				    	
						// Closes the engine connection with APP_EXIT before the stored unit is
						// reloaded.
						SelsalinEngine engine = SelsalinEngine.getInstance();
						engine.refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT);

						UiSettings.initDb(getActivity().getApplicationContext());					
						UnitSettingElement unit = UiSettings.getSettingDb().getUnitsById(curr_id);
						// If the unit with curr_id no longer exists, the address settings typed
						// here stay in place.
						if( unit != null ) {
							// ripristino i valori dell'utenza originaria
							UiSettings.setUnitSettings(unit);
						}

				    	// The next tap then creates a fresh unit instead of overwriting the
				    	// reloaded one.
				    	config_created=false;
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
						
			    	case MUG_CONNECTED:
			    		
						MugActivity.me.dismissProgressDialog();
						
						// salvo impostazione utenza
						UiUnitSettings.saveIsMug(true);
						UiSettings.saveCurrentUnit();

			    		// The new fragment registers itself as the tunnel callback in its
			    		// onCreateView.
			    		MugActivity.me.switchContent( new MugUserMainFragment() );
			    		break;
				
					default:
						Log.i("SelsalinMUG", "[MUG] DEFAULT - tunnelStateChanged with state: " + String.valueOf(state));
						break;
	        	}
	        }
		});

	}
}
