/*
 * Builds administration requests as newline-terminated JSON text and handles the replies, real or
 * synthetic, that come back for them. A MugAdmCommand holds its command object in a static field,
 * so constructing any instance replaces the command seen by all instances and by a pending
 * timeout. toJsonString picks the message name from the command's runtime class and appends the
 * request type and a counter-based id. setReceptionTimeout arms a one-shot timer that injects an
 * error reply if none arrives. decodeResponse, which is static, clears that timer, reports
 * failures or applies successes on MugActivity.me's UI thread, and after several successes sends a
 * fresh user-list request.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.avapi.support.mug.UserListFragment;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class MugAdmCommand
{
	public static final String CMD_RESPONSE_STR = "response";
	public static final String CMD_NOTIF_STR = "notification";
	public static final String CMD_REQUEST_STR = "request";
	
	/**
	 * Any code from 200 to 299 counts as success; 201 also sets MugDatabase.force_pwd_mod when it
	 * answers admin-access.
	 */
	public static final int MUG_RESP_CODE_OK = 200;
	public static final int MUG_RESP_CODE_OK_PWD_FORCE = 201;
	public static final int MUG_RESP_CODE_BAD_REQUEST = 400;
	
	private static final String MUG_JSON_RESP_CODE = "response-code";
	private static final String MUG_JSON_RESP_STRING = "response-string";

	private static final String MUG_JSON_CORE_MESSAGE = "message";
	private static final String MUG_JSON_CORE_MSG_TYPE = "message-type";
	private static final String MUG_JSON_CORE_MSG_ID = "message-id";

	/**
	 * Static and overwritten by every constructor call, so when a timeout fires it reads the
	 * command most recently constructed, not necessarily the one that armed it.
	 */
	private static JsonCmdItf spec_cmd = null;
	/**
	 * Incremented once per toJsonString before the id is written, so the first request carries id
	 * 1; the synthetic timeout reply reuses whatever value it holds when it fires.
	 */
	private static int msg_counter = 0;
	/**
	 * Zero means no timeout is armed; otherwise it holds the System.currentTimeMillis() value
	 * taken when the current timeout was armed.
	 */
	public static long sending_timer = 0;

	public MugAdmCommand(JsonCmdItf cmd) 
	{
		spec_cmd = cmd;
	}

	/**
	 * Each matching instanceof branch replaces json with a header for that message name; the
	 * shared tail then adds type and id and closes the object.
	 */
	public String toJsonString() 
	{
		msg_counter++;
		String json = "";

		if (spec_cmd instanceof PasswordChangeCmd) {
			PasswordChangeCmd obj = (PasswordChangeCmd) spec_cmd;
			// Payload commands end the header with a comma and append their own fragment, which
			// sits between that comma and the ",\"message-type\"" tail, so it must be bare
			// key/value pairs with no braces and no trailing comma.
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "admin-password-change" + "\"" + ",";
			json = json + obj.toJsonString();
		}
		if (spec_cmd instanceof ApartmentAdminAuthCmd) {
			ApartmentAdminAuthCmd obj = (ApartmentAdminAuthCmd) spec_cmd;
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "admin-access" + "\"" + ",";
			json = json + obj.toJsonString();
		}
		if (spec_cmd instanceof UserDatabaseCmd) {
			// With no payload the header stays open without a comma; for example, with msg_counter
			// at 3 the full output is
			// {"message":"user-lists","message-type":"request","message-id":3} plus a newline.
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "user-lists" + "\"";
		}
		if (spec_cmd instanceof ServerInfoCmd) {
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "server-info" + "\"";
		}
		if (spec_cmd instanceof RemoveUserCmd) {
			RemoveUserCmd obj = (RemoveUserCmd) spec_cmd;
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "remove-user" + "\"" + ",";
			json = json + obj.toJsonString();
		}
		if (spec_cmd instanceof AddUserCmd) {
			AddUserCmd obj = (AddUserCmd) spec_cmd;
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "user-pairing" + "\"" + ",";
			json = json + obj.toJsonString();
		}
		if (spec_cmd instanceof ModifyUserCmd) {
			ModifyUserCmd obj = (ModifyUserCmd) spec_cmd;
			json = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + "set-user-data" + "\"" + ",";
			json = json + obj.toJsonString();
		}

		json = json + ",\"" + MUG_JSON_CORE_MSG_TYPE + "\":\"" + CMD_REQUEST_STR + "\",";
		json = json + "\"" + MUG_JSON_CORE_MSG_ID + "\":" + msg_counter;

		json = json + "}\n";
		Log.d("SelsalinMUG", "MUG REQ:" + json);

		return json;
	}

	/**
	 * Only one timeout is armed at a time. While sending_timer is non-zero, later calls do
	 * nothing; a timeout fires only while its own arming stands. The Handler binds to the calling
	 * thread's Looper, so the call must come from a thread that has one. Always returns 0.
	 */
	public int setReceptionTimeout(long timeout) {
		if (sending_timer == 0) {
			sending_timer = System.currentTimeMillis();
			// Captured so the delayed runnable can compare it against sending_timer when it runs.
			final long armed = sending_timer;
			// No Looper is passed, so the timeout runs on the thread that armed it.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// decodeResponse resets sending_timer to 0 for any accepted response. A reply
					// that arrives before the delay therefore suppresses this synthetic error, and
					// so does a later arming, which has its own timeout.
					if (sending_timer == armed) {
						// No answer arrived in time: feed a synthetic error response
						String resp = "{" + "\"" + MUG_JSON_CORE_MESSAGE + "\":\"" + spec_cmd.getCommandType() + "\",";
						// Typed as a response so decodeResponse does not reject it as a request.
						resp = resp + "\"" + MUG_JSON_CORE_MSG_TYPE + "\":\"" + CMD_RESPONSE_STR + "\",";
						resp = resp + "\"" + MUG_JSON_CORE_MSG_ID + "\":" + msg_counter + ",";
						// Code 400 sends the reply down the 4xx path; if getCommandType returns
						// one of the message names handled there, that branch's error handling
						// runs, e.g. for admin-access the generic error toast is shown and the
						// admin channel is closed.
						resp = resp + "\"" + MUG_JSON_RESP_CODE + "\":" + MUG_RESP_CODE_BAD_REQUEST + ",";
						resp = resp + "\"" + MUG_JSON_RESP_STRING + "\":\"" + "TIMEOUT EXPIRED" + "\"}\n";
						decodeResponse(resp);
					}
				}
			}, timeout);
		}
		return 0;
	}

	/**
	 * Returns -1 for a request-typed message or any code outside 200-299 (a missing code reads as
	 * 0). Otherwise returns 0, including when the JSON cannot be parsed.
	 */
	public static int decodeResponse(String resp) 
	{
		Log.d("SelsalinMUG", "[MUG] DECODE MUG RESP:" + resp);
		try {
			// optString yields "" and optInt yields 0 for missing keys, so a reply without a
			// message name matches no branch below.
			final JSONObject jObject = new JSONObject(new String(resp));

			String msg = jObject.optString("message");
			String type = jObject.optString("message-type");
			final String txt = jObject.optString(MUG_JSON_RESP_STRING);
			final int code = jObject.optInt(MUG_JSON_RESP_CODE);
			// Only the exact type "request" is rejected; an empty or any other type is processed
			// as a reply. The rejection happens before sending_timer is cleared, so an armed
			// timeout stays armed.
			if (type.equals(CMD_REQUEST_STR)) {
				Log.e("SelsalinMUG", "[MUG] Wrong MUG UAUT type: " + type);
				return -1;
			}

			sending_timer = 0;
			// 200–299 counts as success. A 4xx takes the error path below; any other code, or a
			// missing response-code (read as 0), is logged as unknown and fails too.
			if (code >= MUG_RESP_CODE_OK && code < MUG_RESP_CODE_OK + 100) {
				Log.i("SelsalinMUG", "[MUG] MUG answer OK: " + code);
			}
			else if (code >= MUG_RESP_CODE_BAD_REQUEST && code < MUG_RESP_CODE_BAD_REQUEST + 100) {
				Log.w("SelsalinMUG", "[MUG] Error in MUG answer: " + code);
				// In admin-access failures, 404 adds the password error to the toast and 409 is
				// treated as already authenticated rather than as a failure.
				if (msg.equals("admin-access")) {
					Log.w("SelsalinMUG", "[MUG] Show MUG msg for auth: " + txt);
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								String err_msg = act.getResources().getString(R.string.mug_error_acc_admin_serv);
								if (code == 404) {
									err_msg = act.getResources().getString(R.string.mug_error_acc_admin_serv)+": "+act.getResources().getString(R.string.pwd_err);
								}
								else
								if (code == 409) {//admin already enabled
									Log.i("SelsalinMUG", "[MUG] MUG ALREADY AUTHENTICATED");
									// The channel is marked AUTHED at once, but the user-list
									// request is posted as a further UI runnable, so it is sent
									// only after the current runnable returns.
									SelsalinEngine.getInstance().getTunnelHandler().setMugState(SelsalinTunnel.mugChannelState.AUTHED);
									final Activity act1 = MugActivity.me;
									if (act1 != null) act1.runOnUiThread(new Runnable() {
										public void run() {
											if (act1 != null) {
												// Code is 409 on this path, so this always stores
												// false.
												MugDatabase.force_pwd_mod = (MUG_RESP_CODE_OK_PWD_FORCE == code);
												UserDatabaseCmd myCmd = new UserDatabaseCmd();
												MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
												String cmd = mugCmd.toJsonString();
												int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
												Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" + ret);
												MugActivity.me.showProgressDialog();
											}
										}
									});
								}
								// The keyboard is hidden for every admin-access failure; only the
								// toast is skipped for 409.
								MugActivity.me.hideKeyboard();
								if (code != 409)
									Toast.makeText(MugActivity.me, err_msg, Toast.LENGTH_LONG).show();
							}
						}
					});
					// Runs right after the UI work is posted; on 409 the channel stays open, as authed.
					if (code != 409)
						SelsalinEngine.getInstance().getTunnelHandler().closeMugUadmChannel();
				}
				else if (msg.equals("admin-password-change")) {
					Log.w("SelsalinMUG", "[MUG] MUG msg for pwd admin : " + txt);
					// The pending new password is discarded on failure; the success path saves
					// this value and then clears it.
					MugDatabase.tmp_adm_password = "";
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								String err_msg = act.getResources().getString(R.string.mug_error_change_admin_pwd);
								if (code == 401) {//user disabled
									err_msg = act.getResources().getString(R.string.mug_error_change_admin_pwd)+": "+act.getResources().getString(R.string.user_disabled);
								}
								Toast.makeText(MugActivity.me, err_msg, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				else if (msg.equals("user-pairing")) {
					Log.w("SelsalinMUG", "[MUG] MUG msg for user pair: " + txt);
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								String err_msg = act.getResources().getString(R.string.mug_error_add_new_user);
								if (code == 401) {//user disabled
									err_msg = act.getResources().getString(R.string.mug_error_add_new_user)+": "+act.getResources().getString(R.string.user_disabled);
								}
								Toast.makeText(MugActivity.me, err_msg, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				else if (msg.equals("remove-user")) {
					Log.w("SelsalinMUG", "[MUG] MUG msg for remove user: " + txt);
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								String err_msg = act.getResources().getString(R.string.mug_error_rem_user);
								if (code == 401) {//user disabled
									err_msg = act.getResources().getString(R.string.mug_error_rem_user)+": "+act.getResources().getString(R.string.user_disabled);
								}
								// The remove-user, server-info and set-user-data failure branches
								// dismiss the progress dialog; the admin-access,
								// admin-password-change and user-pairing ones do not.
								MugActivity.me.dismissProgressDialog();
								Toast.makeText(MugActivity.me, err_msg, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				else if (msg.equals("server-info")) {
					Log.w("SelsalinMUG", "[MUG] MUG msg for server info: " + txt);
					final Activity act = MugActivity.me;
					// Without an activity the info channel is still closed and the state changed
					// directly on the calling thread.
					if (act != null) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								if (act != null) {
									String err_msg = act.getResources().getString(R.string.mug_error_server_info);
									if (code == 401) {//user disabled
										err_msg = act.getResources().getString(R.string.mug_error_server_info)+": "+act.getResources().getString(R.string.user_disabled);
									}
									MugActivity.me.dismissProgressDialog();
									Toast.makeText(MugActivity.me, err_msg, Toast.LENGTH_LONG).show();
									SelsalinEngine.getInstance().getTunnelHandler().closeMugInfoChannel();
									SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.NO_MUG_CONNECTION);
								}
							}
						});
					}
					else {
						SelsalinEngine.getInstance().getTunnelHandler().closeMugInfoChannel();
						SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.NO_MUG_CONNECTION);
					}
				}
				else if (msg.equals("set-user-data")) {
					Log.w("SelsalinMUG", "[MUG] MUG msg for modify user: " + txt);
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								String err_msg = act.getResources().getString(R.string.mug_error_mod_user);
								if (code == 401) {//user disabled
									err_msg = act.getResources().getString(R.string.mug_error_mod_user)+": "+act.getResources().getString(R.string.user_disabled);
								}
								MugActivity.me.dismissProgressDialog();
								Toast.makeText(MugActivity.me, err_msg, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				else if (msg.equals("user-lists")) {
					Log.w("SelsalinMUG", "[MUG] MUG msg for user lists: " + txt);
					final MugActivity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							act.dismissProgressDialog();
							// The toast reuses the admin-access error text.
							Toast.makeText(act, R.string.mug_error_acc_admin_serv, Toast.LENGTH_LONG).show();
						}
					});
				}
				// Every 4xx returns -1, whether or not the message name matched a branch.
				return -1;
			}
			else {
				Log.e("SelsalinMUG", "[MUG] Unknown error in MUG answer: " + code);
				return -1;
			}

			// Only codes 200 to 299 reach this point; the same message names get their success
			// handling here.
			if (msg.equals("admin-password-change")) {
				PasswordChangeCmd.decode(resp);
				Log.w("SelsalinMUG", "[MUG] MUG msg for pwd admin : " + txt);
					// The pending password is persisted first, then the current unit is saved, and
					// only then is the pending value cleared.
					UiUnitSettings.saveMugPwd(MugDatabase.tmp_adm_password);
					UiSettings.saveCurrentUnit();
					MugDatabase.tmp_adm_password = "";
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								Toast.makeText(MugActivity.me, MugActivity.me.getResources().getString(R.string.mug_admin_pwd_changed),Toast.LENGTH_LONG).show();
								MugActivity.me.dismissProgressDialog();
							}
						}
					});
			}
			else if (msg.equals("admin-access")) {
				ApartmentAdminAuthCmd.decode(resp);
				// The state changes to AUTHED and the user list is requested only when the channel
				// is OPENED; in any other state the reply is decoded and nothing else happens.
				if (SelsalinEngine.getInstance().getTunnelHandler().getMugState() == SelsalinTunnel.mugChannelState.OPENED) {
					Log.i("SelsalinMUG", "[MUG] MUG AUTHENTICATED");
					SelsalinEngine.getInstance().getTunnelHandler().setMugState(SelsalinTunnel.mugChannelState.AUTHED);
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								MugActivity.me.hideKeyboard();
								// Set true only for 201, then read when the user list arrives;
								// e.g. 201 here makes the next UserListFragment receive true,
								// after which the flag goes back to false.
								MugDatabase.force_pwd_mod = (MUG_RESP_CODE_OK_PWD_FORCE == code);
								UserDatabaseCmd myCmd = new UserDatabaseCmd();
								MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
								String cmd = mugCmd.toJsonString();
								int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
								Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" + ret);
								MugActivity.me.showProgressDialog();
							}
						}
					});
				}
			}
			else if (msg.equals("user-lists")) {
				UserDatabaseCmd.decode(resp);
				final Activity act = MugActivity.me;
				if (act != null) act.runOnUiThread(new Runnable() {
					public void run() {
						if (act != null) {
							MugActivity.me.switchContent(new UserListFragment(MugDatabase.force_pwd_mod));
							// Reset after the fragment is built, so only the first list after
							// authentication carries the forced-password flag.
							MugDatabase.force_pwd_mod = false;
						}
					}
				});

			}
			else if (msg.equals("server-info")) {
				ServerInfoCmd.decode(resp);
				final Activity act = MugActivity.me;
				// With an activity the tunnel ends in MUG_CONNECTED; without one it ends in
				// TUNNEL_INFO, and the channel is closed in both cases.
				if (act != null) {
					act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								MugActivity.me.dismissProgressDialog();
								MugActivity.me.enableButton(true);
								Toast.makeText(MugActivity.me, MugActivity.me.getResources().getString(R.string.mug_server_info_got),Toast.LENGTH_LONG).show();
								SelsalinEngine.getInstance().getTunnelHandler().closeMugInfoChannel();
								SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.MUG_CONNECTED);
							}
						}
					});
				}
				else {
					SelsalinEngine.getInstance().getTunnelHandler().closeMugInfoChannel();
					SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_INFO);
				}
			}
			else if (msg.equals("remove-user")) {
				RemoveUserCmd.decode(resp);
				final Activity act = MugActivity.me;
				if (act != null) act.runOnUiThread(new Runnable() {
					public void run() {
						if (act != null) {
							// After a removal the user list is requested again, and the progress
							// dialog stays up until that list reply is handled.
							UserDatabaseCmd myCmd = new UserDatabaseCmd();
							MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
							String cmd = mugCmd.toJsonString();
							int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
							Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" + ret);
							MugActivity.me.showProgressDialog();
							Toast.makeText(MugActivity.me, MugActivity.me.getResources().getString(R.string.mug_rem_user_ok),Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			else if (msg.equals("user-pairing")) {
				AddUserCmd.decode(resp);
				// When AddUserCmd.auto is set, pairing goes on to createMugUautActivation with the
				// trimmed user code instead of refreshing the list; the flag is cleared afterward
				// so this happens once per set.
				if (AddUserCmd.auto)
				{
					SelsalinEngine.getInstance().getTunnelHandler().createMugUautActivation(MugDatabase.user_code.trim());
					AddUserCmd.auto = false;
				}
				else {
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() {
						public void run() {
							if (act != null) {
								UserDatabaseCmd myCmd = new UserDatabaseCmd();
								MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
								String cmd = mugCmd.toJsonString();
								int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
								Log.i("SelsalinMUG", "[MUG] User DB message sent - ret:" + ret);
								MugActivity.me.showProgressDialog();
								// The cast requires SelsalinUIMain.mContext to be a
								// SelsalinUIMain, otherwise a ClassCastException is thrown on the
								// UI thread.
								if (SelsalinUIMain.mContext != null) {
									((SelsalinUIMain) SelsalinUIMain.mContext).dismissDialog();
								}
							}
						}
					});
				}
			}
			else if (msg.equals("set-user-data")) {
				ModifyUserCmd.decode(resp);
				Log.w("SelsalinMUG", "[MUG] MUG msg for mod user: " + txt);
				final Activity act = MugActivity.me;
				if (act != null) act.runOnUiThread(new Runnable() {
					public void run() {
						if (act != null) {
							// The text comes from SelsalinGlobals.appContext, not from the
							// activity.
							Toast.makeText(MugActivity.me, SelsalinGlobals.appContext.getResources().getString(R.string.mug_mod_user_ok), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("SelsalinMUG", "[MUG] MUG RESP JSON data GOT");
		return 0;
	}
}
