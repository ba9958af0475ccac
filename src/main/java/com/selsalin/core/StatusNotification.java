/*
 * Keeps one status-bar notification showing the app's connection state, and starts or stops
 * signaling as a side effect. changeStatusNotification and onChangeSelsalinRegistrationStatus turn
 * a requested state or a registration result into a call to notify. notify picks a ticker text and
 * LED icon for the state and may re-acquire locks, start or stop the signaling loop, or refresh
 * the extender connection before posting under a fixed id. The static _prev_status is shared
 * state: notify writes it and both notify and the registration handler read it to choose their
 * next step.
 */
package com.selsalin.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

public class StatusNotification
{
	/**
	 * Fixed id shared by notify and destroyStatusNotification, so each new post replaces the shown
	 * notification instead of adding another.
	 */
	public static int NOTIFICATION_ID = 61936;
	
	/**
	 * Starts as RED_STATE, so the first YELLOW or ORANGE notify after startup re-acquires the wifi
	 * and multicast locks.
	 */
	public static Selsalin_status _prev_status = Selsalin_status.RED_STATE;
	
	/**
	 * Only GREEN, YELLOW, ORANGE and RED have an effect here; every other status is logged and
	 * ignored.
	 */
	public static void changeStatusNotification(Selsalin_status status)
	{
		Log.i("SelsalinVipDroid", "changeStatusNotification:"+status+" ["+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");

		if (status == Selsalin_status.GREEN_STATE)
		{
			StatusNotification.notify(StatusNotification.Selsalin_status.GREEN_STATE);
		}	
	    else if (status == Selsalin_status.YELLOW_STATE) 
        {
        	StatusNotification.notify(StatusNotification.Selsalin_status.YELLOW_STATE);
        }
        else if (status == Selsalin_status.ORANGE_STATE) 
        {
        	StatusNotification.notify(StatusNotification.Selsalin_status.ORANGE_STATE);
        }
        else if (status == Selsalin_status.RED_STATE) 
        {
			// With the wifi setting off, RED is shown as YELLOW, so the signaling loop is started
			// rather than stopped.
			if (UiSettings.getWifiSetting())
				StatusNotification.notify(StatusNotification.Selsalin_status.RED_STATE);
            else 
                StatusNotification.notify(StatusNotification.Selsalin_status.YELLOW_STATE);
		}	
	}	
	
	/**
	 * NO_STATE builds no notification in notify but is still stored in _prev_status, which later
	 * blocks the extender branch of the registration handler.
	 */
	public enum Selsalin_status
	{
		NO_STATE,
		GREEN_STATE,
		YELLOW_STATE,
		YELLOW_STATE_MISSING_CONFIG,
		ORANGE_STATE,
		RED_STATE,
		CYAN_STATE,
		BLUE_STATE,
		WHITE_STATE,
		RED_STATE_ONLY_MSG
	}
	
	/**
	 * Returns false only when the application context is not set yet, and then _prev_status is
	 * left unchanged; otherwise it returns true even when nothing was posted.
	 */
	public static boolean notify(Selsalin_status status)
	{
		Log.i("SelsalinVipDroid", "notify:"+status);
		
		if (SelsalinGlobals.appContext==null) {
			Log.w("SelsalinVipDroid", "Application Context not ready YET...");
			return false;
		}
			
		NotificationManager nMgr = (NotificationManager)
				SelsalinGlobals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		String ticker_txt = "";
		Notification notification = null; 		
		// Each case sets ticker_txt and notification; if notification stays null (NO_STATE, or
		// extender RED when refreshViperConn returns false), nothing is posted and the previous
		// notification stays on screen.
		switch (status)
		{
			case NO_STATE :
				break;

			case WHITE_STATE :
			{
				ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_not_registered_into_extender);
				notification = new Notification(R.drawable.selsalin_led_yellow, ticker_txt, System.currentTimeMillis());
				break;
			}
			case CYAN_STATE :
			{
				ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_extender_registering);
				notification = new Notification(R.drawable.selsalin_led_yellow, ticker_txt, System.currentTimeMillis());
				break;
			}
			case BLUE_STATE :
			{
				ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_registered_into_extender);
				notification = new Notification(R.drawable.selsalin_led_yellow, ticker_txt, System.currentTimeMillis());
				break;
			}
			case GREEN_STATE :
			{
				ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_registered);
				notification = new Notification(R.drawable.selsalin_led_green, ticker_txt, System.currentTimeMillis());
				break;
			}
				
			case YELLOW_STATE_MISSING_CONFIG :	
			{
				ticker_txt = SelsalinGlobals.appContext.getString(R.string.waiting_for_config);
				notification = new Notification(R.drawable.selsalin_led_yellow, ticker_txt, System.currentTimeMillis());
				break;
			}			
			case YELLOW_STATE :
			// YELLOW and ORANGE share text, icon and lock handling, but only YELLOW starts the
			// signaling loop toward the configured VIP address and sub-address.
			case ORANGE_STATE :
			{
				ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_not_registered);

				// coming from RED or BLUE: re-acquire the wifi and multicast locks
				if (_prev_status==StatusNotification.Selsalin_status.RED_STATE || _prev_status==StatusNotification.Selsalin_status.BLUE_STATE)
				{
					SelsalinEngine.getInstance().acquireWifiLock();
					SelsalinEngine.getInstance().acquireMulticastLock();
				}

				notification = new Notification(R.drawable.selsalin_led_yellow, ticker_txt, System.currentTimeMillis());

				if (SelsalinEngine.getInstance() != null)
				{
					if (status == Selsalin_status.YELLOW_STATE)
					{
						if (SelsalinEngine.getInstance().getSignalingHandler() != null)
							SelsalinEngine.getInstance().getSignalingHandler().startSignalingLoop(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr());
					}
				}
				break;
			}
			case RED_STATE :
			{	
				// In extender mode the red notification is built only if refreshViperConn returns
				// true; initDb runs first so the settings database is ready when getAllUnits is
				// read.
				if (UiUnitSettings.getUseVipExtender())
				{
					Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta di chiusura tuneel RED_STATE StatusNotification");
				
					UiSettings.initDb(SelsalinGlobals.appContext);
								
					if (SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.RED_STATE)) 
					{
						if (UiSettings.getSettingDb().getAllUnits().size()==0)
							ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_not_configured);
						else ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_net_disconnected);
					
						notification = new Notification(R.drawable.selsalin_led_red, ticker_txt, System.currentTimeMillis());
	
						Log.d("SelsalinVipDroid", "RED STATE -- stopViperTunnelThread" );
					}
				}
				else 
				{
					// Without the extender, a null or empty unit list both give the not-configured
					// text, and the signaling loop is then stopped.
					if (UiSettings.getSettingDb().getAllUnits()==null)
						ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_not_configured);
					else if (UiSettings.getSettingDb().getAllUnits().size()==0)
						ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_not_configured);
					else ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_disconnected);
					
					notification = new Notification(R.drawable.selsalin_led_red, ticker_txt, System.currentTimeMillis());
	
					if (SelsalinEngine.getInstance() != null)
						if (SelsalinEngine.getInstance().getSignalingHandler() != null)
							SelsalinEngine.getInstance().getSignalingHandler().stopSignalingLoop();
				}
				break;
			}
			case RED_STATE_ONLY_MSG:

				ticker_txt = SelsalinGlobals.appContext.getString(R.string.app_net_disconnected);
				notification = new Notification(R.drawable.selsalin_led_red, ticker_txt, System.currentTimeMillis());

				break;		
		}
			
		// Recorded for every status, even when no notification was built. Later YELLOW or ORANGE
		// lock handling and the extender check in onChangeSelsalinRegistrationStatus read this
		// value.
		_prev_status = status;
		
		if (null != notification)
		{
			// FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action; title
			// and body both reuse ticker_txt.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			Context context = SelsalinGlobals.appContext;
			CharSequence contentTitle = ticker_txt;
			CharSequence contentText = ticker_txt;
			Intent notificationIntent = new Intent(SelsalinGlobals.appContext, SelsalinUIMain.class);
			// Request code 0 and flags 0 reuse the same PendingIntent, so tapping always opens
			// SelsalinUIMain.
			PendingIntent contentIntent = PendingIntent.getActivity(SelsalinGlobals.appContext, 0, notificationIntent, 0);	
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			nMgr.notify(NOTIFICATION_ID, notification);
		}
		return true;
	}
	/**
	 * Needs SelsalinGlobals.appContext to be set, as the system service is read from it; cancels
	 * by the same id notify posts with.
	 */
	public static void destroyStatusNotification()
	{
		NotificationManager nMgr = (NotificationManager)
		SelsalinGlobals.appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		nMgr.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * A successful registration always gives GREEN, and may open a push channel; any other result
	 * changes the notification only when one of the two gates below lets it through.
	 */
	public static void onChangeSelsalinRegistrationStatus(Context ctx, int currentStatus, String currentStatusText)
	{
		Log.i("SelsalinVipDroid", "onChangeStatus:"+currentStatus+" "+currentStatusText);
	
		if (currentStatus==SelsalinSignaling.REGISTRATION_STATUS_OK)
		{
			StatusNotification.notify(StatusNotification.Selsalin_status.GREEN_STATE);
			
			SharedPreferences settings = SelsalinGlobals.appContext.getSharedPreferences("PUSH", 0);
			String tk = settings.getString("TOKEN", "");
		    
		    // A push channel is requested only when a non-empty token is stored under "TOKEN" in
		    // the "PUSH" preferences, the extender is in use, and either the unit is not a mug or
		    // the push_channel_exists flag is set.
		    if (!tk.equalsIgnoreCase("") && 
		    		(UiUnitSettings.getUseVipExtender() && (!UiUnitSettings.getIsMug() || (UiUnitSettings.getIsMug() && MugDatabase.push_channel_exists)) ))
		    {
		    	Integer int_sbdd = Integer.valueOf(UiUnitSettings.getVipSubaddr());
		    	
	    		SelsalinEngine.getInstance().getTunnelHandler().createMugPushChannel(
	    				tk, UiUnitSettings.getVipAddress(), int_sbdd, UiUnitSettings.getServerId()+"", SelsalinGlobals.appContext);	    	
		    }
		}
		else if (!UiUnitSettings.getUseVipExtender() &&
						SelsalinUtils.checkNetworkStatus(ctx)!= StatusNotification.Selsalin_status.RED_STATE &&
						SelsalinUtils.checkNetworkStatus(ctx)!= StatusNotification.Selsalin_status.NO_STATE)
		{
			// Reached without the extender and with checkNetworkStatus reporting neither RED nor
			// NO_STATE; a timeout gives ORANGE, any other non-OK code gives YELLOW, which also
			// restarts the signaling loop.
			if (currentStatus==SelsalinSignaling.REGISTRATION_STATUS_TIMEOUT) // registration timeout
			{
				Log.d("SelsalinVipDroid", "ORANGE STATE DUE TO TIMEOUT");
				
				StatusNotification.notify(StatusNotification.Selsalin_status.ORANGE_STATE);	
			}
			else 
			{
				StatusNotification.notify(StatusNotification.Selsalin_status.YELLOW_STATE);
			}
		}
		else if (UiUnitSettings.getUseVipExtender() && 
					(_prev_status != StatusNotification.Selsalin_status.RED_STATE &&
					 _prev_status != StatusNotification.Selsalin_status.NO_STATE))
		{
			// In extender mode the gate is the previous state instead, so a RED or NO_STATE
			// already shown is not replaced by ORANGE or YELLOW after a failed registration.
			if (currentStatus==SelsalinSignaling.REGISTRATION_STATUS_TIMEOUT) // registration timeout
			{
				Log.d("SelsalinVipDroid", "ORANGE STATE DUE TO TIMEOUT");
				
				StatusNotification.notify(StatusNotification.Selsalin_status.ORANGE_STATE);	
			}
			else StatusNotification.notify(StatusNotification.Selsalin_status.YELLOW_STATE);	
		}
	}
	
	
}
