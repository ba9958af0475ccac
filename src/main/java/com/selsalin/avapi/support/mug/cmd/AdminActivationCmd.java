/*
 * Applies an admin apartment-activation document and writes the result into a newly created remote
 * unit. It resets MugDatabase, then reads the apartment address, an encrypted apartment password
 * and the unit's local and remote endpoints. The password arrives Base64-encoded and is
 * AES-decrypted with the static encKey before it is saved. The outgoing-command methods produce
 * nothing: toJson gives null and toJsonString an empty string.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.util.Base64;

import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminActivationCmd implements JsonCmdItf
{
	public static final String MUG_ADMIN_APT_ADDRESS = 			"apt-address";
	public static final String MUG_ADMIN_APT_PASSWORD = 		"apt-password";
	public static final String MUG_ADMIN_MUG_ADDRESS = 			"mug-address";
	public static final String MUG_ADMIN_MUG_TCP_PORT = 		"mug-tcp-port";
	public static final String MUG_ADMIN_MUG_UDP_PORT = 		"mug-udp-port";
	public static final String MUG_ADMIN_MUG_LOCAL_ADDRESS = 	"local-address";
	public static final String MUG_ADMIN_MUG_LOCAL_TCP_PORT = 	"local-tcp-port";
	public static final String MUG_ADMIN_MUG_LOCAL_UDP_PORT = 	"local-udp-port";
	public static final String MUG_ADMIN_MUG_REMOTE_ADDRESS = 	"remote-address";
	public static final String MUG_ADMIN_MUG_REMOTE_TCP_PORT = 	"remote-tcp-port";
	public static final String MUG_ADMIN_MUG_REMOTE_UDP_PORT = 	"remote-udp-port";
	public static final String cmd_message = "admin-apt-activation";
	// placeholder AES key (32 bytes)
	public static byte[] encKey = new byte[32];
	
	
	@Override
	public JSONObject toJson()
	{
		return null;
	}	

	@Override
	public String toJsonString()
	{
		return "";
	}

	public static boolean decodeFile(String resp)
	{
		try
		{
			// Only this parse can raise the caught JSONException, because every later read uses
			// opt methods. A false result therefore means the input was not a JSON object, and the
			// database was not reset.
			JSONObject jObject  = new JSONObject(new String(resp));
			MugDatabase.resetDB();
			
			/*
			 * 
				{
					"message-type":"admin-apt-activation",
						"apt-address":"010101",
						"apt-password":"UnitPass",
						"mug-address":"192.168.0.66",
						"mug-tcp-port":64678,
						"mug-udp-port":64678
				}				
			 */
			String apt_address = jObject.optString(MUG_ADMIN_APT_ADDRESS);
			String apt_password = jObject.optString(MUG_ADMIN_APT_PASSWORD);
			String mug_address = jObject.optString(MUG_ADMIN_MUG_ADDRESS);
			int mug_tcp_port = jObject.optInt(MUG_ADMIN_MUG_TCP_PORT);
			int mug_udp_port = jObject.optInt(MUG_ADMIN_MUG_UDP_PORT);
			
			// Remote values start as copies of the mug-* fields, so a document carrying only those
			// keys stores the same endpoint as both local and remote.
			String mug_rem_address = jObject.optString(MUG_ADMIN_MUG_ADDRESS);
			int mug_rem_tcp_port = jObject.optInt(MUG_ADMIN_MUG_TCP_PORT);
			int mug_rem_udp_port = jObject.optInt(MUG_ADMIN_MUG_UDP_PORT);
			
			// When local-address is present, all three local values are replaced together, and a
			// missing port key becomes 0 through optInt. The remote block below works the same
			// way.
			if(jObject.has(MUG_ADMIN_MUG_LOCAL_ADDRESS))
			{
				mug_address =  jObject.optString(MUG_ADMIN_MUG_LOCAL_ADDRESS);
				mug_tcp_port = jObject.optInt(MUG_ADMIN_MUG_LOCAL_TCP_PORT);
				mug_udp_port = jObject.optInt(MUG_ADMIN_MUG_LOCAL_UDP_PORT);
			}
			if(jObject.has(MUG_ADMIN_MUG_REMOTE_ADDRESS))
			{
				mug_rem_address = jObject.optString(MUG_ADMIN_MUG_REMOTE_ADDRESS);
				mug_rem_tcp_port = jObject.optInt(MUG_ADMIN_MUG_REMOTE_TCP_PORT);
				mug_rem_udp_port = jObject.optInt(MUG_ADMIN_MUG_REMOTE_UDP_PORT);				
			}			
			
			// Stays empty if Base64 decoding or decryption throws; activation still goes ahead and
			// saves the empty password.
			String pwd = "";
			try
			{
				byte[] dec = Base64.decode(apt_password, Base64.DEFAULT);
				pwd = SelsalinUtils.decryptAES(dec, encKey);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			UiSettings.initDb(MugActivity.me);	
			UiSettings.createNewRemoteUnit(true);
			UiUnitSettings.saveUseVipExtender(true);
			UiUnitSettings.saveIsMug(true);
			
			UiUnitSettings.saveLocalAddress(mug_address.trim(), String.valueOf(mug_tcp_port), String.valueOf(mug_udp_port));
			UiUnitSettings.saveRemoteAddress(mug_rem_address.trim(), String.valueOf(mug_rem_tcp_port), String.valueOf(mug_rem_udp_port));
			UiUnitSettings.saveMugVipAddress(apt_address);
			UiUnitSettings.saveMugPwd(pwd);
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
