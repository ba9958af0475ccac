package com.selsalin.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the classic Application class of Android.
 * See SelsalinGlobals class, too.
 * 
 * Here we are going to handle the (re)arming of the signaling thread against the unlocking task.
 */

public class VipdroidApplication extends Application
{
	// PWM TASK!!
	private static boolean in_back = false;
	/**
	 * Resumed minus paused activities. Zero means nothing of the app is in the foreground.
	 */
	private static int activityVisible = 0;
	/**
	 * At most one pending timer exists; null means none is scheduled.
	 */
	private static Timer t_unlocker = null;
	private static boolean screen_turned_off = false;
	
    // GO TO SLEEP
    static class SelsalinScreenUnlockTask extends TimerTask 
    {
        public SelsalinScreenUnlockTask()
        {
        	Log.i("SelsalinVipDroid", "[PWM] CREATE SCREEN UNLOCK TASK...");
        }
        
		/**
		 * Runs 2 s after the last pause. It acts only if still no activity is visible: it either
		 * stops SelsalinService or quits the renderer and holds the CPU lock as background.
		 */
		@Override
		public void run() 
		{
			Log.i("SelsalinVipDroid", "[PWM] RUNNING SCREEN UNLOCK TASK - NOW activityVisible IS:"+activityVisible);
			
			// SOLO SE NO ACTIVITY VISIBILE...
			if (activityVisible==0)
			{
				// screen still on, extender in use and push service present: stop the service
				if (!screen_turned_off && UiUnitSettings.getUseVipExtender() && MugDatabase.push_service_present)
				{
					Log.i("SelsalinVipDroid", "[PWM] STOP APP...");				
				
					if (SelsalinGlobals.appContext != null)
						SelsalinGlobals.appContext.stopService(new Intent(SelsalinGlobals.appContext, SelsalinService.class));
				}
				else 
				{
					Log.i("SelsalinVipDroid", "[PWM] STOP SIGNALING HANDLER...");
					
					if (SelsalinGlobals.isNativeLibrariesLoaded==true)
						DemoRenderer.nativeQuitSDL();

					Log.i("SelsalinVipDroid", "[PWM] SCREEN UNLOCKING...");

					SelsalinEngine.getInstance().acquireCPULock();

					in_back = true;					
				}
			}
			
			// Cleared even when an activity came back, so the next checkActivity can schedule
			// again.
			t_unlocker.cancel();
			t_unlocker.purge();
			t_unlocker = null;
		}
    }

	public static boolean isActivityVisible() 
	{
		Log.d("SelsalinVipDroid", "[CHECK] activityVisible is:"+activityVisible);

    	return activityVisible>0;
    }
    
    /**
     * Returning to the main activity from background restarts signaling only without the extender
     * and with no call in progress.
     */
    public static void activityResumed(boolean isMain) 
    {
    	screen_turned_off = false;
    	activityVisible++;
    	
        if (in_back && isMain && !UiUnitSettings.getUseVipExtender() &&
        		SelsalinEngine.getInstance() != null && 
        		SelsalinEngine.getInstance().getSignalingHandler() != null)

        {
	        if (SelsalinEngine.getInstance().getSignalingHandler().getCallType()==SelsalinSignaling.selsalinDirectionType.NO_CALL)
	        {
	            Log.d("SelsalinVipDroid", "[PWM] re-Opened application from background");
	            SelsalinEngine.getInstance().getSignalingHandler().startSignalingLoop(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr());
	        }
        }
        
        // Cleared on any resume, so a later resume of the main activity won't restart the loop.
        in_back = false;
        
        Log.d("SelsalinVipDroid", "[CHECK] activityVisible++:"+activityVisible+" ["+SelsalinUtils.formatTime(System.currentTimeMillis())+"]");
    }

    public static void activityPaused() 
    {
    	activityVisible--;
    	
        Log.d("SelsalinVipDroid", "[CHECK] activityVisible--:"+activityVisible+" ["+SelsalinUtils.formatTime(System.currentTimeMillis())+"]");
        
    	// Treated as off when no context is available to ask the PowerManager.
    	boolean screen_off = true;
    	if (SelsalinGlobals.appContext != null)
    	{
    		PowerManager pm = (PowerManager) SelsalinGlobals.appContext.getSystemService(Context.POWER_SERVICE);
    		if (!pm.isScreenOn())
    			screen_off = true;
    		else screen_off = false;
    	}
    	
        Log.d("SelsalinVipDroid", "[CHECK] screen_off:"+screen_off+" activityVisible:"+activityVisible);    	
        // Decides the timer branch. With the screen off, the task keeps running under the CPU lock
        // instead of stopping the service.
        if (screen_off && activityVisible==0)
        {
        	Log.d("SelsalinVipDroid", "[CHECK] screen_turned_off:"+screen_turned_off);    	
        	screen_turned_off = true;
        }
        else screen_turned_off = false;
        
        checkActivity();
    }

	public static void checkActivity() 
	{
		// A pause while a timer is already pending does not reschedule or extend it.
		if (t_unlocker==null && activityVisible==0) 
		{
			t_unlocker = new Timer();
			t_unlocker.schedule(new SelsalinScreenUnlockTask(), SELSALIN_TIMER_BEFORE_UNLOCK);
	    }
    }
    
	private static final int SELSALIN_TIMER_BEFORE_UNLOCK = 2000; // aspetto 2sec prima di controllare di essere ancora "background"
	
    @Override
    public void onCreate() 
    {
        // Until this runs, StatusNotification.notify returns false without posting.
        super.onCreate();
        
        //initializing selsalin context
        SelsalinGlobals.appContext = getApplicationContext();
    }

}
