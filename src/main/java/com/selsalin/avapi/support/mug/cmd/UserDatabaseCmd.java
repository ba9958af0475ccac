/*
 * Decodes the user-lists response into the static MugDatabase store. The store is reset, and then
 * the current user index, the enabled users, the pending users and the free apartment subaddresses
 * are added in that order. decode returns an empty map in every case, so callers read the results
 * from MugDatabase. toJson and toJsonString return an empty object and an empty string.
 */
package com.selsalin.avapi.support.mug.cmd;

import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.avapi.support.mug.MugUser;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDatabaseCmd implements JsonCmdItf {
	public static final String cmd_message = "user-lists";
	
	// Json tag names
	public static final String MUG_JSON_CURR_USER_IDX = "current-user-index";
	public static final String MUG_JSON_USER_LIST = "user-list";
	public static final String MUG_JSON_PENDING_USER_LIST = "pending-user-list";
	public static final String MUG_JSON_AVAILABLE_APT = "available-apt-subaddresses";
	
	
	public static final String MUG_USER_LIST_USER_INDEX = "user-index";
	public static final String MUG_USER_LIST_APT_SUBADDR = "apt-subaddress";
	public static final String MUG_USER_LIST_ENABLED = "enabled";
	public static final String MUG_USER_LIST_DESCRIPTION = "description";
	
	public static final String MUG_PEND_USER_LIST_USER_INDEX = "pending-user-index";
	public static final String MUG_PEND_USER_LIST_APT_SUBADDR = "apt-subaddress";
	public static final String MUG_PEND_USER_LIST_ACT_CODE = "activation-code";
	public static final String MUG_PEND_USER_LIST_DESCRIPTION = "description";
	public static final String MUG_PEND_USER_LIST_TTL = "ttl";
	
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
	 * The reset runs before parsing, so a response that fails to parse leaves the store empty, or
	 * filled only up to the entry that failed.
	 */
	public static HashMap<String, String> decode(String resp) {
		HashMap<String, String> ret_vals = new HashMap();
		
		// delete previously store user db
		MugDatabase.resetDB();
		
		try
        {
			String json_str = new String(resp);
	        JSONObject jObject = new JSONObject(json_str);
	        
	        // A missing index reads as 0 through optInt.
	        MugDatabase.curr_user_idx = jObject.optInt(UserDatabaseCmd.MUG_JSON_CURR_USER_IDX);
	        
	        JSONArray user_list = jObject.optJSONArray(UserDatabaseCmd.MUG_JSON_USER_LIST);
	        int i;
	        // A missing list makes the loop run zero times. Within an entry, getInt, getBoolean
	        // and getString throw JSONException on a missing key, which ends all parsing and keeps
	        // the users already added.
	        for(i=0; user_list != null && i<user_list.length(); i++) {
	        	JSONObject jSubObject = user_list.getJSONObject(i);
	        	MugUser user = new MugUser();
	        	user.index = jSubObject.getInt(UserDatabaseCmd.MUG_USER_LIST_USER_INDEX);
	        	user.enabled = jSubObject.getBoolean(UserDatabaseCmd.MUG_USER_LIST_ENABLED);
	        	user.descr = jSubObject.getString(UserDatabaseCmd.MUG_USER_LIST_DESCRIPTION);
	        	user.apt_subaddr = jSubObject.getInt(UserDatabaseCmd.MUG_USER_LIST_APT_SUBADDR);
	        	user.pending = false;
	        	MugDatabase.userList.add(user);
	        }
	        
	        JSONArray pend_users = jObject.optJSONArray(UserDatabaseCmd.MUG_JSON_PENDING_USER_LIST);
	        for(i=0; pend_users != null && i<pend_users.length(); i++) {
	        	JSONObject jSubObject = pend_users.getJSONObject(i);
	        	MugUser user = new MugUser();
	        	user.index = jSubObject.getInt(UserDatabaseCmd.MUG_PEND_USER_LIST_USER_INDEX);
	        	user.act_code = jSubObject.getString(UserDatabaseCmd.MUG_PEND_USER_LIST_ACT_CODE);
	        	user.descr = jSubObject.getString(UserDatabaseCmd.MUG_PEND_USER_LIST_DESCRIPTION);
	        	user.apt_subaddr = jSubObject.getInt(UserDatabaseCmd.MUG_PEND_USER_LIST_APT_SUBADDR);
	        	// ttl is optional and defaults to 0. A pending user is always stored as disabled
	        	// with pending set, whatever the JSON holds.
	        	user.ttl = jSubObject.optInt(UserDatabaseCmd.MUG_PEND_USER_LIST_TTL);
	        	user.pending = true;
	        	user.enabled = false;
	        	MugDatabase.pending_userList.add(user);
	        }
	        
	        JSONArray avail_apt = jObject.optJSONArray(UserDatabaseCmd.MUG_JSON_AVAILABLE_APT);
	        for(i=0; avail_apt != null && i<avail_apt.length(); i++) {
	        	// getInt throws JSONException for an element that is not a number, so later
	        	// subaddresses are not added.
	        	int index = avail_apt.getInt(i);
	        	MugDatabase.available_subaddr.add(Integer.valueOf(index));
	        }
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
        }
		
		return ret_vals;
	}
	
	public String getCommandType() {
		return UserDatabaseCmd.cmd_message;
	}
}
