/*
 * Builds a complete push-info request that registers this device for push notifications, carrying
 * the device token, the app package name as bundle id, the system id as profile id and the apt
 * address and subaddress. Unlike the JsonCmdItf commands it writes its own braces, message type
 * and id. A push-info reply is handled by MugUserCommand.decodeResponse, which sets
 * MugDatabase.push_service_present.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.content.Context;

import org.json.JSONObject;

public class PushCmd {
	
	public static final String cmd_message = "push-info";
	public static final String CMD_REQUEST_STR 	= "request";
	
	/*Messaggio core*/
	public static final String MUG_JSON_CORE_MESSAGE = "message";
	public static final String MUG_JSON_CORE_MSG_TYPE = "message-type";
	public static final String MUG_JSON_CORE_MSG_ID = "message-id";
	
	public static final String MUG_APT_ADDRESS = "apt-address";
	public static final String MUG_APT_SUBADDRESS = "apt-subaddress";
	
	Context context;
	String token;
	private String addr;
	private Integer subaddr;
	private String systemId;
	// Imposta i valori di default
	private String osType = "os-type";
	private String deviceToken = "device-token";
	private String bundleId = "bundle-id";
	private String profileId = "profile-id";
	private String android = "android";
	
	public PushCmd(String token, String addr, Integer subaddr, String systemId, Context context)
	{
		this.token = token;
		this.context = context;
		this.addr = addr;
		this.subaddr = subaddr;
		this.systemId = systemId;
	}
	
	// Output to Json String
	public String toJsonString() 
	{
		String json = "{\""+MUG_JSON_CORE_MESSAGE+"\":\""+cmd_message+"\"";
		json += ",\""+MUG_JSON_CORE_MSG_TYPE+"\":\""+CMD_REQUEST_STR+"\"";
		// The id is fixed at 0 here, independent of MugUserCommand's counter.
		json += ","+"\""+MUG_JSON_CORE_MSG_ID+"\":0";

		json += ",\""+osType+"\":\""+android+"\"";
		json += ",\""+deviceToken+"\":"+JSONObject.quote(token);
		// context must be non-null, as its package name is read here.
		json += ",\""+bundleId+"\":"+JSONObject.quote(context.getPackageName());
		json += ",\""+profileId+"\":"+JSONObject.quote(systemId);

		json += ",\""+MUG_APT_ADDRESS+"\":"+JSONObject.quote(addr);
		// The subaddress is written unquoted as a number.
		json += ",\""+MUG_APT_SUBADDRESS+"\":"+subaddr;
		json += "}";
		return json;
	}
}
