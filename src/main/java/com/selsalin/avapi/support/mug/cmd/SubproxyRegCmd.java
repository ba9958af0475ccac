package com.selsalin.avapi.support.mug.cmd;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MugUserCommand reads the outgoing fields through the getters; toJsonString returns "".
 */
public class SubproxyRegCmd implements JsonCmdItf {
	public static final String cmd_message = "subproxy-registration";
	
	/*Registrazione utente*/
	public static final String MUG_SREG_SPROXY_ERR 	= "subproxy error";		// errore del subproxy
	public static final String MUG_SREG_INT_ERR 	= "internal error";		// errore interno per la mug 
	public static final String MUG_SREG_REGED 		= "registered";			// registrazione OK
	public static final String MUG_SREG_TIMEOUT 	= "timed out";
	public static final String MUG_SREG_ERROR 		= "subproxy-error-code";// codice di errore del subproxy
	public static final String MUG_SREG_STATUS	 	= "new-status";			// valore dello status 
	// Imposta i valori di default
	private String apt_address  = "";
	private Integer apt_subaddr = 0;
	/**
	 * Always "android"; nothing shown changes it.
	 */
	private String extra_bytes 	= "android";
	
	/**
	 * Static, so they hold the last decoded reply for every instance. Read them only after decode.
	 */
	private static String new_status = "";
	private static Integer sub_error = 0;
	
	/**
	 * A null subaddr is written into the request as the bare word null.
	 */
	public SubproxyRegCmd(String addr, Integer subaddr)
	{
		apt_address = addr;
		apt_subaddr = subaddr;
	}
	
	// Prepara l'indirizzo per un messaggio in uscita
	public String getAptAddress()
	{
		return apt_address;
	}
	
	// Prepara il subaddress per un messaggio in uscita
	public Integer getAptSubaddr()
	{
		return apt_subaddr;
	}

	// Prepara il campo extra bytes per un messaggio in uscita
	public String getExtraBytes()
	{
		return extra_bytes;
	}
	
	// Estrai il nuovo stato ricevuto
	public static String getNewStatus()
	{
		return new_status;
	}

	// Estrai il codice di errore ricevuto
	public static Integer getSubError()
	{
		return sub_error;
	}
	
	// Output to Json Object
	public JSONObject toJson() 
	{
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
		String json = "";
		return json;
	}
	
	// Input data from a Json String
	public static HashMap<String, String> decode(String resp) 
	{
		HashMap<String, String> ret_vals = new HashMap<String, String>();
		Log.i("SelsalinVipDroid", "SubproxyRegCmd: "+resp);
		try 
		{
			JSONObject jObject  = new JSONObject(new String(resp)); 
			
			// Missing fields read as "" and 0; a parse error keeps the previous values.
			new_status = jObject.optString(MUG_SREG_STATUS);
			sub_error = jObject.optInt(MUG_SREG_ERROR);
			Log.i("SelsalinVipDroid", "SubproxyRegCmd status: "+new_status);
			Log.i("SelsalinVipDroid", "SubproxyRegCmd error : "+sub_error);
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
