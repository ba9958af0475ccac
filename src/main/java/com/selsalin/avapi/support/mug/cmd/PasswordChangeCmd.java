/*
 * Carries a new admin password for an admin-password-change request: toJson wraps it in an object
 * under new-password, toJsonString gives the same pair as a bare fragment without braces, and
 * decode parses nothing and returns an empty map.
 */
package com.selsalin.avapi.support.mug.cmd;

import java.util.HashMap;

import org.json.JSONObject;

public class PasswordChangeCmd implements JsonCmdItf
{
	public static final String cmd_message = "admin-password-change";
	
	private String password;
	
	public PasswordChangeCmd(String password)
	{
		this.password = password;
	}
	
	// Output to Json Object
	public JSONObject toJson() 
	{
		JSONObject jsonObj;
		try 
		{
			jsonObj = new JSONObject();
			jsonObj.put("new-password", password);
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
		// JSONObject.quote escapes quotes and backslashes, so the password cannot break the
		// surrounding JSON.
		String json = "\"new-password\":"+JSONObject.quote(password);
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
