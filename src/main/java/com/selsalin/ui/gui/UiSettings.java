/*
 * Settings screen built from a preference XML layout, plus static helpers that read and write the
 * app's default SharedPreferences for audio, recording, logout and connection options. Several
 * saved intercom units are kept in a database table. setUnitSettings copies one unit field by
 * field into preferences, and saveCurrentUnit goes the other way, building a unit from the current
 * preferences and inserting it. While resumed, the activity fills the unit list, listens for
 * preference changes and registers itself and its handler with the engine; a unit switch sets the
 * static unitChanged flag, which onPause and onBackPressed act on. updateUnitListPreferences,
 * selectFirstUnitInList and the createNew methods read the static settingDb, so initDb has to run
 * first; saveCurrentUnit calls it itself.
 */
package com.selsalin.ui.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.event.IPreferencesEventListener;
import com.selsalin.ui.event.ItfChangeUnitList;

import java.util.Vector;

/**
 * Rappresenta la pagina di menu
 *
 */
public class UiSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys into the default SharedPreferences, read by the static getters below and matched
	 * against the key passed to onSharedPreferenceChanged; each must equal the key used in the
	 * preference layout for that option.
	 */
	public static final String volumeRingtone = "audioVolume";    
	public static final String volumeMicrophone = "microphoneVolume";    
	public static final String EmergencyId = "EmergencyCallID";    
	public static final String EmergencyIdAutomaticAddrBook = "EmergencyCallIDRemote";
	public static final String enableVibrateSetting = "pref_vibrate";
	public static final String aecSetting = "pref_aec";
	public static final String nosSetting = "pref_ns";
	public static final String wifiSetting = "pref_wifi";
	public static final String animSetting = "pref_anim";
	public static final String logoutSetting = "comelitvip_logout_timeout";
	public static final String memoSetting = "pref_memo_enable";
	public static final String memoTimeout = "comelitvip_memo_timeout";
	public static final String videoSetting = "pref_regvideo_enable";
	public static final String videoTimeout = "comelitvip_regvideo_timeout";
	
	/**
	 * Bundle keys that MyHandler looks for in an incoming message to decide whether to show the
	 * unresolved-address dialog for the local or the remote server.
	 */
	public static final String NO_HOSTNAME_LOCAL = "nolocalhostname";
	public static final String NO_HOSTNAME_REMOTE = "noremotehostname";
	public static final String UDP_LANE_STATUS = "udp_lane_status";
	public static final String wifiCheckSetting = "comelitvip_check_wifi";
	
	
	public static final String ringtoneUriSetting = "audiosettings";
	public static final String enableService = "pref_service_enable";
	
	public static final String serverSelectionSettings = "comelitvip_server_sel";
	public static final String enableUdpLaneStatus = "enableUdpLaneStatus";    
	
	/**
	 * Set when the selected unit changes on this screen, and cleared in onPause; onBackPressed
	 * reads it before onPause runs, so a pending unit change is still visible there.
	 */
	protected static boolean unitChanged = false;
	/**
	 * The live instance while the screen is between onCreate and onStop, or null; kill_activity
	 * and getUiSettings go through it.
	 */
	private static UiSettings me = null;
	
	
    public static UiSettings getUiSettings()
    {
    	return me;
    }
    
	/**
	 * Finishes the live settings screen if there is one, and clears the reference in either case.
	 */
	public static void kill_activity()
	{
		if(me != null)
			me.finish();
		me = null;
		
	}
	
	/**
	 * Single listener slot told after every preference change; adding a listener replaces the
	 * previous one.
	 */
	protected IPreferencesEventListener preferenceListener;
    protected static SQLiteDatabase sqldb = null;
    protected static UnitSettingDb settingDb = null;
	
	

    /**
     * Runs its body only while settingDb is still null, so repeated calls are cheap. It also fills
     * in SelsalinGlobals.appContext when that is unset, which the static getters below depend on,
     * and calls onCreate on the open database to make sure the unit table exists.
     */
    public static void initDb(Context ctx){
    	if(settingDb == null){
        	
    		if( SelsalinGlobals.appContext == null )
    			SelsalinGlobals.appContext = ctx.getApplicationContext();
    		
        	settingDb = UnitSettingDb.getInstance();
    		sqldb = settingDb.getWritableDatabase();
    		Log.i("SelsalinVipDroid", "[COMELITVIP] DB UPDATE: UI SETTING table check");
    		settingDb.onCreate(sqldb);
    	}
    }
    
	public static UnitSettingDb getSettingDb(){
		return settingDb;
	}	
	
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be inflated before findPreference is used in onResume by
        // checkRecordingSettings and updateUnitListPreferences.
        addPreferencesFromResource(R.xml.settings_layout);
        
        // Phones are locked to portrait; tablets keep whatever orientation the system picks.
        if(!SelsalinUtils.isTabletDevice(this))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
        me = this; 	
        initDb(this);	
    }

	@Override
	public void onStart() {
		Log.i("SelsalinVipDroid","[SETTING] UISettings onStart");	

		super.onStart();		
    }
    	
	@Override
	protected void onResume() {
		super.onResume();	
		Log.d("SelsalinVipDroid","[SETTING] UISettings onResume");		
		
		// Tells the application object this screen is in the foreground; activityPaused in onPause
		// is the matching call.
		VipdroidApplication.activityResumed(false);
		
		SelsalinEngine.setCurrentActivityCtx( this );
		// The engine posts its hostname messages to this handler, which is why MyHandler can pop
		// the unresolved-address dialog over this screen.
		SelsalinEngine.setCurrentHandler( settings_handler );
   		
   	    
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);
        
        // Applies the enable rules for the recording options before the listener starts, so the
        // screen starts in a state that matches the stored checkboxes.
        checkRecordingSettings();
        
        updateUnitListPreferences(this);

        // The listener is registered here and unregistered in onPause, so preference changes made
        // while this screen is paused are not handled here. It comes after the unit list is
        // filled, so the list's own selection of the current unit is not taken for a unit change.
        prefs.registerOnSharedPreferenceChangeListener(this);	
	}

	@Override
	protected void onPause() {
		super.onPause();	
		Log.d("SelsalinVipDroid","[SETTING] UISettings onPause");	
		
		SharedPreferences sharedPref = getPreferenceManager().getDefaultSharedPreferences(this);
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);  
		
        // Dismisses the address dialog so it is not left attached to a screen that is no longer in
        // front.
        if (setting_dialog != null) {
        	setting_dialog.dismiss();
        	setting_dialog = null;
        }

		// Stopping the signaling handler lets the engine start again from the newly chosen unit's
		// settings; the flag is then cleared so the next pause does not repeat it.
		if( unitChanged )
		{	
			Log.i("SelsalinVipDroid","[SETTING] NEED TO RELOAD SETTINGS FROM DB");	
			SelsalinEngine.getInstance().stopSignalingHandler();
		}
			
		unitChanged = false;

		VipdroidApplication.activityPaused();
	}
	
	@Override
	protected void onStop() {
		Log.d("SelsalinVipDroid","[SETTING] UISettings onStop");	
		super.onStop();
		me = null;
        // Closes the database opened by initDb; settingDb itself stays set, so initDb will not run
        // its body again on the next onCreate.
        int volume = PreferenceManager.getDefaultSharedPreferences(this).getInt(volumeRingtone,5);

        sqldb.close();
    }
	
	@Override
	protected void onDestroy() {
		Log.d("SelsalinVipDroid","[SETTING] UISettings onDestroy");		
		super.onDestroy();		
	}
	
	@Override
	public void onBackPressed() 
	{
		Log.d("SelsalinVipDroid","[SETTING] BACK PRESSED ...");
		
		// A unit change ends the whole process, closing the MUG activity first if it is open, so
		// the app restarts with the new unit. The finish call and the clearing of me only matter
		// when no unit changed.
		if( unitChanged )
		{			
			if( MugActivity.me != null )
				MugActivity.me.finish();
			
        	Process.killProcess( Process.myPid() );
		}
			
		finish();
		
		me = null;
	}

	/**
	 * Runs only while the screen is resumed. A change to the unit list applies the matching unit
	 * and marks the unit as changed. A change to the logout timeout makes the main screen reread
	 * its inactivity limit. A change to either recording checkbox reapplies the enable rules. The
	 * external listener is told about every key.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d("SelsalinVipDroid","UISettings - Changed Preferences :" + key);
				
		// in case of change, reselect unit first in unit list
		if( key.equals(serverSelectionSettings) )
        {
			// With all false, the unit is looked up by the name now shown in the list, and the
			// first unit with that name wins if names repeat.
			selectFirstUnitInList( this, false );
			unitChanged = true;
        }
		
		if(key.equals(logoutSetting)){
			if(SelsalinUIMain.currentInstance != null){
				SelsalinUIMain.currentInstance.readMaxInactivity();
			}
		}
		if(key.equals(memoSetting) || key.equals(videoSetting))
			checkRecordingSettings();
        if(preferenceListener!=null)
            preferenceListener.onPreferencesChange();
	}
	
	// disable some menu if necessary
	protected void checkRecordingSettings()
	{
		// All four preferences must exist in the layout; the casts and calls below assume
		// findPreference finds each of them.
		CheckBoxPreference memoPref = (CheckBoxPreference) findPreference(UiSettings.memoSetting);
		ListPreference memoTimePref = (ListPreference) findPreference(UiSettings.memoTimeout);
		CheckBoxPreference regPref = (CheckBoxPreference) findPreference(UiSettings.videoSetting);
		ListPreference regTimePref = (ListPreference) findPreference(UiSettings.videoTimeout);
		
		// video recording has priority over memo
		if( regPref.isChecked() )
		{
			memoPref.setEnabled( false );
			memoTimePref.setEnabled( false );
			regPref.setEnabled( true );
			regTimePref.setEnabled( true );
		}
		else if( memoPref.isChecked() )
		{
			memoPref.setEnabled( true );
			memoTimePref.setEnabled( true );
			regPref.setEnabled( true );
			regTimePref.setEnabled( false );
		}
		else
		{
			memoPref.setEnabled( true );
			memoTimePref.setEnabled( false );
			regPref.setEnabled( true );
			regTimePref.setEnabled( false );
		}
	}
	
	public void addMyEventListener(IPreferencesEventListener iPreferencesEventListener) {
		preferenceListener = iPreferencesEventListener;
	}
	/**
	 * Clears whatever listener is held, whatever argument is passed.
	 */
	public void removeMyEventListener(IPreferencesEventListener iPreferencesEventListener) {
		preferenceListener = null;
	}
	
