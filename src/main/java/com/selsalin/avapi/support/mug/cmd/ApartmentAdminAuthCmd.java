/*
 * Carries an apartment address and password for the "admin-access" command. It gives them as a
 * JSONObject or as a brace-less JSON body for the caller to wrap.
 */
package com.selsalin.avapi.support.mug.cmd;

import java.util.HashMap;

import org.json.JSONObject;

public class ApartmentAdminAuthCmd implements JsonCmdItf
{
	String address;
	String password;
	public static final String cmd_message = "admin-access";
	
	public ApartmentAdminAuthCmd(String address, String password)
	{
		this.address = address;
		this.password = password;
	}	
	
	@Override
	public JSONObject toJson()
	{
		JSONObject jsonObj;
		
		try
		{
			jsonObj = new JSONObject();
			jsonObj.put("apt-address", address);
			jsonObj.put("apt-password", password);
		}
		catch(Exception e)
		{
			jsonObj = null;
		}
		
		// Null when a put throws.
		return jsonObj;
	}	

	@Override
	public String toJsonString()
	{
		// Brace-less body like the other commands; both values are quoted as JSON strings.
		String json =	"\"apt-address\":" + JSONObject.quote(address) + "," +
						"\"apt-password\":" + JSONObject.quote(password);
		
		return json;
	}
	
	/**
	 * Ignores resp and always returns a new empty map.
	 */
	public static HashMap<String, String> decode(String resp)
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();
		return ret_vals;
	}

	@Override
	public String getCommandType()
	{
		return cmd_message;
	}
}
