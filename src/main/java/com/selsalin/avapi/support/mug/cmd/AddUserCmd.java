/*
 * Builds and parses the "user-pairing" messages for a user with a description and apartment
 * subaddress. Instances serialise those two fields either as a JSONObject or as a brace-less JSON
 * body, while the static helpers work without an instance. dumpToFile writes a full config-data
 * pairing document with server addresses, ports and activation code. decodeFile reads such a
 * document back, resetting MugDatabase and storing the addresses in a newly created remote unit.
 * decode reads a pairing reply and keeps only the activation code, in MugDatabase.user_code.
 */
package com.selsalin.avapi.support.mug.cmd;

import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserCmd implements JsonCmdItf
{
	public static final String MUG_USER_PAIR_USER_INDEX = 	"pending-user-index";
	public static final String MUG_USER_PAIR_ACT_CODE = 	"activation-code";
	public static final String MUG_USER_PAIR_LIST_TTL = 	"ttl";
	
	
	private static final String MUG_JSON_VIPER_SRV = 		"viper-server";
	private static final String MUG_JSON_LOC_IP = 			"local-address";
	private static final String MUG_JSON_LOC_TCP = 			"local-tcp-port";						
	private static final String MUG_JSON_LOC_UDP = 			"local-udp-port";
	private static final String MUG_JSON_REM_IP = 			"remote-address";
	private static final String MUG_JSON_REM_TCP = 			"remote-tcp-port";
	private static final String MUG_JSON_REM_UDP = 			"remote-udp-port";
	private static final String MUG_JSON_ACT_CODE = 		"activation-code";
	private String name;
	private Integer subaddr;
	public static final String cmd_message = "user-pairing";
	/**
	 * Static, so every instance shares it: each constructor overwrites it, and the two-argument
	 * one resets it to false.
	 */
	public static boolean auto = false; 

	public AddUserCmd(String name, Integer subaddr)
	{
		this.name = name;
		this.subaddr = subaddr;
		auto = false;
	}	
	
	public AddUserCmd(String name, Integer subaddr, boolean _auto)
	{
		this.name = name;
		this.subaddr = subaddr;
		auto = _auto;
	}		
	
	@Override
	public JSONObject toJson()
	{
		JSONObject jsonObj;
		
		try
		{
			jsonObj = new JSONObject();
			jsonObj.put("description", name);
			jsonObj.put("apt-subaddress", subaddr);
		}
		catch(Exception e)
		{
			jsonObj = null;
		}
		
		// Null only when building the object throws, so callers must check for it.
		return jsonObj;
	}	

	@Override
	public String toJsonString()
	{
		// Body without enclosing braces, for the caller to wrap; name is quoted as a JSON string.
		String json =	"\"description\":" + JSONObject.quote(name) + "," +
						"\"apt-subaddress\":" + subaddr;
		
		return json;
	}
	
	public static boolean dumpToFile(String filename, String local_ip, int local_tcp, int local_udp, String rem_ip, int rem_tcp, int rem_udp, String code)
	{		
		// Strings go between quotes as given, with no JSON escaping, and ports are written as bare
		// numbers.
		String json =	"{" +
						"\"message\":\"" + cmd_message + "\"," +
						"\"message-type\":\"config-data\"," +
						"\"viper-server\":" +
						"{" +
							"\"local-address\":\"" + local_ip + "\"," +
							"\"local-tcp-port\":" + local_tcp + "," +
							"\"local-udp-port\":" + local_udp + "," +
							"\"remote-address\":\"" + rem_ip + "\"," +
							"\"remote-tcp-port\":" + rem_tcp + "," +
							"\"remote-udp-port\":" + rem_udp +
						"}," +
						"\"activation-code\":\"" + code + "\"" +
						"}";
		
		try 
		{
			PrintWriter out = new PrintWriter(filename);
			out.println(json);
			out.close();
			return true;
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		// Reached only when the file cannot be opened or created; the stack trace is printed and
		// nothing is written.
		return false;
	}
	
	public static HashMap<String, String> decode(String resp)
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();
		
		try
		{
			JSONObject jObject  = new JSONObject(new String(resp));
			
			// getInt throws when the index is missing or not numeric, which leaves the activation
			// code below unchanged; optInt gives 0 for a missing ttl. The returned map is never
			// filled, so callers always get it empty.
			int pending_user_index = jObject.getInt(MUG_USER_PAIR_USER_INDEX);
			MugDatabase.user_code = jObject.getString(MUG_USER_PAIR_ACT_CODE);
			int ttl = jObject.optInt(MUG_USER_PAIR_LIST_TTL);
			
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}			
		
		return ret_vals;
	}	
	
	public static boolean decodeFile(String resp)
	{
		try
		{
			JSONObject jObject  = new JSONObject(new String(resp));
			// The database is cleared before the optional fields are read. A document without
			// viper-server therefore leaves an empty database that holds just the activation code,
			// or an empty string if that is absent.
			MugDatabase.resetDB();
			MugDatabase.user_code = jObject.optString(MUG_JSON_ACT_CODE);

			JSONObject srv_data = jObject.optJSONObject(MUG_JSON_VIPER_SRV);
			if(srv_data != null)
			{
				String loc_ip = srv_data.getString(MUG_JSON_LOC_IP);
				int loc_tcp = srv_data.getInt(MUG_JSON_LOC_TCP);
				int loc_udp = srv_data.getInt(MUG_JSON_LOC_UDP);
				
				String rem_ip = srv_data.getString(MUG_JSON_REM_IP);
				int rem_tcp = srv_data.getInt(MUG_JSON_REM_TCP);
				int rem_udp = srv_data.getInt(MUG_JSON_REM_UDP);
				
				// The settings store is opened and a remote unit is created before the flag and
				// address saves that follow. A missing key inside viper-server throws before this
				// point, so the method returns false with the database already reset.
				UiSettings.initDb(MugActivity.me);	
				UiSettings.createNewRemoteUnit(true);
				UiUnitSettings.saveUseVipExtender(true);
				UiUnitSettings.saveIsMug(true);
				
				UiUnitSettings.saveLocalAddress(loc_ip.trim(), String.valueOf(loc_tcp), String.valueOf(loc_udp));
				UiUnitSettings.saveRemoteAddress(rem_ip.trim(), String.valueOf(rem_tcp), String.valueOf(rem_udp));
			}
			
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}	

	@Override
	public String getCommandType()
	{
		return cmd_message;
	}
}
