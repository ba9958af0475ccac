/*
 * Reads a server-info reply and records in MugDatabase's static flags whether the server offers
 * the subproxy-registration and push-notification channels, then saves the current unit through
 * UiSettings. Model, version and each capability are only logged. The request side carries no
 * parameters.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.util.Log;

import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.ui.gui.UiSettings;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfoCmd implements JsonCmdItf {
	public static final String cmd_message = "server-info";
	
	/*Tipo di pubblicazioni MUG*/

	public static final String MUG_INFO_MODEL 			= "model";
	public static final String MUG_INFO_CAP 			= "capabilities";
	public static final String MUG_INFO_VERSION  		= "version";
	public static final String MUG_INFO_ENCR_REQ 		= "encryption-required";
	public static final String MUG_INFO_CAP_ENCR 		= "encryption";
	public static final String MUG_INFO_CAP_UAUT 		= "user-auth-channel";
	public static final String MUG_INFO_CAP_UADM 		= "user-admin-channel";
	public static final String MUG_INFO_CAP_UCFG 		= "configuration-channel";
	public static final String MUG_INFO_CAP_REG  		= "subproxy-registration-channel";
	public static final String MUG_INFO_CAP_PUSH 		= "push-notifications-channel";
	
	
	// Output to Json Object
	public JSONObject toJson() 
	{
		// Returns an empty object; a server-info request needs no parameters.
		JSONObject jsonObj = null;
		try 
		{
			jsonObj = new JSONObject();
		} 
		catch (Exception e) 
		{
		}
		return jsonObj;
	}
	
	// Output to Json String
	public String toJsonString() 
	{
		// Empty fragment: a server-info request adds no fields.
		return "";
	}
	
	// Input data from a Json String
	public static HashMap<String, String> decode(String resp) 
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();
		Log.i("SelsalinVipDroid", "ServerInfoCmd: "+resp);
		try 
		{
			// A parse failure here skips all flag updates and the save, leaving earlier values
			// untouched.
			JSONObject jObject  = new JSONObject(new String(resp)); 
			
			String model = jObject.optString(MUG_INFO_MODEL);
			String version = jObject.optString(MUG_INFO_VERSION);
			Log.i("SelsalinVipDroid", "Server model   "+model);
			Log.i("SelsalinVipDroid", "Server version "+version);
			
			// Reset before scanning so a capability missing from this reply clears a flag set by
			// an earlier one.
			MugDatabase.registration_channel =false;
			MugDatabase.push_channel_exists =false;
			
			// optJSONArray gives null when capabilities is missing or not an array; both flags
			// then stay false.
			JSONArray cap_list = jObject.optJSONArray(MUG_INFO_CAP);
			if (cap_list!=null) 
			{
				for (int i=0; i<cap_list.length();i++)
				{
					String cap = cap_list.getString(i);
					Log.i("SelsalinVipDroid", "Capability "+i+": "+cap);
					
					// Exact, case-sensitive matches; other capability names are only logged.
					if (cap.equals(MUG_INFO_CAP_REG))
					{
						MugDatabase.registration_channel =true;
					}
					if (cap.equals(MUG_INFO_CAP_PUSH))
					{
						MugDatabase.push_channel_exists =true;
					}
				}
			}
			
			MugDatabase.uaut_encrypted = false;
			JSONObject uaut_list = jObject.optJSONObject(MUG_INFO_CAP_UAUT);
			if (uaut_list!=null) 
			{
				MugDatabase.uaut_encrypted = false;
			}
			MugDatabase.ucfg_encrypted = false;
			JSONObject ucfg_list = jObject.optJSONObject(MUG_INFO_CAP_UCFG);
			if (ucfg_list!=null) 
			{
				MugDatabase.ucfg_encrypted = false;
			}
			MugDatabase.uadm_encrypted = false;
			JSONObject uadm_list = jObject.optJSONObject(MUG_INFO_CAP_UADM);
			if (uadm_list!=null) 
			{
				MugDatabase.uadm_encrypted = false;
			}
		
			// Salva la lista delle funzionalita' 
			UiSettings.saveCurrentUnit();
		} 
	    catch (JSONException e) 
		{
 			// On a JSONException, flags set before the failure keep their values and
 			// saveCurrentUnit is skipped.
 			e.printStackTrace();
		}

		// Never filled; results go through MugDatabase instead.
		return ret_vals;
	}
	
	public String getCommandType() 
	{
		return cmd_message;
	}
}
