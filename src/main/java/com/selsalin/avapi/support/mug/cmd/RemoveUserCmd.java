/*
 * Carries a user index for a remove-user request: toJson gives an object with user-index,
 * toJsonString the bare fragment, and decode returns an empty map.
 */
package com.selsalin.avapi.support.mug.cmd;

import java.util.HashMap;

import org.json.JSONObject;

public class RemoveUserCmd implements JsonCmdItf
{
	public static final String cmd_message = "remove-user";
	
	private int user_index;

	public RemoveUserCmd(int index)
	{
		this.user_index = index;
	}

	// Output to Json Object
	public JSONObject toJson() 
	{
		JSONObject jsonObj;
		try 
		{
			jsonObj = new JSONObject();
			jsonObj.put("user-index", user_index);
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
		// The index goes in as an unquoted number; index 3 gives "user-index":3.
		String json = "\"user-index\":"+user_index;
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
