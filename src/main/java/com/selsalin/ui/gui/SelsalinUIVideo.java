/*
 * Hosts the video call screen around a VideoFragment and ties it to SelsalinEngine. onCreate
 * registers this activity as the engine's context and activity handler, and uivideo_handler as its
 * current handler; onDestroy hands the context back to SelsalinUIMain. Call extras from the
 * launching or a new intent are kept until the next onResume, which passes them to the fragment
 * once. Back and stop refuse the incoming call through the signaling handler, and back or a
 * release command finish the activity via returnToHome. A private Handler forwards UDP lane status
 * text to the fragment's caller title.
 */
package com.selsalin.ui.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.event.ItfUISignalingHandler;
import com.selsalin.ui.gui.component.VideoFragment;

/**
 * Video call screen; while alive it registers itself with SelsalinEngine as the current context,
 * activity handler and message handler.
 */
public class SelsalinUIVideo extends FragmentActivity implements ItfUISignalingHandler
{
	/**
	 * Looked up in onCreate from the layout and set to null in onDestroy, so callbacks arriving
	 * after destruction find null.
	 */
	private VideoFragment _videoFragment = null;
	/**
	 * Non-null means onResume still has to apply these extras; onResume resets it to null after
	 * use.
	 */
	private Bundle _saved_extra = null;
	
	@Override
	protected void onNewIntent (Intent intent) {

        Log.i("SelsalinVIDEO", "[VIDEO] Reading new Extras as onNewIntent call");
        // A new intent's extras are taken only when none are pending, so extras not yet used by
        // onResume are kept, not replaced.
        if (_saved_extra == null){
        	_saved_extra = intent.getExtras();
        }
        // Bundle.getInt returns 0 when alert_message is absent, so this log prints 0 instead of
        // failing.
        Log.d("SelsalinVIDEO", "[VIDEO] ONLY TEST - NEW INTENT - Read Extra data: " + (_saved_extra == null ? null : _saved_extra.getInt("alert_message")));
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onCreate [" + SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");

		setContentView(R.layout.video_activity);
		
		 // Phones are locked to portrait; tablets keep the orientation the system chooses.
		 if (!SelsalinUtils.isTabletDevice(this))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		
		_videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.videoFragment);		
		
		
		// onDestroy undoes the context and activity handler registration; the current handler set
		// below is not cleared there.
		SelsalinEngine.setCurrentCtx(this);
		SelsalinEngine.setActivityHandler(this);	
		SelsalinEngine.setCurrentHandler(uivideo_handler);	
		
		// Paired with activityPaused in onStop rather than with onPause, so the reported active
		// span runs from create to stop.
		VipdroidApplication.activityResumed(false);
		
		//unlock the phone screen
		
		Log.i("SelsalinBACKGROUND", "[BG] VIDEO: UNLOCK SCREEN AND TURN IT ON");
		