/**
 * Returns the ringtone volume. 	
 * @param ctx current application context
 * @return the stored ringtone volume, 5 if not set or if ctx is null
 */
	public static int getRingtoneVolume(Context ctx)
	{
		int volume = 5; // default value
		if(ctx != null) {
			volume = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getInt(volumeRingtone,5);
		}
		return volume;
	}
/**
 * Returns the microphone volume. 	 
 * @param ctx current application context
 * @return the stored microphone volume, 10 if not set
 */ 
	public static int getMicrophoneVolume( Context ctx )
	{
		int volume = PreferenceManager.getDefaultSharedPreferences(ctx)
			.getInt(volumeMicrophone,10);
		return volume;
	}    

/**
 * Get the stored Emergency ID.	
 * If there is no Emergency ID stored, -1 is returned. 
 * @param ctx current application context
 * @param manualAddrBook if true get the Emergency ID from the manual address book, 
 * if false get the Emergency ID from the automatic address book
 * @return returns the Emergency ID
 * @see #setEmergencyID setEmergencyID
 */
	public static long getEmergencyID( Context ctx, boolean manualAddrBook )
	{
		// Each address book has its own key; manualAddrBook true reads EmergencyId, false reads
		// EmergencyIdAutomaticAddrBook.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		long id = sp.getLong(
			manualAddrBook ? EmergencyId : EmergencyIdAutomaticAddrBook , -1);
		return id;
	}

