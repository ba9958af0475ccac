/*
 * Shows the settings screen for the current unit and offers static getters and setters over the
 * default shared preferences, keyed by the constants declared below. Most getters return a fixed
 * default when SelsalinGlobals.appContext is null, and the setters commit synchronously. While the
 * screen is resumed it listens for preference changes. onSharedPreferenceChanged then checks the
 * unit name against the unit database, validates typed addresses and writes the listed settings
 * back as a full record through saveCurrentUnitSettings. It also raises engine flags or pushes
 * values to the engine. The static field me holds the open screen from onCreate to onStop, so
 * static deleteUnit and kill_activity can reach it. request_delete makes the listener ignore every
 * key but the name while a unit is deleted.
 */
package com.selsalin.ui.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.core.event.NetTaskAnswer;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.event.IPreferencesEventListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Preference screen for the current unit. Its static getters and setters read and write the
 * default shared preferences through SelsalinGlobals.appContext and work without an open instance.
 * Edits are mirrored into the unit database.
 */
public class UiUnitSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, NetTaskAnswer {
	/**
	 * Connection keys: local and remote host plus TCP ports, and a remote UDP port. All are stored
	 * as strings, and the port getters parse them to int.
	 */
	public static final String locIpAddressSetting = "comelitvip_local_server_ip";
	public static final String locPortSetting = "comelitvip_local_portaddress";
	public static final String remIpAddressSetting = "comelitvip_remote_server_ip";
	public static final String remPortSetting = "comelitvip_remote_portaddress";
	public static final String remUdpPortSetting = "comelitvip_remote_udpportaddress";
	/**
	 * Stored as a string and parsed by getRemoteBitrate, which reads "300" when the key is unset.
	 */
	public static final String prefBitRate = "bitrate_rem";
	// extender mode, default true
	public static final String useVipExtender = "use_vip_extender";
	// name of this server
	public static final String serverNameSetting = "button_device_name";
	// id of this server
	public static final String serverIdSetting = "comelitvip_server_id";
	// address of the device
	public static final String deviceVipAddressSetting = "device_vipaddress";
	/**
	 * Written only when checkVipSubAddress accepts the chosen value; the address keys are instead
	 * reverted on bad input.
	 */
	public static final String deviceVipSubaddrSetting = "device_subaddress";
	// address of the door unlock 1
	public static final String doorVipAddr1 = "vipaddrkey1";
	// address of the door unlock 2
	public static final String doorVipAddr2 = "vipaddrkey2";
	// door unlock action: 0 none, 1 peer, 2 fixed address
	public static final String doorSetting1 = "actionsetting1";
	/**
	 * The getters read an unset door 1 mode as "1" but an unset door 2 mode as "0".
	 */
	public static final String doorSetting2 = "actionsetting2";
	// relay address
	public static final String relayVipAddr = "relay_vipaddrkey";
	/**
	 * Relay per door, parsed to int by getOpendoorRelay and read only when that door's mode is not
	 * "0".
	 */
	public static final String doorRelay1 = "relaysetting1";
	public static final String doorRelay2 = "relaysetting2";
	/**
	 * Extension and relay number of the additional relay, read as "255" and "0" when unset.
	 * setAddRelay copies both from an address book element.
	 */
	public static final String relayExt = "relayext_setting";
	public static final String relayNum = "relaynum_setting";
	// additional relay enabled
	public static final String relaySetting = "pref_addrelay";
	/**
	 * mugCheck picks which preference layout onCreate loads; the other mug keys hold that mode's
	 * address, password and token.
	 */
	public static final String mugCheck = "mug_check";
	public static final String mugVipAddr = "mug_vipaddr";
	public static final String mugPwd = "mug_pwd";
	public static final String mugToken = "mug_token";
	public static final String mugSaveConf = "mug_save_conf";
	// other settings
	public static final String remoteBook = "pref_remotebook";
	/**
	 * Recomputed in onStop from the remote book state at open and at close.
	 */
	public static final String overwriteBook = "pref_overwrite_book";

	/**
	 * Key looked for in a Message's data bundle; MyHandler shows the unresolved-IP dialog when it
	 * is present.
	 */
	public static final String NO_HOSTNAME = "nohostname";

	public static final String DEFAULT_SERVER_NAME = "COMELITVIP";
	/**
	 * Returned by getVipAddress when there is no context or nothing is stored.
	 */
	public static final String DEFAULT_VIP_ADDRESS = "00000000";
	/**
	 * Shared default for the local, remote and UDP port getters. It is used when the key is unset,
	 * stored empty, or there is no context.
	 */
	public static final String DEFAULT_SERVER_PORT = "64100";
	public static final String DEFAULT_VIP_SUBADDRESS = "0";
	/**
	 * Set in onCreate and cleared in onStop and kill_activity, so it is non-null only while the
	 * screen is between those calls.
	 */
	private static UiUnitSettings me = null;
	/**
	 * Set by deleteUnit and cleared in onCreate. While true, the listener drops every key but the
	 * server name, and onStop skips refreshing the unit list.
	 */
	public static boolean request_delete = false;
	/**
	 * Last accepted values. currentServerName is the media directory name to rename from. The
	 * address fields are what a rejected entry is reverted to.
	 */
	public String currentServerName = "";
	public String current_vipaddress = "";
	public String current_ext_vipaddress = "";
	public String current_door1_vipaddress = "";
	public String current_door2_vipaddress = "";
	/**
	 * Remote book flag as it was when the screen opened; onStop compares it with the flag at
	 * close.
	 */
	public boolean overwriting_book_init_status = false;
	public static Dialog app_type_change_dialog = null;
    /**
     * Holds the one dialog opened by showMessageDialog or showErrorDialog. A new dialog replaces
     * the reference; onPause and the OK button dismiss and clear it.
     */
    private static Dialog setting_dialog = null;

