/*
 * Keeps a signaling registration alive by scheduling a repeating alarm broadcast back to this
 * receiver. SetAlarm schedules it once per process, guarded by the static timerSet flag, and
 * CancelAlarm removes it and clears the flag. Each delivery to onReceive restarts the signaling
 * loop with the configured address unless the app is closed.
 */
package com.selsalin.avapi.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selsalin.core.SelsalinEngine;
import com.selsalin.ui.gui.UiUnitSettings;

//Receive periodically registration command
public class RegistrationTimer extends BroadcastReceiver {
	private static boolean timerSet 		= false;	
	public  static final String 	LOG_TIME	= "logtime";
	/**
	 * 55*60000 = 3,300,000 ms, that is 55 minutes, used both as the first delay and as the repeat
	 * interval.
	 */
	public static final int REGISTRATION_TIMEOUT =  55*60000;//Milliseconds
	
	@Override
	//Periodically restarts the signaling loop, unless the app is closed
	public void onReceive(Context context, Intent intent) {
		
	    // Checked first, so a closed app neither logs the timeout nor restarts signaling.
	    if(SelsalinEngine.getInstance().readExitOrBackgroundPreference()){		
	    	Log.i("SelsalinSIGNALING", "[PWM] Cannot serve registration Timeout as app is closed [" + SelsalinUtils.formatTime(System.currentTimeMillis()) +"]!" );
			return;			
		}
	    
		Bundle extras = intent.getExtras();		
		if(extras != null) {
			boolean log_time = extras.getBoolean(LOG_TIME, false);
			if (log_time) 
				Log.i("SelsalinSIGNALING", "[PWM] Registration Timeout [" + SelsalinUtils.formatTime(System.currentTimeMillis()) +"]!" );
		}
		
	    if (SelsalinEngine.getInstance() != null) {
		    if (SelsalinEngine.getInstance().getSignalingHandler() != null) {
		    	SelsalinEngine.getInstance().getSignalingHandler().startSignalingLoop(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr());
		    }		    		    
	    } 
	}
	
	//Set registrazione periodica
	public boolean SetAlarm(Context context)
	{		
		boolean ret_val = false;
		
		// The flag lives only in memory, so a second call in the same process returns false
		// without scheduling again.
		if (timerSet) {
	    	Log.w("SelsalinSIGNALING", "[PWM] Registration Timer ALREADY set");
			return ret_val;
		}
		
		ret_val = true;
		
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		var i = new Intent(context, RegistrationTimer.class);
		i.putExtra(LOG_TIME, true);
		
		var pi = PendingIntent.getBroadcast(context, 0, i, 0);
		// The first fire comes one full period from now, not immediately.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REGISTRATION_TIMEOUT, REGISTRATION_TIMEOUT, pi);
		
		timerSet = ret_val;
		Log.i("SelsalinSIGNALING", "[PWM] Registration Timer set!");
		return ret_val;
	}

	//Cancella allarme
	public void CancelAlarm(Context context)
	{
		Intent intent = new Intent(context, RegistrationTimer.class);
		// This intent lacks the LOG_TIME extra, but PendingIntent matching ignores extras, so it
		// still matches the alarm set by SetAlarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		timerSet = false;
		Log.i("SelsalinSIGNALING", "[PWM] Registration Timer cancelled");
	}	
}
