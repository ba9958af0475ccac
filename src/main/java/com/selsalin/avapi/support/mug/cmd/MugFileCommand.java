/*
 * Handles configuration-data JSON for two message names, user-pairing and admin-apt-activation, by
 * handing the text to the matching command's decodeFile. When decoding succeeds, it saves the
 * current unit on MugActivity.me's UI thread, switches to the user or admin main fragment, and
 * asks the engine to refresh its connection for a parameter change.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugAdmMainFragment;
import com.selsalin.avapi.support.mug.MugUserMainFragment;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.UiSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class MugFileCommand
{
	private static final String MUG_JSON_CORE_MESSAGE = "message";
	private static final String MUG_JSON_CORE_MSG_TYPE = "message-type";

	public static final String CMD_CONFIG_DATA_STR = "config-data";

	/**
	 * Returns -1 for a wrong type, a failed decodeFile or unparsable JSON, and 0 otherwise,
	 * including for an unrecognized message name.
	 */
	public static int decodeResponse(String resp) 
	{
		Log.d("SelsalinMUG", "[MUG] DECODE MUG RESP:" + resp);
		try {
			JSONObject jObject = new JSONObject(new String(resp));

			String msg = jObject.optString(MUG_JSON_CORE_MESSAGE);
			String type = jObject.optString(MUG_JSON_CORE_MSG_TYPE);
			// optString returns "" rather than null for a missing key, so a message without
			// message-type fails this check and is rejected.
			if (type != null && !type.equals(CMD_CONFIG_DATA_STR)) {
				Log.e("SelsalinMUG", "[MUG] Wrong MUG file type: " + type);
				return -1;
			}

			if (msg.equals("user-pairing")) {
				if (!AddUserCmd.decodeFile(resp))
				{
					if (MugActivity.me!=null)
					{
						Toast.makeText(MugActivity.me, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show();
					}
					return -1;
				}
				final Activity act = MugActivity.me;
				if (act != null) act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if ( act!=null)
						{							
							UiSettings.saveCurrentUnit();
							MugUserMainFragment frag = new MugUserMainFragment();
							// Access is turned off on the new fragment before it is shown.
							frag.enable_access = false;
							MugActivity.me.switchContent(frag);
							SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.PARAM_MOD);
						}
					}
				});
			}
			// A plain if rather than else-if, but msg can equal only one name, so at most one
			// branch runs.
			if (msg.equals("admin-apt-activation")) {
				if (!AdminActivationCmd.decodeFile(resp))
				{
					if (MugActivity.me!=null)
					{
						Toast.makeText(MugActivity.me, R.string.mug_error_read_file, Toast.LENGTH_SHORT).show();
					}
					return -1;
				}
				final Activity act = MugActivity.me;
				if (act != null) act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						if ( act!=null)
						{							
							UiSettings.saveCurrentUnit();
							MugActivity.me.switchContent(new MugAdmMainFragment());
							SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.PARAM_MOD);
						}
					}
				});
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		Log.i("SelsalinMUG", "[MUG] MUG RESP JSON data GOT");
		return 0;
	}

}