	/**
	 * A single listener slot, notified at the end of each onSharedPreferenceChanged call that was
	 * not cut short by request_delete.
	 */
	protected IPreferencesEventListener preferenceListener;
	/**
	 * Handed to the engine in onResume, so messages the engine posts reach MyHandler.
	 */
	private Handler settings_handler = new MyHandler();

	/**
	 * Finishes the open screen, if any, and drops the reference, so a later deleteUnit will not
	 * finish a stale screen.
	 */
	public static void kill_activity() {
		if (me != null)
			me.finish();
		me = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SelsalinVipDroid", "[SETTING] UiUnitSettings onCreate");

		// appContext has to be set before the preference reads below, getIsMug's included.
		// Otherwise they all fall back to their defaults.
		if ((SelsalinGlobals.appContext == null && SelsalinUIMain.mContext != null))
			SelsalinGlobals.appContext = SelsalinUIMain.mContext
					.getApplicationContext();
		else if ((SelsalinGlobals.appContext == null && MugActivity.me != null))
			SelsalinGlobals.appContext = MugActivity.me.getApplicationContext();
		// getIsMug reads false without a context, so the mug layout is loaded only when appContext
		// was set above. Both layouts must define the keys that onResume and the listener look up
		// with findPreference.
		if (UiUnitSettings.getIsMug()) {
			addPreferencesFromResource(R.xml.settings_mug_layout);
		} else {
			addPreferencesFromResource(R.xml.settings_unit_layout);            
        }

		SharedPreferences sp;
		sp = PreferenceManager.getDefaultSharedPreferences(
				SelsalinGlobals.appContext);
		// Called directly rather than through the listener, which is only registered in onResume,
		// so the door relay and address fields start with the right enabled state. A delete of an
		// earlier screen is cleared first, or these calls would be ignored.
		UiUnitSettings.request_delete = false;
		onSharedPreferenceChanged(sp, UiUnitSettings.doorSetting1);
		onSharedPreferenceChanged(sp, UiUnitSettings.doorSetting2);
		// Phones are locked to portrait; tablets keep free rotation.
		if (!SelsalinUtils.isTabletDevice(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The field is published only after the preferences are loaded, so deleteUnit never
		// reaches a screen without its layout.
		me = this;
		// Snapshots taken after the door-mode pass. They seed the name used for the directory
		// rename and the values a rejected address reverts to.
		this.currentServerName = UiUnitSettings.getServerName();
		this.current_vipaddress = UiUnitSettings.getVipAddress();
		this.current_ext_vipaddress = UiUnitSettings.getRelayVipAddress();
		// The stored door addresses, whatever the door mode (getOpendoorVipAddress gives null
		// unless the mode is a fixed address).
		this.current_door1_vipaddress = SelsalinUtils
				.formatVipAddress(sp.getString(doorVipAddr1, null));
		this.current_door2_vipaddress = SelsalinUtils
				.formatVipAddress(sp.getString(doorVipAddr2, null));
		// With remote book on at open, leaving the screen with it off sets the overwrite flag in
		// onStop.
		this.overwriting_book_init_status = UiUnitSettings.getRemoteBook();
	}

	public void onStart() {
		Log.i("SelsalinVipDroid", "[SETTING] UiUnitSettings onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("SelsalinVipDroid", "[SETTING] UiUnitSettings onResume");
		// The engine's current context and handler now point here. showErrorDialog builds its
		// dialog on getCurrentCtx, and NO_HOSTNAME messages go to MyHandler.
		VipdroidApplication.activityResumed(false);
		SelsalinEngine.setCurrentCtx(this);
		SelsalinEngine.setCurrentHandler(this.settings_handler);

		// The listener is registered only from here to onPause, so preference writes made while
		// the screen is paused are not mirrored into the unit database.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		// With the remote book on, the door modes, relays, door addresses and additional relay are
		// all locked. When it is off, the relay and address fields keep the state the door-mode
		// pass in onCreate gave them; for example, mode "1" leaves the relay on and the address
		// off.
		boolean remote_book = SelsalinUtils.useRemoteBook();
		// findPreference returns null for a key missing from the loaded layout, and the call on
		// the next line would then throw.
		CheckBoxPreference _addrelay = (CheckBoxPreference) findPreference(relaySetting);
		_addrelay.setEnabled(!remote_book);
		ListPreference _door1 = (ListPreference) findPreference(doorSetting1);
		_door1.setEnabled(!remote_book);
		ListPreference _door2 = (ListPreference) findPreference(doorSetting2);
		_door2.setEnabled(!remote_book);
		if (remote_book) {
			ListPreference _realy1 = (ListPreference) findPreference(doorRelay1);
			_realy1.setEnabled(!remote_book);
			ListPreference _realy2 = (ListPreference) findPreference(doorRelay2);
			_realy2.setEnabled(!remote_book);

			EditTextPreference _vipkey1 = (EditTextPreference) findPreference(doorVipAddr1);
			_vipkey1.setEnabled(!remote_book);
			EditTextPreference _vipkey2 = (EditTextPreference) findPreference(doorVipAddr2);
			_vipkey2.setEnabled(!remote_book);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("SelsalinVipDroid", "[SETTING] UiUnitSettings onPause");
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
        
        // Dismissed here so no dialog stays attached to this screen once it leaves the foreground.
        if(setting_dialog != null)
        {
            setting_dialog.dismiss();
            setting_dialog = null;
        }
		// Paired with activityResumed in onResume.
		VipdroidApplication.activityPaused();
	}

	@Override
	protected void onStop() {
		Log.d("SelsalinVipDroid", "[SETTING] UiUnitSettings onStop");
		super.onStop();
		// Cleared first, so a deleteUnit that arrives after this point does not finish a screen
		// that is already stopped.
		me = null;
		// Refreshes the unit list in the parent settings screen. This is skipped after a delete,
		// which already reloads the database.
		if (!UiUnitSettings.request_delete && UiSettings.getUiSettings() != null)
			UiSettings.updateUnitListPreferences(UiSettings.getUiSettings());
		// True only when the remote book was on at open and is off now. For example, open with it
		// on and uncheck it gives true; if it was off at open, the result is false either way.
		UiUnitSettings
				.setOverwriteBook(!UiUnitSettings.getRemoteBook()
						&& this.overwriting_book_init_status);
		// A local unit gets its signaling when none runs yet (the service started before the unit existed).
		if (!UiUnitSettings.getUseVipExtender())
			SelsalinEngine.getInstance().getSignalingHandler();
	}

	@Override
	protected void onDestroy() {
		Log.d("SelsalinVipDroid", "[SETTING] UiUnitSettings onDestroy");
		super.onDestroy();
	}

	/**
	 * Refuses to delete the last unit. Otherwise it deletes the current unit by server id through
	 * the open screen, reloads the database and loads the first remaining unit into the settings.
	 * It then finishes the screen. request_delete is set first, so the listener ignores the
	 * preference changes this causes, except the name key.
	 */
	public static void deleteUnit() {
		if (UiSettings.getSettingDb().getAllUnits().size() == 1) {
			// not valid
			UiUnitSettings.showErrorDialog(R.string.cannot_delete_unit);
		} else {
			UiUnitSettings.request_delete = true;

			// When no screen is open, me is null and no row is deleted here; only the reload and
			// unit switch run.
			if (UiUnitSettings.me != null)
				UiUnitSettings.me.deleteCurrentUnitSettings();
			UiSettings.initDb(SelsalinGlobals.appContext);
			Vector<UnitSettingElement> units = UiSettings.getSettingDb()
					.getAllUnits();
			// Guard for a database left empty, where there is no unit to switch to.
			if (units.size() > 0) {
				UiSettings.setUnitSettings(units.elementAt(0));
			}
			if (UiUnitSettings.me != null)
				UiUnitSettings.me.finish();
		}
	}

	/**
	 * Builds a complete record from the current preferences through the static getters and inserts
	 * it. The argument order must match the UnitSettingElement constructor. The record is keyed by
	 * getServerId, which yields the current time in milliseconds when no id is stored, so each
	 * call would then carry a new id.
	 */
	protected void saveCurrentUnitSettings() {
		UnitSettingElement unit = new UnitSettingElement(
				this.getServerId(), this.getServerName(), this.getVipAddress(),
				this.getVipSubaddr(), this.getUseVipExtender(), this.getServerIp(), this.getServerPortSetting(),
				this.getRemoteServerIp(), this.getRemoteServerPortSetting(), this.getRemoteUdpServerPortSetting(),
				this.getRemoteBitrate(), this.getRemoteBook(), this.getOpendoorSetting(1), this.getOpendoorRelay(1), this.getOpendoorVipAddress(1),
				this.getOpendoorSetting(2), this.getOpendoorRelay(2), this.getOpendoorVipAddress(2), this.getRelaySetting(),
				this.getRelayVipAddress(), this.getRelayExt(), this.getRelayNum(), this.getIsMug(), this.getMugToken(),
				this.getMugVipAddr(), this.getMugPwd());
		UiSettings.getSettingDb().insertUnit(unit);
	}

	/**
	 * Deletes by the stored server id; with no id stored, getServerId's time fallback matches no
	 * earlier row.
	 */
	protected void deleteCurrentUnitSettings() {
		UiSettings.getSettingDb().delUnit(this.getServerId());
	}

	/**
	 * Called by the framework for each change between onResume and onPause, and directly by
	 * onCreate for the two door modes. The name is checked and saved first. Then listed keys are
	 * saved as a full record and flagged for the extender. Last, one key-specific action runs and
	 * the listener is notified.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		Log.d("SelsalinVipDroid",
				"[SETTING] UiUnitSettings - Changed Preferences : " + key);

		// During a delete only the name key gets through; everything else returns before the
		// listener is notified.
		if (UiUnitSettings.request_delete
				&& !key.equals(UiUnitSettings.serverNameSetting))
			return;
		// The preference already holds the new name when this runs. If any stored unit has that
		// name, the stored name of this unit's id is written back after an error dialog. That
		// write fires this method again.
		if (key.equals(UiUnitSettings.serverNameSetting)) {
			CharSequence currText = UiUnitSettings.getServerName();
			Vector<UnitSettingElement> units = UiSettings.getSettingDb()
					.getUnitsByName(currText.toString());
			if (units.size() > 0) {
				UiUnitSettings.showErrorDialog(R.string.name_not_valid);
				UnitSettingElement u = UiSettings.getSettingDb().getUnitsById(
						this.getServerId());
				Editor editor = sp.edit();
				editor.putString(UiUnitSettings.serverNameSetting, u.name);
				editor.commit();
			} else {
				// renameDirectory
				this.saveCurrentUnitSettings();
				// Media lives in one directory per unit name under external storage. Renaming a
				// unit from A to B moves base/A/ to base/B/, and the new name becomes the source
				// of the next rename.
				String oldPath = Environment.getExternalStorageDirectory()
						+ File.separator + SelsalinGlobals.base_media_url
						+ File.separator + this.currentServerName
						+ File.separator;
				String newPath = Environment.getExternalStorageDirectory()
						+ File.separator + SelsalinGlobals.base_media_url
						+ File.separator + this.getServerName()
						+ File.separator;
				try {
					File dir = new File(oldPath);
					File newName = new File(newPath);
					dir.renameTo(newName);
					this.currentServerName = this.getServerName();
				} catch (Exception e) {
					UiUnitSettings.showErrorDialog(R.string.err_renaming_path);
				}
			}
		}
		// Any of these keys marks the unit as changed and rewrites its record. The name key is
		// saved in its own branch above; the mug keys and the remote book key are not saved here.
		if (key.equals(UiUnitSettings.deviceVipAddressSetting)
				|| key.equals(UiUnitSettings.deviceVipSubaddrSetting)
				|| key.equals(UiUnitSettings.doorSetting1)
				|| key.equals(UiUnitSettings.doorRelay1)
				|| key.equals(UiUnitSettings.doorVipAddr1)
				|| key.equals(UiUnitSettings.doorSetting2)
				|| key.equals(UiUnitSettings.doorRelay2)
				|| key.equals(UiUnitSettings.doorVipAddr2)
				|| key.equals(UiUnitSettings.relaySetting)
				|| key.equals(UiUnitSettings.relayVipAddr)
				|| key.equals(UiUnitSettings.relayExt)
				|| key.equals(UiUnitSettings.relayNum)
				|| key.equals(locIpAddressSetting)
				|| key.equals(locPortSetting)
				|| key.equals(remIpAddressSetting)
				|| key.equals(remPortSetting)
				|| key.equals(remUdpPortSetting)
				|| key.equals(UiUnitSettings.useVipExtender)
				|| key.equals(UiUnitSettings.prefBitRate)) {
			UiSettings.unitChanged = true;
			this.saveCurrentUnitSettings();
		}

		// Connection and device address changes raise the extender flag only while extender mode
		// is on; with it off they are only saved.
		if (this.getUseVipExtender()
				&& (key.equals(locIpAddressSetting)
						|| key.equals(locPortSetting)
						|| key.equals(remIpAddressSetting)
						|| key.equals(remPortSetting)
						|| key.equals(remUdpPortSetting)
						|| key.equals(deviceVipAddressSetting) || key
							.equals(deviceVipSubaddrSetting))) {
			SelsalinGlobals.extParamModified = true;
		}

		// The new remote host is resolved again 100 ms later on a Timer's background thread rather
		// than on the UI thread. Each change creates its own Timer.
		if (key.equals(remIpAddressSetting)) {
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					ConnectivityInfo.getResolvedServerIp(true);
				}
			};
			Timer t = new Timer();
			t.schedule(tt, 100);
		} else if (key.equals(UiUnitSettings.prefBitRate)) {
			// The new bitrate goes to the signaling handler at once, parsed by getRemoteBitrate.
			SelsalinEngine
					.getInstance()
					.getSignalingHandler()
					.nativeSetBitRate(UiUnitSettings.getRemoteBitrate());
		}

		else if (key.equals(deviceVipAddressSetting)) {
			// The entry is accepted only if checkVipAddress passes, and is then stored formatted.
			// Either way the accepted value is written back and shown. If current_vipaddress is
			// "00000123" and the entry is rejected, the preference returns to "00000123".
			EditTextPreference vipaddr = (EditTextPreference) findPreference(deviceVipAddressSetting);
			if (SelsalinUtils.checkVipAddress(vipaddr.getText())) {
				this.current_vipaddress = SelsalinUtils
						.formatVipAddress(vipaddr.getText());
			} else {
				Toast.makeText(this, R.string.vip_address_format_error,
						Toast.LENGTH_SHORT).show();
			}

			// Just in case nothing happen, restore saved value
			SharedPreferences.Editor speditor = sp.edit();
			speditor.putString(deviceVipAddressSetting,
					this.current_vipaddress);
			speditor.commit();

			Preference pref = findPreference(deviceVipAddressSetting);
			if (pref != null) {
				EditTextPreference edit_pref = (EditTextPreference) pref;
				edit_pref.setText(this.current_vipaddress);
			}
		} else if (key.equals(doorVipAddr1)) {
			// Same accept-or-revert pass for the door 1 address, reverting to
			// current_door1_vipaddress.
			EditTextPreference vipaddr = (EditTextPreference) findPreference(doorVipAddr1);
			if (SelsalinUtils.checkVipAddress(vipaddr.getText())) {
				this.current_door1_vipaddress = SelsalinUtils
						.formatVipAddress(vipaddr.getText());
			} else {
				Toast.makeText(this, R.string.vip_address_format_error,
						Toast.LENGTH_SHORT).show();
			}

			// Just in case nothing happen, restore saved value
			SharedPreferences.Editor speditor = sp.edit();
			speditor.putString(doorVipAddr1, this.current_door1_vipaddress);
			speditor.commit();

			Preference pref = findPreference(doorVipAddr1);
			if (pref != null) {
				EditTextPreference edit_pref = (EditTextPreference) pref;
				edit_pref.setText(this.current_door1_vipaddress);
			}
		} else if (key.equals(doorVipAddr2)) {
			// Same accept-or-revert pass for the door 2 address, reverting to
			// current_door2_vipaddress.
			EditTextPreference vipaddr = (EditTextPreference) findPreference(doorVipAddr2);
			if (SelsalinUtils.checkVipAddress(vipaddr.getText())) {
				this.current_door2_vipaddress = SelsalinUtils
						.formatVipAddress(vipaddr.getText());
			} else {
				Toast.makeText(this, R.string.vip_address_format_error,
						Toast.LENGTH_SHORT).show();
			}

			// Just in case nothing happen, restore saved value
			SharedPreferences.Editor speditor = sp.edit();
			speditor.putString(doorVipAddr2, this.current_door2_vipaddress);
			speditor.commit();

			Preference pref = findPreference(doorVipAddr2);
			if (pref != null) {
				EditTextPreference edit_pref = (EditTextPreference) pref;
				edit_pref.setText(this.current_door2_vipaddress);
			}
		}

		else if (key.equals(relayVipAddr)) {
			// Same accept-or-revert pass for the additional relay address, reverting to
			// current_ext_vipaddress.
			EditTextPreference vipaddr = (EditTextPreference) findPreference(relayVipAddr);
			if (SelsalinUtils.checkVipAddress(vipaddr.getText())) {
				this.current_ext_vipaddress = SelsalinUtils
						.formatVipAddress(vipaddr.getText());
			} else {
				Toast.makeText(this, R.string.vip_address_format_error,
						Toast.LENGTH_SHORT).show();
			}

			// Just in case nothing happen, restore saved value
			SharedPreferences.Editor speditor = sp.edit();
			speditor.putString(relayVipAddr, this.current_ext_vipaddress);
			speditor.commit();

			Preference pref = findPreference(relayVipAddr);
			if (pref != null) {
				EditTextPreference edit_pref = (EditTextPreference) pref;
				edit_pref.setText(this.current_ext_vipaddress);
			}
		}

		else if (key.equals(deviceVipSubaddrSetting)) {
			// A subaddress that fails checkVipSubAddress is only left unsaved; unlike the
			// addresses, it is not reverted.
			ListPreference vipaddr = (ListPreference) findPreference(deviceVipSubaddrSetting);
			if (SelsalinUtils.checkVipSubAddress(vipaddr.getValue())) {
				this.saveVipSubaddr(vipaddr.getValue());
			}
		} else if (key.equals(doorSetting1)) {
			// Mode "0" disables both the relay and the address. Mode "1" enables only the relay.
			// Any other value, such as "2", enables both.
			ListPreference door = (ListPreference) findPreference(UiUnitSettings.doorSetting1);
			ListPreference relay = (ListPreference) findPreference(UiUnitSettings.doorRelay1);
			EditTextPreference addr = (EditTextPreference) findPreference(UiUnitSettings.doorVipAddr1);
			if (door.getValue().equals(Integer.toString(0))) {
				relay.setEnabled(false);
				addr.setEnabled(false);
			} else if (door.getValue().equals(Integer.toString(1))) {
				relay.setEnabled(true);
				addr.setEnabled(false);
			} else {
				relay.setEnabled(true);
				addr.setEnabled(true);
			}
		} else if (key.equals(UiUnitSettings.doorSetting2)) {
			// Same mode-to-field rule for door 2.
			ListPreference door = (ListPreference) findPreference(UiUnitSettings.doorSetting2);
			ListPreference relay = (ListPreference) findPreference(UiUnitSettings.doorRelay2);
			EditTextPreference addr = (EditTextPreference) findPreference(UiUnitSettings.doorVipAddr2);
			if (door.getValue().equals(Integer.toString(0))) {
				relay.setEnabled(false);
				addr.setEnabled(false);
			} else if (door.getValue().equals(Integer.toString(1))) {
				relay.setEnabled(true);
				addr.setEnabled(false);
			} else {
				relay.setEnabled(true);
				addr.setEnabled(true);
			}
		}
		// Runs for every key that was not dropped by the delete check, whether or not it was
		// saved.
		if (preferenceListener != null)
			preferenceListener.onPreferencesChange();
	}

	/**
	 * Replaces any listener already set; only one is kept.
	 */
	public void addMyEventListener(IPreferencesEventListener listener) {
		this.preferenceListener = listener;
	}

	/**
	 * Clears the slot whatever listener is passed.
	 */
	public void removeMyEventListener(IPreferencesEventListener listener) {
		this.preferenceListener = null;
	}

	/**
	 * Returns 0 without a context. With no id stored it returns the current time in milliseconds,
	 * so two calls can differ until setServerId stores one.
	 */
	public static long getServerId() {
		long l;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			l = sp.getLong(UiUnitSettings.serverIdSetting,
					System.currentTimeMillis());
		} else
			l = 0;
		return l;
	}

	/**
	 * Exceptions, for example from a null context, are printed and the id is not stored.
	 */
	public static void setServerId(long id) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			Editor editor = sp.edit();
			editor.putLong(UiUnitSettings.serverIdSetting, id);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to DEFAULT_SERVER_NAME when there is no context or no stored name.
	 */
	public static String getServerName() {
		String devStr = UiUnitSettings.DEFAULT_SERVER_NAME;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			devStr = sp.getString(UiUnitSettings.serverNameSetting, devStr);
		}
		return devStr;
	}

	public static void saveServerName(String name) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			Editor editor = sp.edit();
			editor.putString(UiUnitSettings.serverNameSetting, name);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the host and the TCP port in one commit.
	 */
	public static void saveLocalAddress(String ip, String tcp, String udp) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			Editor editor = sp.edit();
			editor.putString(UiUnitSettings.locIpAddressSetting, ip);
			editor.putString(UiUnitSettings.locPortSetting, tcp);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores host, TCP and UDP port in one commit. Listeners registered at that moment see each of
	 * the three keys.
	 */
	public static void saveRemoteAddress(String ip, String tcp, String udp) {
		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			Editor editor = sp.edit();
			editor.putString(UiUnitSettings.remIpAddressSetting, ip);
			editor.putString(UiUnitSettings.remPortSetting, tcp);
			editor.putString(UiUnitSettings.remUdpPortSetting, udp);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the text as given, without checkVipAddress or formatting. It always returns true.
	 */
	public static boolean saveVipAddress(String address) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString(UiUnitSettings.deviceVipAddressSetting, address);
		speditor.commit();
		return true;
	}

	/**
	 * Unlike getRelayVipAddress, the stored text is returned without formatVipAddress.
	 */
	public static String getVipAddress() {
		String s;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getVipAddress] Impossible to get current Context");
			s = UiUnitSettings.DEFAULT_VIP_ADDRESS;
		} else {
			s = PreferenceManager.getDefaultSharedPreferences(
					SelsalinGlobals.appContext).getString(
					UiUnitSettings.deviceVipAddressSetting,
					UiUnitSettings.DEFAULT_VIP_ADDRESS);
		}
		return s;
	}

