/*
 * Sends an activation code and keeps the token the server returns. toJsonString gives the bare
 * activation-code pair for MugUserCommand to wrap; decode, called by MugUserCommand.decodeResponse
 * on a successful user-activation reply, reads user-token and saves it through UiUnitSettings.
 */
package com.selsalin.avapi.support.mug.cmd;

import com.selsalin.ui.gui.UiUnitSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivationCmd implements JsonCmdItf 
{
	public static final String cmd_message = "user-activation";
	
	private static final String 	MUG_USER_TOKEN 	= "user-token";
	
	String code;
	
	public UserActivationCmd(String code)
	{
		this.code = code;
	}
	
	// Output to Json Object
	public JSONObject toJson() 
	{
		JSONObject jsonObj;
		try 
		{
			jsonObj = new JSONObject();
			jsonObj.put("activation-code", code);
		} 
		catch (Exception e) 
		{
			jsonObj = null;
		}
		return jsonObj;
	}
	

	// Output to Json String
	public String toJsonString() 
	{
		String json = "\"activation-code\":"+JSONObject.quote(code);
		return json;
	}

	// Input data from a Json String
	public static HashMap<String, String> decode(String resp) 
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();
		try 
		{
			JSONObject jObject  = new JSONObject(new String(resp)); 
			// A reply without user-token still overwrites the stored token, with the empty string
			// optString returns.
			String token = jObject.optString(MUG_USER_TOKEN);
			// salvo il token
			UiUnitSettings.saveMugToken(token);
	    } 
	    catch (JSONException e) 
		{
 			e.printStackTrace();
		}
		return ret_vals;
	}
	
	public String getCommandType() 
	{
		return cmd_message;
	}
}