/**
 * Set the Emergency ID.	
 * @param ctx current application context
 * @param id id event for emergency call
 * @param manualAddrBook if true set the Emergency ID for the manual address book, 
 * if false set the Emergency ID for the automatic address book
 * @return always true
 * @see #getEmergencyID getEmergencyID
 */
	public static boolean setEmergencyID( Context ctx, long id, boolean manualAddrBook )
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Set id
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putLong( manualAddrBook ? EmergencyId : EmergencyIdAutomaticAddrBook, id );
		speditor.commit();
		return true;
	}
	
/**
 * Returns true if the vibrate setting was enabled.	
 * @return true if the vibrate setting was enabled, false otherwise
 */
	public static boolean getVibrateSetting()
	{
		// This getter and the ones after it read through SelsalinGlobals.appContext rather than a
		// passed context, so that context must already be set, for example by initDb.
		boolean vibrate = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(enableVibrateSetting, false);
		return vibrate;
	}
	
/**
 * Returns true if the echo cancellation setting was enabled.	
 * @return true if the echo cancellation setting was enabled, false otherwise
 */
	public static boolean getAecSetting()
	{
		boolean aec = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(aecSetting, true);
		return aec;
	}
/**
 * Returns true if the ambient noise supression setting was enabled.	
 * @return true if the ambient noise supression setting was enabled, false otherwise
 */
	public static boolean getNosSetting()
	{
		boolean ns = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(nosSetting, true);
		return ns;
	}