	/**
	 * Stores the text as given, without checkVipSubAddress. It always returns true.
	 */
	public static boolean saveVipSubaddr(String address) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString(UiUnitSettings.deviceVipSubaddrSetting, address);
		speditor.commit();
		return true;
	}

	public static String getVipSubaddr() {
		String s;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getVipSubaddr] Impossible to get current Context");
			s = UiUnitSettings.DEFAULT_VIP_SUBADDRESS;
		} else {
			s = PreferenceManager.getDefaultSharedPreferences(
					SelsalinGlobals.appContext).getString(
					UiUnitSettings.deviceVipSubaddrSetting,
					UiUnitSettings.DEFAULT_VIP_SUBADDRESS);
		}
		return s;
	}

	/**
	 * Defaults to "00000001" when unset or when there is no context. Like the door addresses, the
	 * stored text is padded to 8 characters: the unit table keeps it in an INTEGER column, which
	 * drops leading zeros ("00000050" comes back as "50").
	 */
	public static String getRelayVipAddress() {
		String s;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getRelayVipAddress] Impossible to get current Context");
			s = "00000001";
		} else {
			s = SelsalinUtils.formatVipAddress(PreferenceManager.getDefaultSharedPreferences(
					SelsalinGlobals.appContext).getString(
					UiUnitSettings.relayVipAddr, "00000001"));
		}
		return s;
	}

	/**
	 * Read as a string; "255" when unset or without a context.
	 */
	public static String getRelayExt() {
		String val;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getRelayExt] Impossible to get current Context");
			val = "255";
		} else {
			val = PreferenceManager.getDefaultSharedPreferences(
					SelsalinGlobals.appContext).getString(
					UiUnitSettings.relayExt, "255");
		}
		return val;
	}

	/**
	 * Read as a string; "0" when unset or without a context.
	 */
	public static String getRelayNum() {
		String val;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getRelayNum] Impossible to get current Context");
			val = "0";
		} else {
			val = PreferenceManager.getDefaultSharedPreferences(
					SelsalinGlobals.appContext).getString(
					UiUnitSettings.relayNum, "0");
		}
		return val;
	}

	/**
	 * Returns 0 when there is no context, when pos is neither 1 nor 2, or when the stored mode
	 * does not parse. An unset mode gives 1 for door 1 and 0 for door 2.
	 */
	public static int getOpendoorSetting(int pos) {
		int i = 0;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getOpendoorSetting] Impossible to get current Context");
			;
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			try {
				if (pos == 1)
					i = Integer.valueOf(sp.getString(
							UiUnitSettings.doorSetting1, "1"));
				else if (pos == 2)
					i = Integer.valueOf(sp.getString(
							UiUnitSettings.doorSetting2, "0"));
			} catch (Exception e) {
				;
			}
		}
		return i;
	}

	/**
	 * Returns null unless that door's mode is "2". A pos other than 1 or 2 reads mode "0", so it
	 * also gives null.
	 */
	public static String getOpendoorVipAddress(int pos) {
		String s = null;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getOpendoorVipAddress] Impossible to get current Context");
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String setting = "0";
			if (pos == 1)
				setting = sp.getString(UiUnitSettings.doorSetting1, "1");
			if (pos == 2)
				setting = sp.getString(UiUnitSettings.doorSetting2, "0");

			if (setting.equals("2")) {
				if (pos == 1)
					s = SelsalinUtils.formatVipAddress(sp.getString(
							UiUnitSettings.doorVipAddr1, null));
				else if (pos == 2)
					s = SelsalinUtils.formatVipAddress(sp.getString(
							UiUnitSettings.doorVipAddr2, null));
			}
		}
		return s;
	}

	/**
	 * Returns -1 when there is no context or the door's mode is "0". It also gives -1 when the
	 * relay is missing or not numeric: Integer.valueOf throws NumberFormatException on null or bad
	 * text, and the catch keeps -1. For example, mode "1" with relay "2" gives 2.
	 */
	public static int getOpendoorRelay(int pos) {
		int i = -1;
		if (SelsalinGlobals.appContext == null) {
			Log.d("SelsalinVipDroid",
					"[getOpendoorRelay] Impossible to get current Context");
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);

			String setting = "0";
			if (pos == 1)
				setting = sp.getString(UiUnitSettings.doorSetting1, "1");
			if (pos == 2)
				setting = sp.getString(UiUnitSettings.doorSetting2, "0");

			if (!setting.equals("0")) {
				try {
					if (pos == 1)
						i = Integer.valueOf(sp.getString(
								UiUnitSettings.doorRelay1, null));
					else if (pos == 2)
						i = Integer.valueOf(sp.getString(
								UiUnitSettings.doorRelay2, null));
				} catch (Exception e) {
					;
				}
			}
		}
		return i;
	}

	/**
	 * Maps an element named "peer" to mode "1", storing its relay and "00000001" as the address.
	 * "fixed-addr" maps to mode "2" with the element's relay and address. A null element or any
	 * other name sets mode "0" and leaves the relay and address as they were. All writes go in one
	 * commit.
	 */
	public static void setDoorSetting(int pos, AddressBookElement elem) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		Editor editor = sp.edit();

		if (pos == 1) {
			if (elem != null && elem.getDisplayName().equals("peer")) {
				editor.putString(UiUnitSettings.doorSetting1, "1");
				editor.putString(UiUnitSettings.doorRelay1,
						elem.getVIPRelay());
				editor.putString(UiUnitSettings.doorVipAddr1,
						"00000001");
			} else if (elem != null
					&& elem.getDisplayName().equals("fixed-addr")) {
				editor.putString(UiUnitSettings.doorSetting1, "2");
				editor.putString(UiUnitSettings.doorRelay1,
						elem.getVIPRelay());
				editor.putString(UiUnitSettings.doorVipAddr1,
						elem.getVIPAddress());
			} else {
				editor.putString(UiUnitSettings.doorSetting1, "0");
			}
		} else if (pos == 2) {
			if (elem != null && elem.getDisplayName().equals("peer")) {
				editor.putString(UiUnitSettings.doorSetting2, "1");
				editor.putString(UiUnitSettings.doorRelay2,
						elem.getVIPRelay());
				editor.putString(UiUnitSettings.doorVipAddr2,
						"00000001");
			} else if (elem != null
					&& elem.getDisplayName().equals("fixed-addr")) {
				editor.putString(UiUnitSettings.doorSetting2, "2");
				editor.putString(UiUnitSettings.doorRelay2,
						elem.getVIPRelay());
				editor.putString(UiUnitSettings.doorVipAddr2,
						elem.getVIPAddress());
			} else {
				editor.putString(UiUnitSettings.doorSetting2, "0");
			}
		}
		editor.commit();
	}

	/**
	 * A non-null element turns the additional relay on and copies its address, extension and
	 * relay; null only turns it off. The other keys keep their values.
	 */
	public static void setAddRelay(AddressBookElement elem) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		Editor editor = sp.edit();

		if (elem != null) {
			editor.putBoolean(UiUnitSettings.relaySetting, true);
			editor.putString(UiUnitSettings.relayVipAddr,
					elem.getVIPAddress());
			editor.putString(UiUnitSettings.relayExt, elem.getVIPExtnum());
			editor.putString(UiUnitSettings.relayNum, elem.getVIPRelay());
		} else {
			editor.putBoolean(UiUnitSettings.relaySetting, false);
		}
		editor.commit();
	}

	/**
	 * Unlike the other getters it has no null-context fallback; it reads the preferences of
	 * SelsalinGlobals.appContext directly.
	 */
	public static boolean getRelaySetting() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		boolean b = sp.getBoolean(UiUnitSettings.relaySetting, false);
		return b;
	}

	/**
	 * Returns "" when there is no context or no stored host.
	 */
	public static String getServerIp() {
		String devStr = "";
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String s = sp.getString(UiUnitSettings.locIpAddressSetting, devStr);
			if (s.compareTo("") != 0)
				devStr = s;
		}
		return devStr;
	}

	public static String getRemoteServerIp() {
		String devStr = "";
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String s = sp.getString(UiUnitSettings.remIpAddressSetting, devStr);
			if (s.compareTo("") != 0)
				devStr = s;
		}
		return devStr;
	}

	/**
	 * Extender mode counts as on when unset or when there is no context.
	 */
	public static boolean getUseVipExtender() {
		boolean ext = true;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			ext = sp.getBoolean(UiUnitSettings.useVipExtender, true);
		}
		return ext;
	}

	public static boolean saveUseVipExtender(boolean ext) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putBoolean(UiUnitSettings.useVipExtender, ext);
		speditor.commit();
		return true;
	}

	/**
	 * An unset or empty value becomes DEFAULT_SERVER_PORT, so "" gives 64100. Non-numeric text
	 * makes Integer.valueOf throw NumberFormatException to the caller.
	 */
	public static int getServerPortSetting() {
		int intValue;
		if (SelsalinGlobals.appContext == null)
			intValue = Integer.valueOf(UiUnitSettings.DEFAULT_SERVER_PORT);
		else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String port = sp.getString(UiUnitSettings.locPortSetting,
					UiUnitSettings.DEFAULT_SERVER_PORT);
			if (port.length() == 0)
				port = UiUnitSettings.DEFAULT_SERVER_PORT;
			intValue = Integer.valueOf(port);
		}
		return intValue;
	}

	/**
	 * Same parsing and fallback for the remote TCP port.
	 */
	public static int getRemoteServerPortSetting() {
		int intValue;
		if (SelsalinGlobals.appContext == null)
			intValue = Integer.valueOf(UiUnitSettings.DEFAULT_SERVER_PORT);
		else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String port = sp.getString(UiUnitSettings.remPortSetting,
					UiUnitSettings.DEFAULT_SERVER_PORT);
			if (port.length() == 0)
				port = UiUnitSettings.DEFAULT_SERVER_PORT;
			intValue = Integer.valueOf(port);
		}
		return intValue;
	}

	/**
	 * Same parsing and fallback for the remote UDP port.
	 */
	public static int getRemoteUdpServerPortSetting() {
		int intValue;
		if (SelsalinGlobals.appContext == null)
			intValue = Integer.valueOf(UiUnitSettings.DEFAULT_SERVER_PORT);
		else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String port = sp.getString(UiUnitSettings.remUdpPortSetting,
					UiUnitSettings.DEFAULT_SERVER_PORT);
			if (port.length() == 0)
				port = UiUnitSettings.DEFAULT_SERVER_PORT;
			intValue = Integer.valueOf(port);
		}
		return intValue;
	}

	/**
	 * Returns 300 when unset or without a context. Non-numeric text throws NumberFormatException,
	 * which the bitrate branch of the listener does not catch.
	 */
	public static int getRemoteBitrate() {
		String devStr = "300";
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			devStr = sp.getString(UiUnitSettings.prefBitRate, devStr);
		}
		return Integer.valueOf(devStr);
	}

	/**
	 * Returns "" when there is no context or no stored token.
	 */
	public static String getMugToken() {
		String devStr = "";
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String s = sp.getString(UiUnitSettings.mugToken, devStr);
			if (s.compareTo("") != 0)
				devStr = s;
		}
		return devStr;
	}

	public static boolean saveMugToken(String token) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString(UiUnitSettings.mugToken, token);
		speditor.commit();
		return true;
	}

	/**
	 * Returns "" when there is no context or nothing is stored.
	 */
	public static String getMugVipAddr() {
		String devStr = "";
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String s = sp.getString(UiUnitSettings.mugVipAddr, devStr);
			if (s.compareTo("") != 0)
				devStr = s;
		}
		return devStr;
	}

	public static boolean saveMugVipAddress(String address) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString(UiUnitSettings.mugVipAddr, address);
		speditor.commit();
		return true;
	}

	/**
	 * Returns "" when there is no context or nothing is stored.
	 */
	public static String getMugPwd() {
		String devStr = "";
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			String s = sp.getString(UiUnitSettings.mugPwd, devStr);
			if (s.compareTo("") != 0)
				devStr = s;
		}
		return devStr;
	}

	public static boolean saveMugPwd(String pwd) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString(UiUnitSettings.mugPwd, pwd);
		speditor.commit();
		return true;
	}

	/**
	 * False when unset or when there is no context.
	 */
	public static boolean getMugSaveSettings() {
		boolean b = false;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			b = sp.getBoolean(UiUnitSettings.mugSaveConf, false);
		}
		return b;
	}

	public static boolean saveMugSettings(boolean save) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putBoolean(UiUnitSettings.mugSaveConf, save);
		speditor.commit();
		return true;
	}

	/**
	 * False when unset or without a context. onCreate relies on this to choose the layout.
	 */
	public static boolean getIsMug() {
		boolean b = false;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			b = sp.getBoolean(UiUnitSettings.mugCheck, false);
		}
		return b;
	}

	public static boolean saveIsMug(boolean mug) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putBoolean(UiUnitSettings.mugCheck, mug);
		speditor.commit();
		return true;
	}

	/**
	 * Defaults to true, so a new unit starts with the remote book, and with the door and relay
	 * fields locked.
	 */
	public static boolean getRemoteBook() {
		boolean b = true;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			b = sp.getBoolean(UiUnitSettings.remoteBook, true);
		}
		return b;
	}

	/**
	 * False when unset or when there is no context.
	 */
	public static boolean getOverwriteBook() {
		boolean b = false;
		if (SelsalinGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(SelsalinGlobals.appContext);
			b = sp.getBoolean(UiUnitSettings.overwriteBook, false);
		}
		return b;
	}

	public static void setOverwriteBook(boolean book) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(SelsalinGlobals.appContext);
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putBoolean(UiUnitSettings.overwriteBook, book);
		speditor.commit();
	}

	/**
	 * Built on the engine's current activity context, which need not be this screen. It replaces
	 * whatever setting_dialog held; OK dismisses it and clears the field.
	 */
	public static void showMessageDialog() {
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(SelsalinEngine.getCurrentActivityCtx());
			dialog_builder.setTitle(R.string.attention_title);
			dialog_builder.setMessage(R.string.ip_not_resolved);
			dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// press ok
					if(setting_dialog != null)
					{
						setting_dialog.dismiss();
						setting_dialog = null;
					}
				}
			});
			
			setting_dialog = dialog_builder.create();
			setting_dialog.show();

	}
	
	/**
	 * Static so deleteUnit and the listener can both use it. The dialog is built on the engine's
	 * current context, which onResume sets to this screen.
	 */
	public static void showErrorDialog(int msgId) {
			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(SelsalinEngine.getCurrentCtx());
			dialog_builder.setTitle(R.string.attention_title);
			dialog_builder.setMessage(msgId);
			dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// press ok
					if(setting_dialog != null)
					{
						setting_dialog.dismiss();
						setting_dialog = null;
					}
				}
			});
			
			setting_dialog = dialog_builder.create();
			setting_dialog.show();

	}

	/**
	 * Created with the screen's field initializers, so it is bound to the looper of the thread
	 * that builds the activity. It acts only on messages whose data carries NO_HOSTNAME.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().containsKey(NO_HOSTNAME))
				UiUnitSettings.showMessageDialog();
		}
	}

	/**
	 * Only logs; the answer triggers no work on this screen.
	 */
	@Override
	public void onAnswerReceived() {
		Log.i("SelsalinVipDroid", "[VEDO] UIUNITSETTINGS: onAnswerReceived");

	}
}
