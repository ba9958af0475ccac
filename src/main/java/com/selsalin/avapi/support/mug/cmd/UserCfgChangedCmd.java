/*
 * Handles the configuration-changed notification by asking for the configuration again instead of
 * reading the notification. decode logs the raw response, calls sendUserCfgCmd on the engine's
 * tunnel handler and returns an empty map. toJson gives an empty object and toJsonString an empty
 * string.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.util.Log;

import com.selsalin.core.SelsalinEngine;

import java.util.HashMap;

import org.json.JSONObject;

public class UserCfgChangedCmd implements JsonCmdItf {
	public static final String cmd_message = "configuration-changed";
	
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
	
	public static HashMap<String, String> decode(String resp) {
		HashMap<String, String> ret_vals = new HashMap();
		
		Log.i("SelsalinVipDroid", "UserCfgChangedCmd: " + resp);
		
		// send a get-configuration message to refresh addr book
		SelsalinEngine.getInstance().getTunnelHandler().sendUserCfgCmd();
				
		return ret_vals;
	}
	
	public String getCommandType() {
		return UserCfgChangedCmd.cmd_message;
	}
}