		//get the window 
		Window window = getWindow(); 
		//set the flags
		window.addFlags( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // Keeps the screen on whenever the Activity is active.
                );

        
        // The launching intent's extras stay pending until onResume uses them.
        _saved_extra = getIntent().getExtras();
        Log.d("SelsalinVIDEO", "[VIDEO] SelsalinUIVideo CREATE - Read Extra data: " + (_saved_extra == null ? null : _saved_extra.getInt("alert_message")));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		 super.onConfigurationChanged(newConfig);
	     Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onConfigurationChanged");
	}
	
	@Override
	public void onUserInteraction()
	{
		// mContext is a static field of SelsalinUIMain; while it is set, each touch on this screen
		// also resets the main screen's interaction timer.
		if (com.selsalin.ui.gui.SelsalinUIMain.mContext != null)
		{
			((com.selsalin.ui.gui.SelsalinUIMain)com.selsalin.ui.gui.SelsalinUIMain.mContext).resetInteractionTimer();
		}
	}
	
	@Override
	public void onResume()
	{
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onResume [" + SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");
		super.onResume();
		// Set again on every resume, not only in onCreate, so the engine's current handler points
		// at this screen whenever it is in front.
		SelsalinEngine.setCurrentHandler(uivideo_handler);
		
		
		// On Android 8.0 and later, phones mark the fragment as on top while resumed; onPause
		// clears the mark.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		//fix for Oreo
		    if (!SelsalinUtils.isTabletDevice(this))
		    {
				if (_videoFragment != null)
				{
					_videoFragment.setOnTop(true);
				}
		    }
		}
	
		// Extras are applied once: for example, onCreate stores them, the first onResume passes
		// them to the fragment and nulls the field, and later resumes skip this block until
		// onNewIntent stores new ones.
		if (_saved_extra != null){
			Log.d("SelsalinVIDEO", "[VIDEO] ONLY TEST - RESUME - USING Extra data: " + _saved_extra.getInt("alert_message"));
			_videoFragment.readExtraForCallInit(_saved_extra, this, true);
			SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
			_saved_extra = null;
		}
		
	}
	
	/**
	 * super.onBackPressed is not called; returnToHome sets the result and calls finish itself.
	 */
	public void onBackPressed()
	{
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onBackPressed");
		
		if (_videoFragment != null)
		{
			Log.i("SelsalinVIDEO", "[VIDEO] _videoFragment is not NULL");
			// The fragment's _needSendRefuse flag is cleared before its checks run; the refuse is
			// then sent below through the signaling handler.
			_videoFragment._needSendRefuse = false;
			_videoFragment.checkAnswered();
			_videoFragment.checkMemoAnswering();
		}
		
		
		
		// Sent whether or not the fragment exists.
		SelsalinEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_REFUSE);
		
		returnToHome();
	}
	
	@Override
	public void onPause()
	{
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onPause [" + SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");
		super.onPause();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (!SelsalinUtils.isTabletDevice(this))
		    {
				if (_videoFragment != null)
				{
					_videoFragment.setOnTop(false);
				}
		    }
		}
	}
	
	@Override
	protected void onStop()
	{
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onStop [" + SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");
		// Runs on every stop, so leaving this screen refuses the incoming call and records
		// CAUSE_CALL_CLOSED as the end cause.
		_videoFragment._needSendRefuse = false;
		
		SelsalinEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_REFUSE);
		SelsalinEngine.getInstance().getSignalingHandler().setCallEndCause(SelsalinSignaling.CAUSE_CALL_CLOSED);				

		super.onStop();
		
		// Pairs with activityResumed in onCreate.
		VipdroidApplication.activityPaused();
	}
	
	public void onDestroy()
	{
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo onDestroy [" + SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");
		super.onDestroy();	
		
		// The engine's context returns to the main screen's static context; the current message
		// handler is left as it was.
		SelsalinEngine.setCurrentCtx(com.selsalin.ui.gui.SelsalinUIMain.mContext);
		SelsalinEngine.setActivityHandler(null);
		_videoFragment = null;
	}
	
	private void returnToHome()
	{
	        // Stops any call sound before the screen closes.
	        SelsalinService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);            
        	
		Intent resultIntent = new Intent();
    	resultIntent.putExtra("returnmessage", "stop");
	    // A caller that started this screen for a result receives RESULT_OK with returnmessage set
	    // to stop.
	    setResult(Activity.RESULT_OK, resultIntent);
	    
	    Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo - Before finish when returning to home...");
	    
	    if (_videoFragment != null){
		    _videoFragment.dismissCallAlertOnly();
	    }
	    
	    finish();
	}

	@Override
	public void onReleaseComandReceived() {		
		
		// The thread only posts showEndCallTerminated to the UI thread; returnToHome below runs
		// without waiting, so finishing may already be under way when the notice appears.
		Thread myThread = new Thread() {
			public void run() {
				
				runOnUiThread(new Runnable() {
					public void run() {
						SelsalinUtils.showEndCallTerminated(SelsalinUIVideo.this);

				    }
				});
		   }
		};
			
			myThread.start();
		
		
		
		
		
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo - Handle RELEASE in Video Activity");
		                                            
		returnToHome();
		
		if (_videoFragment != null){
			_videoFragment._needSendRefuse = false;
        	Log.i("SelsalinVIDEO", "[VIDEO] Back to HOME due to background");
			// When the fragment was not visible, the launcher's home screen is started through
			// ACTION_MAIN with CATEGORY_HOME.
			if (_videoFragment._wasVisible == false){
				startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
			}
		}  
		
	}
	
	@Override
	public void onMediaRequestReceived() {
		Log.i("SelsalinVIDEO", "[VIDEO] Inside SelsalinUIVideo - Handle MEDIA REQUEST in Video Activity");
		// Ignored once the fragment is gone, for example after onDestroy.
		if (_videoFragment != null){
			//NB: on a MEDIA REQUEST, start the audio stream
			_videoFragment.StartAudioStream();
			// The mute button is enabled only after the audio stream has been started.
			_videoFragment.EnabelMuteButton();
		}
	}
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// Messages without udp_lane_status are ignored; the text becomes the fragment's caller
			// title when the fragment still exists.
			if (bundle.containsKey("udp_lane_status") == true)
			{
				String txt = bundle.getString("udp_lane_status");				
				if (_videoFragment != null) _videoFragment.initCallerTitle(txt);
			}
		}
    }
	
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * creates the activity, the main thread.
	 */
	private Handler uivideo_handler = new MyHandler();

}
