/*
 * Turns a wrapped JsonCmdItf into a one-line JSON request and decodes the server's JSON replies on
 * the MUG user channels. toJsonString picks the layout from the command's concrete class, adds the
 * command's field fragment, and closes with message-type request and an id from a static counter.
 * decodeResponse reads message, message-type and response-code, then branches on the code range.
 * 4xx replies post error toasts and recovery steps to the UI thread and return -1. Other codes
 * reach per-message handling that saves tokens, opens or closes tunnel channels and notifies
 * signaling.
 */
package com.selsalin.avapi.support.mug.cmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MugUserCommand 
{
	// Dichiarazioni
	public static final String 	CMD_REQUEST_STR 	= "request";
	public static final String 	CMD_RESPONSE_STR 	= "response";
	public static final String 	CMD_NOTIF_STR 		= "notification";

	// Response codes
	public static final int MUG_RESP_CODE_BAD_REQUEST = 400;
	/**
	 * The one 4xx code handled apart: it adds the user_disabled text to error toasts and, on an
	 * access reply, keeps the stored token.
	 */
	public static final int MUG_RESP_CODE_USER_DISABLED= 401;
	public static final int MUG_RESP_CODE_OK           = 200;

	
	/*Messaggio core*/

	private static final String MUG_JSON_CORE_MESSAGE  	 = "message";
	private static final String MUG_JSON_CORE_MSG_TYPE 	 = "message-type";
	private static final String MUG_JSON_CORE_MSG_ID 	 = "message-id";
	private static final String MUG_JSON_RESP_STRING 	 = "response-string";
	private static final String MUG_JSON_RESP_CODE 		 = "response-code";
	private static final String MUG_JSON_CORE_MSG_ADDR 	 = "apt-address";
	private static final String MUG_JSON_CORE_MSG_SUB 	 = "apt-subaddress";
	private static final String MUG_JSON_CORE_MSG_EXTRA  = "extra-bytes";

	/**
	 * Shared by all instances; toJsonString increments it before use, so the first request built
	 * gets message-id 1 and each later call the next integer.
	 */
	private static int msg_counter = 0;
	/**
	 * Command whose concrete class selects the JSON layout in toJsonString.
	 */
	private JsonCmdItf spec_cmd = null;

	public MugUserCommand(JsonCmdItf cmd)
	{
		spec_cmd = cmd;
	}
	
	// Output to Json String
	public String toJsonString() 
	{
		msg_counter++;
		String json = "";
		// The four instanceof checks are separate ifs; a command of none of these classes leaves
		// json empty, so only the trailing type and id fields are written.
		if (spec_cmd instanceof UserAuthCmd)
		{
			UserAuthCmd obj = (UserAuthCmd)spec_cmd;
			// The trailing comma joins the command's own fragment, which has no braces; e.g.
			// UserAuthCmd with token abc and counter 1 gives
			// {"message":"access","user-token":"abc","message-type":"request","message-id":1}
			// followed by a newline.
			json = "{\""+MUG_JSON_CORE_MESSAGE+"\":\""+obj.getCommandType()+"\",";
			json += obj.toJsonString();
		}
		if (spec_cmd instanceof UserActivationCmd)
		{
			UserActivationCmd obj = (UserActivationCmd)spec_cmd;
			json = "{\""+MUG_JSON_CORE_MESSAGE+"\":\""+obj.getCommandType()+"\",";
			json += obj.toJsonString();
		}
		if (spec_cmd instanceof UserCfgCmd)
		{
			// UserCfgCmd adds no fields, so the request carries only this fixed name, which
			// decodeResponse matches as a literal.
			json = "{\""+MUG_JSON_CORE_MESSAGE+"\":\"get-configuration\"";
		}
		if (spec_cmd instanceof SubproxyRegCmd)
		{
			SubproxyRegCmd obj = (SubproxyRegCmd)spec_cmd;
			// No trailing comma here, unlike the branches above; each appended field starts with
			// its own comma.
			json = "{\""+MUG_JSON_CORE_MESSAGE+"\":\""+obj.getCommandType()+"\"";
			// Aggiungo i parametri specifici
			json += ",\""+MUG_JSON_CORE_MSG_ADDR+"\":"+JSONObject.quote(obj.getAptAddress());
			// The subaddress goes in unquoted, as a JSON number, while address and extra bytes are
			// escaped strings via JSONObject.quote.
			json += ","+"\""+MUG_JSON_CORE_MSG_SUB+"\":"+obj.getAptSubaddr();
			json += ","+"\""+MUG_JSON_CORE_MSG_EXTRA+"\":"+JSONObject.quote(obj.getExtraBytes());
		}
		
		// Fine messaggio in formato stringa Json
		json += ",\""+MUG_JSON_CORE_MSG_TYPE+"\":\""+CMD_REQUEST_STR+"\",";
		json += "\""+MUG_JSON_CORE_MSG_ID+"\":"+msg_counter;
		json += "}\n";
		Log.d("SelsalinMUG","MUG UAUT REQ:"+json);
		return json;
	}
	

	// Decodifica una risposta json della MUG
	public static int decodeResponse(String from_resp) 
	{
		// Left at 0; the method returns -1 only from the request-type check and the 4xx branch.
		int ret =0;

		Log.d("SelsalinMUG","[MUG] DECODE MUG USER RESP:"+from_resp);
		
		try 
		{
			JSONObject jObject  = new JSONObject(from_resp); 
			// optString and optInt do not throw on missing keys: a missing message becomes an
			// empty string that matches no branch, and a missing response-code becomes 0, which
			// lands in the unknown-code branch.
			String msg    = jObject.optString(MUG_JSON_CORE_MESSAGE);  		
			String msg_type = jObject.optString(MUG_JSON_CORE_MSG_TYPE);
			String msg_resp = jObject.optString(MUG_JSON_RESP_STRING);
			final int msg_resp_code = jObject.optInt(MUG_JSON_RESP_CODE);
			
			// Controllo consistenza del messaggio del messaggio
			if (msg_type.equals(CMD_REQUEST_STR))
			{
				Log.e("SelsalinMUG","[MUG] Wrong MUG UAUT type: "+msg_type);
				return -1;
			}

			// Analizza codice di risposta
			if ((msg_resp_code >= MugUserCommand.MUG_RESP_CODE_OK) && (msg_resp_code < MugUserCommand.MUG_RESP_CODE_OK+100))
			{
				// Risposta ok
				Log.i("SelsalinMUG","[MUG] MUG UAUT answer OK: "+msg_resp_code);
				// push-info success only sets the flag; none of the later dispatch branches
				// matches push-info.
				if (msg.equals(PushCmd.cmd_message))
				{
					Log.w("SelsalinMUG","[MUG] MUG PUSH ACTIVATED");
					MugDatabase.push_service_present = true;
				}
				
			}
			else if ((msg_resp_code >= MUG_RESP_CODE_BAD_REQUEST) && (msg_resp_code < MUG_RESP_CODE_BAD_REQUEST+100))
			{
				// Risposta con errore
				Log.w("SelsalinMUG","[MUG] Error in MUG UAUT answer: "+msg_resp_code);
	
				// Fallita autenticazione utente
				if (msg.equals(UserAuthCmd.cmd_message))
				{
					Log.w("SelsalinMUG","[MUG] Show MUG UAUT msg for user auth: "+msg_resp);
					final Activity act = (SelsalinUIMain)SelsalinUIMain.mContext;

					act.runOnUiThread(new Runnable() 
					{
						public void run()
						{
							Context me;
							// Toasts go to the MUG screen when it is open, otherwise to the main
							// activity.
							if (MugActivity.me != null)
							{
								me = MugActivity.me;
							}
							else
							{
								me = SelsalinUIMain.mContext;
							}
							// Estrai il messaggio di errore locale
							if (me != null)
							{
								String err_msg = act.getResources().getString(R.string.mug_user_auth_err);
								if (msg_resp_code == MUG_RESP_CODE_USER_DISABLED)
								{
									err_msg=act.getResources().getString(R.string.mug_user_auth_err)+": "+
											act.getResources().getString(R.string.user_disabled); 
								}
								Toast.makeText(me, err_msg, Toast.LENGTH_LONG).show();
							}
							
							//invalida il token a vuoto
							 if (msg_resp_code != MUG_RESP_CODE_USER_DISABLED)
							 {
								 UiUnitSettings.saveMugToken("");
								 // se non utente non e' sospeso rendo nulla il token; cosi mi riporto in autenticazione mug
								 Log.d("SelsalinTUNNEL","[MUG] Devo eseguire l'accesso per ottenere il token di autenticazione");
								 Intent adminActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
								 adminActivity.putExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, MugActivity.MUG_USER_CONTENT);
								 SelsalinUIMain.mContext.startActivity(adminActivity);
							 }

							
						}
					});
					// Runs on the decoding thread right after posting, without waiting for the
					// posted runnable.
					SelsalinEngine.getInstance().getTunnelHandler().closeMugUautChannel();

			    }

				// Attivazione utente fallita
				if (msg.equals(UserActivationCmd.cmd_message))
				{
					Log.w("SelsalinMUG","[MUG] Show MUG UAUT msg for user act: "+msg_resp);
					// Activation errors are shown only while MugActivity exists; without it
					// nothing is posted and the method still returns -1.
					final Activity act = MugActivity.me;
					if (act != null) act.runOnUiThread(new Runnable() 
					{
						public void run()
						{
							if (act != null)
							{
								String err_msg = act.getResources().getString(R.string.mug_user_act_err);
								// Estrai il messaggio di errore locale
								Toast.makeText(SelsalinUIMain.mContext != null ? SelsalinUIMain.mContext : SelsalinGlobals.appContext, err_msg, Toast.LENGTH_LONG).show();
								// Closes the activation screen after the toast, whose context is
								// the main activity or the application context rather than
								// MugActivity.
								MugActivity.me.finish();
							}
						}
					});
				}
				// Configurazione utente fallita
				if (msg.equals("get-configuration"))
				{
					Log.w("SelsalinMUG","[MUG] Show MUG UCFG msg for user cfg: "+msg_resp);
					final Activity act = (SelsalinUIMain)SelsalinUIMain.mContext;;
					
					act.runOnUiThread(new Runnable() 
					{
						public void run()
						{
							Context me;
							if (MugActivity.me != null)
							{
								me = MugActivity.me;
							}
							else
							{
								me = SelsalinUIMain.mContext;
							}
							
							if (me != null)
							{
								String err_msg = act.getResources().getString(R.string.conn_error);
								if (msg_resp_code == MUG_RESP_CODE_USER_DISABLED)
								{
									err_msg=act.getResources().getString(R.string.conn_error)+": "+
											act.getResources().getString(R.string.user_disabled); 
								}

								// Estrai il messaggio di errore locale
								Toast.makeText(me, err_msg, Toast.LENGTH_LONG).show();
								
							}
							
						}
					});
				}
				// Registrazione subproxy fallita, notifica evento
				// in funzione del codice di errore
				if (msg.equals(SubproxyRegCmd.cmd_message))
				{
					Log.w("SelsalinMUG","[MUG] Show MUG SubproxyReg msg for SREG: "+msg_resp);
					Activity act;
					
					// MugActivity is preferred as the thread host; otherwise mContext is cast to
					// SelsalinUIMain.
					if (MugActivity.me != null)
					{
						act = MugActivity.me;
					}
					else
					{
						act = (SelsalinUIMain)SelsalinUIMain.mContext;;
					}
				
					final Activity thisact = act;
					thisact.runOnUiThread(new Runnable() 
					{
						public void run()
						{
							Context me;
							if (MugActivity.me != null)
							{
								me = MugActivity.me;
							}
							else
							{
								me = SelsalinUIMain.mContext;
							}
							// Estrai il messaggio di errore locale
							if (me != null)
							{
								String err_msg = thisact.getResources().getString(R.string.sreg_failed);
								Toast.makeText(me, err_msg, Toast.LENGTH_LONG).show();
							}
							// notifica segnalazione errore
							if (SelsalinEngine.getInstance().getSignalingHandler() != null)
							{
								// Any 4xx on a registration reports the same generic status; the
								// received code itself is not passed on.
								SelsalinEngine.getInstance().getSignalingHandler().
									callbackSignalingStatus(SelsalinSignaling.REGISTRATION_STATUS_GENERICERR, "Subproxy generic error");
							}
							
						}
					});
				}
				// Aggiornamento configurazione utente fallita
				if (msg.equals("configuration-changed"))
				{
					Log.w("SelsalinMUG","[MUG] Show MUG UCFG msg for user cfg changed: "+msg_resp);
				}
				// Prima notifica di stato registrazione push fallita
				if (msg.equals(PushCmd.cmd_message))
				{
					Log.w("SelsalinMUG","[MUG] Error in MUG PUSH msg: "+msg_resp);
					MugDatabase.push_service_present = false;
				}
				return -1;
			}
			else
			{
				// Codice di risposta sconosciuto
				Log.w("SelsalinMUG","[MUG] Unknown error in MUG UAUT answer: "+msg_resp_code);
			}
			
			// Analisi dei messsaggi ricevuti di successo
			// Autenticazione utente
			if (msg.equals(UserAuthCmd.cmd_message))
			{
				// UserAuthCmd.decode reads nothing from the reply; the effects of a successful
				// access come from the steps below.
				UserAuthCmd.decode(from_resp);
				Log.i("SelsalinMUG","[MUG] MUG UAUT msg for user auth: "+msg_resp);
				
				Activity act = (SelsalinUIMain)SelsalinUIMain.mContext;
				if (act != null)
				{
					final Activity thisact = act;
					thisact.runOnUiThread(new Runnable() 
					{
						public void run()
						{
							// Same literal test as the signaling check further down, so the toast
							// and the CTP channel follow one setting.
							if (UiUnitSettings.getVipAddress().equals("00000000") == false)
							{
								// Informa comunque l'utente tranne che sulla prima configurazione
								Toast.makeText(SelsalinUIMain.mContext, 
									SelsalinGlobals.appContext.getResources().getString(R.string.mug_user_auth_ok),
									Toast.LENGTH_LONG).show();
							}
						}
					});
				}
				
				// Autenticazione OK, sblocca la sessione
				SelsalinEngine.getInstance().getTunnelHandler().closeMugUautChannel();
				// Runs after the authentication channel is closed on the line above; both go
				// through the engine's tunnel handler.
				SelsalinEngine.getInstance().getTunnelHandler().createMugUcfgChannel();
				
				// Apro il canale di segnalazione solo se il sistema e' stato configurato
				if (UiUnitSettings.getVipAddress().equals("00000000") == false)
				{
					// The CTP channel is initialised before the signaling handler's
					// startCallRun(true).
					SelsalinEngine.getInstance().getTunnelHandler().initSelsalinCtpChannel();
					SelsalinEngine.getInstance().getSignalingHandler().startCallRun(true);
				}
			}
			// Registrazione subproxy, il campo new-status
			// indica l'esito
			else if (msg.equals(SubproxyRegCmd.cmd_message))
			{
				// decode stores new-status in SubproxyRegCmd's static field, read back at once
				// with getNewStatus; anything but registered, e.g. timed out or an empty status,
				// takes the error branch.
				SubproxyRegCmd.decode(from_resp);
				String new_status = SubproxyRegCmd.getNewStatus();
				Log.i("SelsalinMUG","[MUG] Show MUG SubproxyReg msg for SREG: "+msg_resp+" new status: "+new_status);
				if (new_status.equals(SubproxyRegCmd.MUG_SREG_REGED))
				{
					if (SelsalinEngine.getInstance().getSignalingHandler() != null)
					{
						Log.i("SelsalinMUG","[MUG] MUG SubproxyReg msg is OK");
						SelsalinEngine.getInstance().getSignalingHandler().
							callbackSignalingStatus(SelsalinSignaling.REGISTRATION_STATUS_OK, "Registration ok");
					}
				}
				else
				{
					// notifica errore segnalato dal server
					if (SelsalinEngine.getInstance().getSignalingHandler() != null)
					{
						Log.i("SelsalinMUG","[MUG] MUG SubproxyReg msg error : "+new_status);
						SelsalinEngine.getInstance().getSignalingHandler().
							callbackSignalingStatus(SelsalinSignaling.REGISTRATION_STATUS_GENERICERR, "Subproxy generic error");
					}
				}
			}
			// L'attivazione utenza e' OK, sblocca la sessione
			else if (msg.equals(UserActivationCmd.cmd_message))
			{
				// Saves the returned user-token through UiUnitSettings before any UI step runs.
				UserActivationCmd.decode(from_resp);
				Log.i("SelsalinMUG","[MUG] MUG UAUT msg for user activation: "+msg_resp);
		
				// Notifica success per l'attivazione utente
				Activity me;
				if (MugActivity.me != null)
				{
					me = MugActivity.me;
				}
				else
				{
					me = (SelsalinUIMain)SelsalinUIMain.mContext;;
				}
				
				final Activity act = me;
				me.runOnUiThread(new Runnable() 
				{
					public void run()
					{
						if (act!=null)
						{
							Toast.makeText(act, act.getResources().getString(R.string.mug_user_act_ok), Toast.LENGTH_LONG).show();
						}
						if (MugActivity.me!=null)
						{
							MugActivity.me.finish();
						}
						// Avvio activity principale
						Intent i = new Intent(act.getApplicationContext(), SelsalinUIMain.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// The tunnel state moves to TUNNEL_INFO right after this start, inside the
						// same UI-thread runnable.
						act.startActivity(i);
					
						// stato tunnel progredito
						SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_INFO);
					}
				});

			}
			// Configurazione utente
			else if (msg.equals("get-configuration"))
			{
				HashMap<String, String> spec_pars;
			
				spec_pars = UserCfgCmd.decode(from_resp);
				Log.i("SelsalinMUG","[MUG] MUG UCFG msg for user cfg: "+msg_resp);
				
				// A SignalingChanged entry equal to yes in any letter case, e.g. YES, makes the
				// engine refresh its connection with CREATE_SIGNALING; without the key nothing
				// else happens.
				if (spec_pars.containsKey("SignalingChanged")&&
					spec_pars.get("SignalingChanged").equalsIgnoreCase("yes"))
				{
					// Vipaddress changed
					Log.i("SelsalinMUG","[MUG] MUG UCFG Changed VipAddr!!");
					SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.CREATE_SIGNALING);
				}
			}
			// Aggiornamento configurazione utente
			else if (msg.equals("configuration-changed"))
			{
				// The map decode returns is not used here.
				UserCfgChangedCmd.decode(from_resp);
				Log.i("SelsalinMUG","[MUG] MUG UCFG msg for user cfg changed: "+msg_resp);
			}
			
		} 
	    catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		Log.i("SelsalinMUG","[MUG] MUG USER RESP JSON data GOT");
		// 0 comes back for success, unknown codes and JSON that fails to parse alike.
		return ret;
	}

}
