/*
 * Decodes the get-configuration response and spreads it over the saved unit settings, the static
 * books in MugDatabase and the tunnel handler. decode first stores the local and remote
 * address/port pairs from the server object. It then reads the vip object's apartment address and
 * subaddress, compares them with the stored ones and rebuilds the address books from its
 * user-parameters. After the books are rebuilt it posts CFG_ADDR_BOOK_UPDATE and restarts the
 * signaling channel only if the address changed. Last, it saves the current unit and refreshes the
 * home screen's unit name on the UI thread.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.app.Activity;
import android.util.Log;

import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCfgCmd implements JsonCmdItf {
	public static final String cmd_message = "get-configuration";
	
	// Json tag names
	public static final String MUG_CFG_GET_ADDR = "local-address";
	public static final String MUG_CFG_GET_RADDR = "remote-address";
	public static final String MUG_CFG_GET_TCP = "local-tcp-port";
	public static final String MUG_CFG_GET_UDP = "local-udp-port";
	public static final String MUG_CFG_GET_RTCP = "remote-tcp-port";
	public static final String MUG_CFG_GET_RUDP = "remote-udp-port";
	public static final String MUG_CFG_GET_CLI = "viper-client";
	public static final String MUG_CFG_GET_SRV = "viper-server";
	public static final String MUG_CFG_GET_VIP = "vip";
	public static final String MUG_CFG_GET_DESC = "description";
	public static final String MUG_CFG_GET_APT = "apt-address";
	public static final String MUG_CFG_GET_SUBADDR = "apt-subaddress";
	public static final String MUG_CFG_GET_USER_PARAMS = "user-parameters";
	public static final String MUG_CFG_GET_ADDR_BOOK = "apt-address-book";
	public static final String MUG_CFG_GET_ACT_BOOK = "actuator-address-book";
	public static final String MUG_CFG_GET_MODULE = "module-index";
	public static final String MUG_CFG_GET_OUTPUT = "output-index";
	public static final String MUG_CFG_GET_FORCED = "forced";
	public static final String MUG_CFG_GET_NAME = "name";
	public static final String MUG_CFG_GET_SBOARD_BOOK = "switchboard-address-book";
	public static final String MUG_CFG_GET_CAM_BOOK = "camera-address-book";
	public static final String MUG_CFG_GET_EMERGENCY = "emergency-calls";
	public static final String MUG_CFG_GET_ENTR_BOOK = "entrance-address-book";
	public static final String MUG_CFG_GET_ENA = "enabled";
	public static final String MUG_CFG_GET_DOOR_BOOK = "opendoor-address-book";
	public static final String MUG_CFG_GET_ADD_ACT = "additional-actuator";
	public static final String MUG_CFG_GET_DISABLED = "disabled";
	public static final String MUG_CFG_GET_DOOR_ACT = "opendoor-actions";
	public static final String MUG_CFG_GET_ACTION = "action";
	public static final String MUG_CFG_GET_FIXED = "fixed-addr";
	public static final String MUG_CFG_GET_PEER = "peer";
	
	/**
	 * Book-type markers for AddressBookElement. In this file only MUG_REMOTE_BOOK, given to every
	 * element, and MUG_EMERGENCY_BOOK, given to entries flagged as emergency, are used.
	 */
	public static final String MUG_LOCAL_BOOK = "LOC";
	public static final String MUG_REMOTE_BOOK = "REM";
	public static final String MUG_EMERGENCY_BOOK = "EMERGENCY";
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObj = null;
		try{
			jsonObj = new JSONObject();
		} catch(Exception e) {}
		
		return jsonObj;
	}

	@Override
	public String toJsonString() {
		return "";
	}
	
	/**
	 * Returns a map holding "SignalingChanged" ("yes" or "no") only when the response has a vip
	 * object. Otherwise, or when parsing fails before that point, the map is empty. Everything
	 * else is delivered through side effects on UiUnitSettings, MugDatabase and the tunnel
	 * handler.
	 */
	public static HashMap<String, String> decode(String resp) {
		HashMap<String, String> ret_vals = new HashMap();
		
		Log.i("SelsalinVipDroid", "UserCfgCmd: " + resp);
		
		try
        {
			// A null resp throws NullPointerException here, and only JSONException is caught
			// below. A text that is not a JSON object throws JSONException, so nothing at all is
			// changed.
			String json_str = new String(resp);
	        JSONObject jObject = new JSONObject(json_str);
	        		
			JSONObject user_list = jObject.optJSONObject(UserCfgCmd.MUG_CFG_GET_SRV);
	        // optString gives "" and optInt gives 0 for missing keys, so a server object without
	        // ports saves "0" as each port string instead of leaving the old values.
	        if(user_list!=null) {
	        	String addr = user_list.optString(UserCfgCmd.MUG_CFG_GET_ADDR);
	        	Integer tcp = user_list.optInt(UserCfgCmd.MUG_CFG_GET_TCP);
	        	Integer udp = user_list.optInt(UserCfgCmd.MUG_CFG_GET_UDP);
	        	
	        	UiUnitSettings.saveLocalAddress(addr, Integer.toString(tcp), Integer.toString(udp));
	        	
	        	String raddr = user_list.optString(UserCfgCmd.MUG_CFG_GET_RADDR);
	        	Integer rtcp = user_list.optInt(UserCfgCmd.MUG_CFG_GET_RTCP);
	        	Integer rudp = user_list.optInt(UserCfgCmd.MUG_CFG_GET_RUDP);
	        	
	        	UiUnitSettings.saveRemoteAddress(raddr, Integer.toString(rtcp), Integer.toString(rudp));
	        }

	        user_list = jObject.optJSONObject(UserCfgCmd.MUG_CFG_GET_CLI);
	        if(user_list!=null) {
	        	user_list.optString(UserCfgCmd.MUG_CFG_GET_DESC);
	        }

	        user_list = jObject.optJSONObject(UserCfgCmd.MUG_CFG_GET_VIP);
	        if(user_list!=null) {
	        	// save reference to previous address, used to verify whenever a new signaling - port channel isa to be initiated
	        	String oldAddr = UiUnitSettings.getVipAddress();
	        	// oldSub must hold a decimal integer, because it goes through Integer.parseInt in
	        	// the comparison below.
	        	String oldSub = UiUnitSettings.getVipSubaddr();
        	
	        	String addr = user_list.optString(UserCfgCmd.MUG_CFG_GET_APT);
	        	Integer subaddr = user_list.optInt(UserCfgCmd.MUG_CFG_GET_SUBADDR);
	        	
	        	// The address is compared without regard to case and the subaddress numerically.
	        	// For example, stored "Apt1"/"07" against a received "APT1" and 7 gives "no".
	        	if(oldAddr.equalsIgnoreCase(addr) && (Integer.parseInt(oldSub)==subaddr)) {
		        	// no need to setup a new signaling - ctp tunnel
	        		ret_vals.put("SignalingChanged", "no");
		        } else {
		        	ret_vals.put("SignalingChanged", "yes");
		        }
	        	
	        	// The new values are saved only after oldAddr and oldSub were captured, so the
	        	// channel check further down still sees the previous pair.
	        	UiUnitSettings.saveVipAddress(addr);
	        	UiUnitSettings.saveVipSubaddr(Integer.toString(subaddr));
	        	
	        	// NOT_PRESENT stays only when user-parameters is missing. Otherwise forced maps to
	        	// TRUE or FALSE, and a missing forced key reads as false through optBoolean.
	        	MugDatabase.user_params = MugDatabase.USER_PARAMS_VAL.NOT_PRESENT;
	        	
	        	JSONObject user_params = user_list.optJSONObject(UserCfgCmd.MUG_CFG_GET_USER_PARAMS);
	        	if(user_params!=null) {
	        		MugDatabase.user_params = user_params.optBoolean(UserCfgCmd.MUG_CFG_GET_FORCED) ? MugDatabase.USER_PARAMS_VAL.TRUE : MugDatabase.USER_PARAMS_VAL.FALSE;
	        		
	        		// Each book is cleared before its array is read. getJSONArray throws
	        		// JSONException when the key is missing or not an array. That jumps to the
	        		// catch, so every later step of decode is skipped, including saveCurrentUnit
	        		// and the UI update, and books not yet rebuilt keep whatever they held.
	        		MugDatabase.apt_address_book.clear();
	        		JSONArray addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_ADDR_BOOK);
	        		
		        	if(addr_book!=null) {
		        		for (int i=0; i<addr_book.length(); i++)
		        		{
		        			JSONObject obj = addr_book.getJSONObject(i);
		        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_NAME);
		        			String add = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
		        			// A missing subaddress reads as -1 and becomes "HOU". For example, 3
		        			// becomes "3" and an absent key becomes "HOU". A true emergency flag
		        			// adds the EMERGENCY marker, and the entry is typed "I".
		        			Integer sub = obj.optInt(UserCfgCmd.MUG_CFG_GET_SUBADDR, -1);
		        			Boolean emg = obj.getBoolean(UserCfgCmd.MUG_CFG_GET_EMERGENCY);
		        			String sub_s = "HOU";
		        			if(sub>=0) {
		        				sub_s = sub.toString();
		        			}
		        			String emg_s = emg ? UserCfgCmd.MUG_EMERGENCY_BOOK : "";
		        			String favorite = String.valueOf(true);
		        			long serverId = UiUnitSettings.getServerId();
		        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, emg_s, add, sub_s, "", "", "I", "", favorite, "", serverId);
		        			MugDatabase.apt_address_book.add(n);
		        		}
		        	}
		        	
		        	// Switchboard entries take no subaddress from the JSON. Each one gets "HOU"
		        	// and type "S", with the emergency flag handled as for apartments.
		        	MugDatabase.swtichboard_address.clear();
		        	addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_SBOARD_BOOK);
		        	if(addr_book!=null) {
		        		for (int i=0; i<addr_book.length(); i++)
		        		{
		        			JSONObject obj = addr_book.getJSONObject(i);
		        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_NAME);
		        			String add = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
		        			Boolean emg = obj.getBoolean(UserCfgCmd.MUG_CFG_GET_EMERGENCY);
		        			String emg_s = emg ? UserCfgCmd.MUG_EMERGENCY_BOOK : "";
		        			String favorite = String.valueOf(true);
		        			long serverId = UiUnitSettings.getServerId();
		        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, emg_s, add, "HOU", "", "", "S", "", favorite, "", serverId);
		        			MugDatabase.swtichboard_address.add(n);
		        		}
		        	}
		        	
		        	MugDatabase.cam_address_book.clear();
		        	addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_CAM_BOOK);
		        	if(addr_book!=null) {
		        		for (int i=0; i<addr_book.length(); i++)
		        		{
		        			JSONObject obj = addr_book.getJSONObject(i);
		        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_NAME);
		        			String uaddr = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
		        			
		        			Integer usub = null;
		        			// The subaddress counts only when the key is present and its value is
		        			// zero or more. An absent key or a negative value leaves "HOU", while
		        			// a present non-numeric value reads as 0 through optInt. Entries are
		        			// typed "C" and carry no emergency marker.
		        			if(obj.has(UserCfgCmd.MUG_CFG_GET_SUBADDR)) {
		        				usub = obj.optInt(UserCfgCmd.MUG_CFG_GET_SUBADDR);
		        			}
		        			String sub =  "HOU";
		        			if((usub!=null) && (usub>=0)) {
		        				sub = usub.toString();
		        			}
		        			String favorite = String.valueOf(true);
		        			long serverId = UiUnitSettings.getServerId();
		        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, "", uaddr, sub, "", "", "C", "", favorite, "", serverId);
		        			MugDatabase.cam_address_book.add(n);
		        		}
		        	}
		        	
		        	// Entrance entries keep only name and address, with "HOU" as subaddress and
		        	// type "P".
		        	MugDatabase.enter_address_book.clear();
		        	addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_ENTR_BOOK);
		        	if(addr_book!=null) {
		        		for (int i=0; i<addr_book.length(); i++)
		        		{
		        			JSONObject obj = addr_book.getJSONObject(i);
		        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_NAME);
		        			String uaddr = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
		        			String sub =  "HOU";
		        			String favorite = String.valueOf(true);
		        			long serverId = UiUnitSettings.getServerId();
		        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, "", uaddr, sub, "", "", "P", "", favorite, "", serverId);
		        			MugDatabase.enter_address_book.add(n);
		        		}
		        	}
	        	}
	        	
	        	// This book and the two after it sit outside the user-parameters branch, so they
	        	// are cleared even when user-parameters is missing. In that case they stay empty.
	        	MugDatabase.act_address_book.clear();
	        	JSONArray addr_book = null;
	        	if(user_params!=null) {
		        	addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_ACT_BOOK);
	        	}
	        	if(addr_book!=null) {
	        		for (int i=0; i<addr_book.length(); i++)
	        		{
	        			JSONObject obj = addr_book.getJSONObject(i);
	        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_NAME);
	        			String add = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
	        			Integer mod_idx = obj.getInt(UserCfgCmd.MUG_CFG_GET_MODULE);
	        			Integer out_idx = obj.getInt(UserCfgCmd.MUG_CFG_GET_OUTPUT);
	        			String sub_s = "HOU";
	        			String key = "";	// no key available here
	        			// Worked values: module 3 and output 1 are stored as "2" and "0", and
	        			// module 255 with output 4 as "255" and "3". Entries are typed "G".
	        			if(mod_idx!=255) { // 255 is kept as is, other module indexes are shifted down by one
	        				mod_idx = mod_idx-1;
	        			}
	        			String mod_s = mod_idx.toString();
	        			String out_s = (out_idx-1) + "";
	        			String favorite = String.valueOf(true);
	        			long serverId = UiUnitSettings.getServerId();
	        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, "", add, sub_s, mod_s, out_s, "G", key, favorite, "", serverId);
	        			MugDatabase.act_address_book.add(n);
	        		}
	        	}
	        	
	        	MugDatabase.door_address_book.clear();
	        	addr_book = null;
	        	if(user_params!=null) {
	        		addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_DOOR_BOOK);
	        	}
	        	if(addr_book!=null) {
	        		for (int i=0; i<addr_book.length(); i++)
	        		{
	        			JSONObject obj = addr_book.getJSONObject(i);
	        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_NAME);
	        			String add = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
	        			Integer idx = obj.getInt(UserCfgCmd.MUG_CFG_GET_OUTPUT);
	        			String sub_s = "HOU";
	        			String key = "";	// no key available here
	        			// Door entries store the output shifted down by one, for example 2 becomes
	        			// "1". They have no module and are typed "O".
	        			String out_s = (idx-1) + "";
	        			String favorite = String.valueOf(true);
	        			long serverId = UiUnitSettings.getServerId();
	        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, "", add, sub_s, "", out_s, "O", key, favorite, "", serverId);
	        			MugDatabase.door_address_book.add(n);
	        		}
	        	}
	        	
	        	MugDatabase.door_actions.clear();
	        	addr_book = null;
	        	if(user_params!=null) {
	        		addr_book = user_params.getJSONArray(UserCfgCmd.MUG_CFG_GET_DOOR_ACT);
	        	}
	        	if(addr_book!=null) {
	        		for (int i=0; i<addr_book.length(); i++)
	        		{
	        			JSONObject obj = addr_book.getJSONObject(i);
	        			
	        			String name = obj.getString(UserCfgCmd.MUG_CFG_GET_ACTION);
	        			// The action text is the element's name. Entries whose action is exactly
	        			// "disabled" are dropped before their address or output is read.
	        			if(name.equals(UserCfgCmd.MUG_CFG_GET_DISABLED)) {
	        				// ignore this as a possible opendoor action
	        				continue;
	        			}
	        			
	        			String add = obj.getString(UserCfgCmd.MUG_CFG_GET_APT);
	        			Integer idx = obj.getInt(UserCfgCmd.MUG_CFG_GET_OUTPUT);
	        			String sub_s = "HOU";
	        			String key = "";	// no key available here
	        			// Unlike the door book, the output is stored unshifted here, so 2 stays
	        			// "2". Entries are typed "D".
	        			String out_s = idx.toString();
	        			String favorite = String.valueOf(true);
	        			long serverId = UiUnitSettings.getServerId();
	        			AddressBookElement n = new AddressBookElement(name, UserCfgCmd.MUG_REMOTE_BOOK, "", add, sub_s, "", out_s, "D", key, favorite, "", serverId);
	        			MugDatabase.door_actions.add(n);
	        		}
	        	}
	        	
	        	// init the optional Additional Actuator
	        	MugDatabase.add_actuator = null;
	        	JSONObject add_act = (user_params!=null) ? user_params.optJSONObject(UserCfgCmd.MUG_CFG_GET_ADD_ACT) : null;
	        	if(add_act!=null) {
	        		// Only enabled equal to 1 creates the element. Any other value, or a missing
	        		// additional-actuator object, leaves add_actuator null. A missing enabled key
	        		// throws JSONException.
	        		Integer en = add_act.getInt(UserCfgCmd.MUG_CFG_GET_ENA);
	        		if(en==1) {	// enabled
	        			String add = add_act.getString(UserCfgCmd.MUG_CFG_GET_APT);
	        			Integer mod_idx = add_act.getInt(UserCfgCmd.MUG_CFG_GET_MODULE);
	        			Integer out_idx = add_act.getInt(UserCfgCmd.MUG_CFG_GET_OUTPUT);
	        			String sub_s = "HOU";
	        			String key = "";	// no key available here
	        			if(mod_idx!=255) { // 255 is kept as is, other module indexes are shifted down by one
	        				mod_idx = mod_idx-1;
	        			}
	        			String mod_s = mod_idx.toString();
	        			// The module is shifted as in the actuator book, but the output is kept
	        			// unshifted. For example, module 1 and output 1 give "0" and "1". The
	        			// element has an empty name and type "A".
	        			String out_s = out_idx.toString();
	        			String favorite = String.valueOf(true);
	        			long serverId = UiUnitSettings.getServerId();
	        			MugDatabase.add_actuator = new AddressBookElement("", UserCfgCmd.MUG_REMOTE_BOOK, "", add, sub_s, mod_s, out_s, "A", key, favorite, "", serverId);
	        		}
	        	}
		        // Posted only after every book above has been rebuilt, so a handler reading
		        // MugDatabase sees the new contents.
		        SelsalinEngine.sendMessageToHandler("CFG_ADDR_BOOK_UPDATE");
	        	
		        // verify whenever a new signaling-port channel is to be initiated
		        if(	!oldAddr.equalsIgnoreCase(addr) || 
		            (oldSub.compareTo(subaddr.toString())!=0)) {

		            // Runs only when the address or subaddress changed, the address compared
		            // without regard to case as for SignalingChanged above. The old channel is
		            // closed before the native interface is re-initialised with the new values, and
		            // only then is the channel opened.
		            SelsalinEngine.getInstance().getTunnelHandler().closeSelsalinCtpChannel();
		        	SelsalinEngine.getInstance().getTunnelHandler().nativeInitSelsalinTunnelItf(addr, subaddr.toString(), UiUnitSettings.getUseVipExtender());
		        	SelsalinEngine.getInstance().getTunnelHandler().initSelsalinCtpChannel();
		        }
	        }
	        
	        // Runs whether or not a vip object was present, but only if no JSONException occurred
	        // earlier.
	        UiSettings.saveCurrentUnit();
	        
	        // Views may only be touched on the UI thread, so the name update is posted there.
	        // mContext must be a SelsalinUIMain, or the cast throws ClassCastException.
	        if (SelsalinUIMain.mContext != null) {
	        	Activity act = (SelsalinUIMain) SelsalinUIMain.mContext;
	        	
	        	act.runOnUiThread(new Runnable() {
					public void run() {
						((SelsalinUIMain) act)
								.getHomeFragment()
								.setUnitName(UiUnitSettings.getServerName());
					}
				});
	        }
	        
        }
        catch (JSONException e)
        {
        	// The exception is only printed. The caller still gets ret_vals with whatever was put
        	// in before the failure.
        	e.printStackTrace();
        }
		
		return ret_vals;
	}
	
	public String getCommandType() {
		return UserCfgCmd.cmd_message;
	}
}
