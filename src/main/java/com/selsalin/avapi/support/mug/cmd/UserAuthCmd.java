/*
 * Holds the user token for an access request; toJsonString yields the bare user-token fragment
 * that MugUserCommand wraps with message name and id, and decode returns an empty map.
 */
package com.selsalin.avapi.support.mug.cmd;

import java.util.HashMap;

import org.json.JSONObject;

public class UserAuthCmd implements JsonCmdItf 
{
	public static final String cmd_message = "access";
	
	String token;
	
	public UserAuthCmd(String token)
	{
		this.token = token;
	}
	
	// Output to Json Object
	public JSONObject toJson() 
	{
		JSONObject jsonObj;
		try 
		{
			jsonObj = new JSONObject();
			jsonObj.put("user-token", token);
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
		// For token abc this gives "user-token":"abc".
		String json = "\"user-token\":"+JSONObject.quote(token);
		return json;
	}
	
	// Input data from a Json String
	public static HashMap<String, String> decode(String resp) 
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();
		return ret_vals;
	}

	public String getCommandType() 
	{
		return cmd_message;
	}
}