/**
 * Returns true if the animation setting was enabled.	
 * @return true if the animation setting was enabled, false otherwise
 */
	public static boolean getAnimSetting()
	{
		boolean anim = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(animSetting, false);
		return anim;
	}

/**
 * Returns true if the WiFi availability setting was enabled.	
 * @return true if the WiFi availability setting was enabled, false otherwise
 */
	public static boolean getWifiSetting()
	{
		boolean wifi = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(wifiSetting, true);
		return wifi;
	}
	
	/**
	 * Writes synchronously with commit, so getCheckWifiPolicy sees the new value at once; it reads
	 * true when nothing was ever stored.
	 */
	public static void setCheckWifiPolicy(boolean check)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putBoolean(wifiCheckSetting, check);
		speditor.commit();
	}
	
	public static boolean getCheckWifiPolicy()
	{
		return PreferenceManager.getDefaultSharedPreferences(SelsalinGlobals.appContext).getBoolean(wifiCheckSetting, true);
	}
	
/**
 * Returns the value of automatic logout setting.	
 * @return the value of automatic logout setting
 */
	public static String getLogoutTimeoutSetting()
	{
		// With no application context yet, this returns the same "30" default the preference would
		// give.
		if(SelsalinGlobals.appContext == null)
			return "30";
		String timeout = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getString(logoutSetting, "30");
		return timeout;
	}
/**
 * Returns the value of enabling memo recording setting.	
 * @return the value
 */
	public static boolean getMemoEnable()
	{
		boolean memo = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(memoSetting, false);
		return memo;
	}
/**
 * Returns the value of memo recording timeout.
 * @return the value of memo recording setting
 */
	public static long getMemoTimeout()
	{
		// The list preference stores its value as a string, so it is parsed here; "30" gives 30,
		// and text that is not a number leaves the default 10.
		String timeout = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getString(memoTimeout, "10");
		long ret = 10;
		try
		{
			ret = Long.valueOf(timeout);
		}
		catch(Exception e)
		{
			;
		}
		return ret;
	}
/**
 * Returns the value of enabling video recording setting.	
 * @return the value 
 */
	public static boolean getVideoRecordingEnable()
	{
		boolean videorec = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getBoolean(videoSetting, false);
		return videorec;
	}
