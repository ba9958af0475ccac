/*
 * Turns the four call and video alarm broadcasts into the launch of a UI activity. It first takes
 * the engine's wake lock, then chooses the target by the tablet flag: tablets bring SelsalinUIMain
 * to the front, and phones open SelsalinUIVideo with any activities above it cleared. Both intents
 * carry a fixed "fingerprint_msg" tag and whether the app was visible. They also carry either an
 * "alert_message" giving the call direction or a "func_message" asking to enable video.
 */
package com.selsalin.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.SelsalinUIVideo;

/**
 * Broadcast Receiver to handle received intents.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * These action strings must match the literals that SelsalinService adds to the receiver's
	 * filter, because that filter repeats the text instead of using these fields.
	 */
	public static String ALARM_CALL_INCOMING = "com.selsalin.core.alarm.INCOMING_CALL";
	public static String ALARM_CALL_OUTGOING = "com.selsalin.core.alarm.OUTGOING_CALL";
	public static String ALARM_CALL_OUTGOING_PEXT = "com.selsalin.core.alarm.OUTGOING_CALL_PEXT";
	public static String ALARM_ENABLE_VIDEO = "com.selsalin.core.alarm.ENABLE_VIDEO";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// We need this even if android is LOCKED
		SelsalinEngine.getInstance().acquireWakeLock();

		String ac = intent.getAction();
		// Read before the activity starts, so the launched screen learns whether the app was
		// already in front when the alarm arrived.
		boolean appIsVisible = VipdroidApplication.isActivityVisible();
		
		// This flag is set from SelsalinUtils.isTabletDevice in SelsalinService.onCreate.
		if (SelsalinEngine.getInstance().getIsTabletDevice()){
			Log.d("SelsalinSERVICE", "SELSALIN SERVICE ... OPEN FRAGMENT IN MAIN (TABLET)");
			
			Intent i = new Intent(context.getApplicationContext(), SelsalinUIMain.class);
			// REORDER_TO_FRONT brings an existing main activity forward instead of stacking a new
			// one.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("fingerprint_msg", "SELSALIN");
			i.putExtra("app_visible", appIsVisible);
			
			// The tablet branch tests ENABLE_VIDEO first and the phone branch tests it third. The
			// actions are distinct, so both branches give each action the same extra.
			if (ac.equals(ALARM_ENABLE_VIDEO)) {
				Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... ENABLE VIDEO");
				i.putExtra("func_message", SelsalinGlobals.ENABLE_VIDEO);
			}
			else { 
				if (ac.equals(ALARM_CALL_INCOMING)) {
					Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... GENERIC DEVICE");
					i.putExtra("alert_message", SelsalinGlobals.FROM_GENERIC_DEVICE);				
				}
				else if (ac.equals(ALARM_CALL_OUTGOING)) {
					Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... TO PINT");
					i.putExtra("alert_message", SelsalinGlobals.TO_PINT_CALL);
				}
				else {
					// This branch handles OUTGOING_CALL_PEXT and also any other action that
					// reaches the receiver.
					Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... TO PEXT");
					i.putExtra("alert_message", SelsalinGlobals.TO_PEXT_CALL);				
				}
			}
			context.startActivity(i);
		}
		else {
			Log.d("SelsalinSERVICE", "SELSALIN SERVICE ... OPEN VIDEO ACTIVITY (SMARTPHONE)");
			Intent i = new Intent(context, SelsalinUIVideo.class);
			// CLEAR_TOP drops activities above an existing video activity, so it comes back on top
			// rather than being duplicated.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			i.putExtra("fingerprint_msg", "SELSALIN");
			i.putExtra("app_visible", appIsVisible);
			
			if (ac.equals(ALARM_CALL_INCOMING)) {
				Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... GENERIC DEVICE");
				i.putExtra("alert_message", SelsalinGlobals.FROM_GENERIC_DEVICE);				
			}
			else if (ac.equals(ALARM_CALL_OUTGOING)) {
				Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... TO PINT");
				i.putExtra("alert_message", SelsalinGlobals.TO_PINT_CALL);
			}
			else if (ac.equals(ALARM_ENABLE_VIDEO)) {
				Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... ENABLE VIDEO");
				i.putExtra("func_message", SelsalinGlobals.ENABLE_VIDEO);				
			}
			else {
				// outgoing call to PEXT External Video Device
				Log.i("SelsalinSERVICE", "SELSALIN SERVICE ... TO PEXT");
				i.putExtra("alert_message", SelsalinGlobals.TO_PEXT_CALL);				
			}
			context.startActivity(i);
		}
	}
	
}
