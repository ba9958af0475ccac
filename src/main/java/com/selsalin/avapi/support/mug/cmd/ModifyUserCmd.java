/*
 * Builds the "set-user-data" command, which sends a user's index plus a nested user-data object
 * holding the enabled flag, description and apartment subaddress. decode reads such a reply and
 * passes the description to MugActivity.me.tryChangeUserName. The other fields it parses are read
 * but not stored.
 */
package com.selsalin.avapi.support.mug.cmd;

import com.selsalin.avapi.support.mug.MugActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyUserCmd implements JsonCmdItf
{
	public static final String cmd_message = 		"set-user-data";
	
	public static final String MUG_USER_SET_USER_INDEX = "user-index";
	public static final String MUG_USER_SET_DATA = "user-data";
	public static final String MUG_USER_SET_ENABLED = "enabled";
	public static final String MUG_USER_SET_DESCR = "description";
	public static final String MUG_USER_SET_SUBADDR = "apt-subaddress";
	
	private Integer index;	
	private String name;
	private Integer subaddr;
	private boolean enabled;		
	
	public ModifyUserCmd(Integer index, boolean enabled, String name, Integer subaddr)
	{
		this.index = index;
		this.enabled = enabled;
		this.name = name;
		this.subaddr = subaddr;
	}	

	@Override
	public JSONObject toJson()
	{
		JSONObject jsonObj;
		
		try
		{
			jsonObj = new JSONObject();
			
			jsonObj.put(MUG_USER_SET_USER_INDEX, index);
			jsonObj.put(MUG_USER_SET_DATA, 0);
		}
		catch(Exception e)
		{
			jsonObj = null;
		}
		
		return jsonObj;
	}	

	@Override
	public String toJsonString()
	{
		// Example: index 3, enabled true, name "Kitchen" and subaddr 2 give
		// "user-index":3,"user-data":{"enabled":true,"description":"Kitchen","apt-subaddress":2}.
		// Only the name is escaped, and a null index or subaddress is written as null.
		String json =	"\"" + MUG_USER_SET_USER_INDEX + "\":" + index +",\"" + 
						MUG_USER_SET_DATA + "\":{" +
									"\"" + MUG_USER_SET_ENABLED + "\":" + (enabled?"true":"false") +"," +
									"\"" + MUG_USER_SET_DESCR + "\":" + JSONObject.quote(name) + "," +
									"\"" + MUG_USER_SET_SUBADDR + "\":" + subaddr + 
									"}";
		
		return json;
	}
	
	public static HashMap<String, String> decode(String resp)
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();

		
		try
		{
			JSONObject jObject  = new JSONObject(new String(resp));
			
			// optInt gives 0 for a missing index. A missing or non-object user-data skips the name
			// change entirely.
			int user_index = jObject.optInt(MUG_USER_SET_USER_INDEX);
			JSONObject user_info = jObject.optJSONObject(MUG_USER_SET_DATA);
			if(user_info != null)
			{
				boolean enabled = user_info.optBoolean(MUG_USER_SET_ENABLED);
				Integer subaddr = user_info.optInt(MUG_USER_SET_SUBADDR);
				String desc = user_info.optString(MUG_USER_SET_DESCR);
				
				MugActivity.me.tryChangeUserName(desc);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}			
		
		// Always empty; the method's only effect is the name change above.
		return ret_vals;
	}
	
	@Override
	public String getCommandType()
	{
		return cmd_message;
	}
}