/**
 * Returns the value of video recording timeout setting.	 
 * @return the value 
 */
	public static long getVideoRecordingTimeout()
	{
		// Parsed the same way as the memo timeout, with 10 as the value when parsing fails.
		String timeout = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext).getString(videoTimeout, "10");
		long ret = 10;
		try
		{
			ret = Long.valueOf(timeout);
		}
		catch(Exception e)
		{
			;
		}
		return ret;
	}
	
	private static Dialog setting_dialog = null;
	
	public static void showMessageDialog(boolean remote)
	{
		// Shows nothing while the app is in the background. Otherwise any earlier dialog is
		// dismissed first, so at most one is tracked in setting_dialog.
		if(!SelsalinUtils.isApplicationSentToBackground(SelsalinGlobals.appContext,true))
		{
	        String msg = "";    	
	        
	        if ( setting_dialog != null )
	        {
	        	try
	        	{
	        		setting_dialog.dismiss();
	        	}
	        	catch(Exception e)
	        	{
	        		;
	        	}
	        }
	        
				// Built on the engine's current activity context, which onResume sets to this
				// screen.
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(SelsalinEngine.getCurrentActivityCtx());
		        dialog_builder.setTitle(R.string.attention_title);
	
				String backup_remote = ""+msg;
				try
				{
					msg = SelsalinGlobals.appContext.getResources().getString(R.string.ip_not_resolved);
				}
				finally
				{
					msg = backup_remote;
				}        	
	        	
	            // The message ends up as the ip_not_resolved text, followed on a new line by the
	            // remote server address when remote is true, or by the local one when it is false.
	            if ( msg.equals("") ) {
	            	msg = SelsalinGlobals.appContext.getResources().getString(R.string.ip_not_resolved);
	            }	
	           
	            if(remote)
	            	dialog_builder.setMessage(msg + "\n" + UiUnitSettings.getRemoteServerIp());
	            else
	            	dialog_builder.setMessage(msg + "\n" + UiUnitSettings.getServerIp());
	            	
		        dialog_builder.setPositiveButton(R.string.ok_button,
	    					new DialogInterface.OnClickListener() {
		            			public void onClick(DialogInterface dialog, int whichButton) {
		                            if (setting_dialog != null) {
		                            	setting_dialog.dismiss();
		                            	setting_dialog = null;
		                            }
		            			}
		            });
		
		        setting_dialog = dialog_builder.create();
		        
	    		// A failed show is ignored, and setting_dialog still holds the dialog so the next
	    		// call or onPause can dismiss it.
	    		try { setting_dialog.show(); } 
	    		catch (Exception e) { 
	    			;
	    		}        
		}
	}
	
