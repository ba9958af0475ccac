/*
 * Contract every mug command meets: a JSON object, a brace-less JSON body, and a message name.
 */
package com.selsalin.avapi.support.mug.cmd;

import org.json.JSONObject;

public interface JsonCmdItf 
{
	JSONObject toJson();
	String toJsonString();
	String getCommandType();	
}
