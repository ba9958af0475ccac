/*
 * Startup splash activity that shows a splash layout and finishes itself three seconds after
 * creation. It reports its resume and pause to VipdroidApplication, and on start it may show the
 * unit list, passing itself as the listener.
 */
package com.selsalin.ui.gui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.event.ItfChangeUnitList;

/**
 * Activity for Splashscreen. Shows the splash layout at startup and closes itself
 * after a few seconds.
 */
public class Splashscreen extends Activity implements ItfChangeUnitList
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	Log.i("SelsalinVipDroid", "SPLASH in MAIN: onCreate...");	
    	
        super.onCreate(savedInstanceState);
        
        // Phones always get the portrait layout and are locked to portrait. Tablets pick the
        // portrait or landscape layout from the orientation at creation time.
        if (!SelsalinUtils.isTabletDevice(this)) {        
        	setContentView(R.layout.vipdroid_splash);
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // force portrait
        } else {
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        		setContentView(R.layout.vipdroid_splash);
        	} else {
        		setContentView(R.layout.vipdroid_splash_land);
        	}
        }
        
        // Runs for 3000 ms, ticking every 1000 ms with ticks that do nothing; only the finish
        // callback acts, and it closes the activity.
        new CountDownTimer(3000, 1000) {
    		@Override
    		public void onTick(long millisUntilFinished) {
    		}
    		@Override
    		public void onFinish() {
    			endSplash();
    		}
    	}.start();
    }
    
    @Override
    public void onResume() 
   { 
       super.onResume(); 
       VipdroidApplication.activityResumed(false);
   }

   @Override
   public void onPause() 
   { 
       super.onPause(); 
       VipdroidApplication.activityPaused(); 
   }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	Log.i("SelsalinVipDroid", "SPLASH in MAIN: onStart...");
    	                
        // The unit list is offered only when the global flag asks for it. The log line runs only
        // if showUnitList reports that it was shown.
        if (SelsalinGlobals.needShowUnitList) {
	        if (UiSettings.showUnitList(this, this)) {
	        	Log.i("SelsalinVipDroid", "SPLASHSCREEN: showing unit list...");
	        	
	        } 
        }
    }
    
    private void endSplash() {
    	Log.i("SelsalinVipDroid", "SPLASH in MAIN: endSplash...");
    	
    	finish();
    }

    @Override
    public void onUnitChosen() {
    	Log.i("SelsalinVipDroid", "SPLASH in MAIN: onUnitChosen...");
    }
}