/**
 * Returns true if enabled UDP lane check in VIP Extender	
 * @return true or false
 */
	
	public static boolean getEnableUdpLaneStatus()
	{
		boolean udpCheckEnabled = PreferenceManager.getDefaultSharedPreferences(SelsalinGlobals.appContext).getBoolean(enableUdpLaneStatus, false);
		return udpCheckEnabled;
	}
	
	/**
	 * Fills the unit list preference from the database. Entry values are list positions as
	 * strings, "0", "1", and so on, not unit ids. The selected position is the one whose id
	 * matches the current server id, and falls back to 0 when none matches.
	 */
	public static void updateUnitListPreferences(UiSettings _act){
		if(_act != null){					
			
			
			ListPreference listPref = (ListPreference) _act.findPreference(serverSelectionSettings);
	
			int sel = 0;

			Vector<UnitSettingElement> units = settingDb.getAllUnits();
			
			// An empty table gets one unit built from the current preferences, given a fresh id
			// from the current time, so the list always has at least one entry to select.
			if( units.size() == 0 )
			{
				UiUnitSettings.setServerId( System.currentTimeMillis() );
				UnitSettingElement unit = new UnitSettingElement( UiUnitSettings.getServerId(), UiUnitSettings.getServerName(),
						UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr(), UiUnitSettings.getUseVipExtender(),
						UiUnitSettings.getServerIp(), UiUnitSettings.getServerPortSetting(),  
						UiUnitSettings.getRemoteServerIp(), UiUnitSettings.getRemoteServerPortSetting(), UiUnitSettings.getRemoteUdpServerPortSetting(), 
						UiUnitSettings.getRemoteBitrate(), UiUnitSettings.getRemoteBook(),  
						UiUnitSettings.getOpendoorSetting(1), UiUnitSettings.getOpendoorRelay(1), UiUnitSettings.getOpendoorVipAddress(1), 
						UiUnitSettings.getOpendoorSetting(2), UiUnitSettings.getOpendoorRelay(2), UiUnitSettings.getOpendoorVipAddress(2),
						UiUnitSettings.getRelaySetting(),UiUnitSettings.getRelayVipAddress(),UiUnitSettings.getRelayExt(),UiUnitSettings.getRelayNum(),
						UiUnitSettings.getIsMug(),UiUnitSettings.getMugToken(),UiUnitSettings.getMugVipAddr(),UiUnitSettings.getMugPwd() );
	
				units.add(unit);
				getSettingDb().insertUnit(unit);
			}
								
			Vector<String> unames = new Vector<String>();
			int index = 0;
			for(index= 0 ; index < units.size();index++){
				unames.add(units.elementAt(index).name);
			}
			
			CharSequence[] unitSet = unames.toArray(new CharSequence[unames.size()]);
			listPref.setEntries(unitSet);
			
			Vector<String> val = new Vector<String>();
			for(index= 0 ; index < units.size();index++){
				long id = units.elementAt(index)._ID;
				// With three units whose second id equals the stored server id, sel becomes 1 and
				// the list shows that unit as chosen.
				if(id==UiUnitSettings.getServerId()) sel = index;
				val.add(Integer.valueOf(index).toString());
			}		
			
			CharSequence[] unitValSet = val.toArray(new CharSequence[val.size()]);
			listPref.setEntryValues(unitValSet);
		
			listPref.setDialogTitle(_act.getText( R.string.server_list_title));
			listPref.setTitle(_act.getText( R.string.server_selection ));

			listPref.setSummary(_act.getText( R.string.server_default_selection )+" "+UiUnitSettings.getServerName());
			// The listener is not yet registered when onResume calls this, so this selection does
			// not count as a unit change.
			listPref.setValueIndex(sel);
		}
	}
	
	/**
	 * Makes the given unit the active one by writing each of its fields to the preference keys the
	 * unit settings screen reads. Numeric fields are stored as strings, and mug_save_conf is
	 * always set to true.
	 */
	public static void setUnitSettings( UnitSettingElement unit )
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putLong( "comelitvip_server_id", unit._ID);
		editor.putString(  "button_device_name", unit.name);
		editor.putString(  "device_vipaddress", unit.vipaddr);
		editor.putString( "device_subaddress", unit.vipsubaddr);

		editor.putString( "actionsetting1", ""+unit.opendoor1);
		editor.putString( "relaysetting1", ""+unit.relay1);
		editor.putString(  "vipaddrkey1", unit.relayext1);

		editor.putString(  "actionsetting2", ""+unit.opendoor2);
		editor.putString( "relaysetting2", ""+unit.relay2);
		editor.putString( "vipaddrkey2", unit.relayext2);

		editor.putBoolean( "pref_addrelay", unit.relayadd);
		editor.putString( "relay_vipaddrkey", unit.relayvip);
		editor.putString( "relayext_setting", unit.relayext);
		editor.putString( "relaynum_setting", unit.relaynum);

		editor.putBoolean( "use_vip_extender", unit.useext);

		editor.putString( "comelitvip_local_server_ip", unit.serverIp);
		editor.putString( "comelitvip_local_portaddress", ""+unit.serverPort); 
		editor.putString( "comelitvip_remote_server_ip", unit.remserverIp);	
		editor.putString( "comelitvip_remote_portaddress", ""+unit.remserverPort);	
		editor.putString( "comelitvip_remote_udpportaddress", ""+unit.remsrvUdpPort);	
		editor.putString( "bitrate_rem", ""+unit.remBitrate);	

		editor.putString( "mug_vipaddr", unit.adm_vip);
		editor.putString( "mug_pwd", unit.adm_pwd);
		editor.putBoolean( "mug_save_conf", true);
	
		editor.putBoolean( "mug_check", unit.ismug);
		editor.putString("mug_token", unit.token);
		editor.commit();
	}
	
	/**
	 * Sets up a blank unit named name, with a new id from the current time and fixed defaults:
	 * port 64100 for every server port, bitrate 300 and empty server addresses. use_ext decides
	 * whether the VIP extender is on. Any exception is printed and the write is dropped.
	 */
	public static void resetUnitSettings(String name, boolean use_ext)
	{
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			SharedPreferences.Editor editor = sp.edit();
			
			editor.putLong( "comelitvip_server_id", System.currentTimeMillis());
			editor.putString(  "button_device_name", name);
			editor.putString(  "device_vipaddress", "00000000");
			editor.putString( "device_subaddress", "0");

			editor.putString( "actionsetting1", "1");
			editor.putString( "relaysetting1", "1");
			editor.putString(  "vipaddrkey1", "00000001");

			editor.putString(  "actionsetting2", "0");
			editor.putString( "relaysetting2", "2");
			editor.putString( "vipaddrkey2", "00000001");

			editor.putBoolean( "pref_addrelay", false);
			editor.putString( "relay_vipaddrkey", "00000001");
			editor.putString( "relayext_setting", "255");
			editor.putString( "relaynum_setting", "1");

			editor.putBoolean( "use_vip_extender", use_ext);

			editor.putString( "comelitvip_local_server_ip", "");
			editor.putString( "comelitvip_local_portaddress", "64100"); 
			editor.putString( "comelitvip_remote_server_ip", "");	
			editor.putString( "comelitvip_remote_portaddress", "64100");	
			editor.putString( "comelitvip_remote_udpportaddress", "64100");	
			editor.putString( "bitrate_rem", "300");	

			editor.putString( "mug_vipaddr", "");
			editor.putString( "mug_pwd", "");
			editor.putBoolean( "mug_save_conf", true);
		
			editor.putBoolean( "mug_check", false);
			editor.putString("mug_token", "");
			editor.commit();
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the first matching unit and updates the list summary. all true takes the first unit
	 * in the table, and false takes the first unit named like the current list entry. When nothing
	 * matches, the preferences stay as they are.
	 */
	public static void selectFirstUnitInList(PreferenceActivity ctx, boolean all)
    {
		ListPreference lp = (ListPreference) ctx.findPreference( serverSelectionSettings );
		CharSequence currText = lp.getEntry();
    	    	
    	Vector<UnitSettingElement> units;
    	
		if( all )
			units = settingDb.getAllUnits();
		else 
			units = settingDb.getUnitsByName(currText.toString());
			
		if(units.size()==0)
			return;

    	setUnitSettings( units.elementAt(0) );
    	lp.setSummary(ctx.getText(R.string.server_default_selection)+" "+UiUnitSettings.getServerName());
    }

	/**
	 * Picks the first free name from "COMELITVIP 1" up to "COMELITVIP 99". If 1 and 2 exist, it
	 * takes "COMELITVIP 3"; if all 99 are taken, the name stays "COMELITVIP " with no number. The
	 * blank unit is then saved to the database.
	 */
	public static void createNewLocalUnit()
	{			
		String base = "COMELITVIP ";
		int index = 1;
		for(index=1;index<100;index++)
		{
			String tmp = base+index;
			int how_many = UiSettings.getSettingDb().getUnitsByName(tmp).size();
			if( how_many == 0 )
			{
				base = base+index;
				break;
			}
		}
		UiSettings.resetUnitSettings( base,false);
		
		saveCurrentUnit();
	}
	
	/**
	 * Same naming as createNewLocalUnit, but with the extender on. With save false, the new unit
	 * only lives in preferences until saveCurrentUnit is called.
	 */
	public static void createNewRemoteUnit(boolean save)
	{
		String base = "COMELITVIP ";
		int index = 1;
		for(index=1;index<100;index++)
		{
			String tmp = base+index;
			int how_many = UiSettings.getSettingDb().getUnitsByName(tmp).size();
			if( how_many == 0 )
			{
				base = base+index;
				break;
			}
		}
		UiSettings.resetUnitSettings( base,true);
		
		if( save )
		{
			saveCurrentUnit();
		}
	}
			
	/**
	 * Builds a unit from what is now in preferences and inserts it. The id comes from the stored
	 * server id, so the unit that resetUnitSettings set up keeps the id it was given there.
	 */
	public static void saveCurrentUnit()
	{
		initDb( SelsalinGlobals.appContext );
		
		UnitSettingElement unit = new UnitSettingElement( UiUnitSettings.getServerId(), UiUnitSettings.getServerName(),
				UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr(), UiUnitSettings.getUseVipExtender(),
				UiUnitSettings.getServerIp(), UiUnitSettings.getServerPortSetting(),  
				UiUnitSettings.getRemoteServerIp(), UiUnitSettings.getRemoteServerPortSetting(), UiUnitSettings.getRemoteUdpServerPortSetting(), 
				UiUnitSettings.getRemoteBitrate(), UiUnitSettings.getRemoteBook(),  
				UiUnitSettings.getOpendoorSetting(1), UiUnitSettings.getOpendoorRelay(1), UiUnitSettings.getOpendoorVipAddress(1), 
				UiUnitSettings.getOpendoorSetting(2), UiUnitSettings.getOpendoorRelay(2), UiUnitSettings.getOpendoorVipAddress(2),
				UiUnitSettings.getRelaySetting(),UiUnitSettings.getRelayVipAddress(),UiUnitSettings.getRelayExt(),UiUnitSettings.getRelayNum(),
				UiUnitSettings.getIsMug(),UiUnitSettings.getMugToken(),UiUnitSettings.getMugVipAddr(),UiUnitSettings.getMugPwd() );

		getSettingDb().insertUnit(unit);
	}
	
	// show the list dialog and set the unit as selected
	public static boolean showUnitList( Context ctx, final ItfChangeUnitList itf )
	{
		// Returns true only when the chooser dialog was shown, not when a unit was picked. With
		// one unit or none, no dialog is shown and the flag asking for the list is cleared.
		boolean res = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder( ctx );
		
		final UnitSettingDb settingDb = UnitSettingDb.getInstance();
		Vector<UnitSettingElement> units = settingDb.getAllUnits();
		
		if(units.size() <= 1 ){
			SelsalinGlobals.needShowUnitList = false;
		}
		else 
		{			
		
			Vector<String> unames = new Vector<String>();
			int index = 0;
			for(index= 0 ; index < units.size();index++){
				unames.add(units.elementAt(index).name);
			}
			
			final CharSequence[] unitSet = unames.toArray(new CharSequence[unames.size()]);
			// Kept parallel to unitSet, so a tapped position maps straight to that unit's id;
			// position 2 looks up the id of the third unit.
			final Vector<Long> val = new Vector<Long>();
			for(index= 0 ; index < units.size();index++){
				val.add(units.elementAt(index)._ID);
			}		
			
			// The dialog cannot be dismissed without a choice, so the callback runs only after a
			// unit is applied.
			builder.setTitle(R.string.server_list_title)
					.setCancelable(false)
					.setItems( unitSet, 
								new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int which) {
							           
								          	   UnitSettingElement unit = settingDb.getUnitsById( val.elementAt(which) ); 
								          	   
								          	   UiSettings.setUnitSettings( unit );
								          	   
								          	   Toast.makeText(SelsalinGlobals.appContext, 
								          			   SelsalinGlobals.appContext.getResources().getText(R.string.connection_to)+" "+unit.name,Toast.LENGTH_SHORT).show();
								          	   
								          	   SelsalinGlobals.needShowUnitList = false;
								          	   if( itf != null )
								          		   itf.onUnitChosen();
							           }
						   } );
	
			builder.create().show();		
			
			res = true;
		}
		return res;
	}

	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
				
			// Only the presence of a key matters here, not its value; a message with neither key
			// is ignored.
			Bundle b = msg.getData();
			
			if( b.containsKey(NO_HOSTNAME_LOCAL))
			{
				showMessageDialog( false );
			}
			else if( b.containsKey(NO_HOSTNAME_REMOTE)	)
			{
				showMessageDialog( true );
			}			
		}
	}
	
	/**
	 * An instance field, so each screen gets its own handler; onResume hands it to the engine.
	 */
	private Handler settings_handler = new MyHandler();
	
}
