/*
 * Keeps the app alive as a sticky foreground service that owns the signaling connection, the
 * device locks and several broadcast receivers. onCreate publishes itself in the static _service
 * field and hands its context to the engine. It then either asks for a first connection through
 * the VIP extender path, or creates the signaling handler directly. After that it takes the Wi-Fi
 * and multicast locks, posts a persistent notification, registers the network and alarm receivers,
 * and sets the periodic registration alarm. onDestroy undoes this work and ends the process. Any
 * thread can ask for the ringtone to start or stop through soundMessageToHandler, which posts to a
 * Handler that drives one shared MediaPlayer.
 */
package com.selsalin.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.avapi.support.RegistrationTimer;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;

import java.util.TimerTask;

/**
 * SELSALIN VIP Service. It starts the signaling connection
 * and keeps the application running in the foreground.
 * 
 */
public class SelsalinService extends Service {

	/**
	 * Only the presence of one of these keys in the message Bundle matters; soundMessageToHandler
	 * stores an empty string under it.
	 */
	public static final String START_SOUND_EVENT = "START_SOUND_EVENT";
	public static final String STOP_SOUND_EVENT = "STOP_SOUND_EVENT";
	
	/**
	 * Running state of the service
	 */
	private static boolean isRunning = false;
	/**
	 * VIPdroid service. It can be non-null!
	 */
	private static SelsalinService _service=null;
	
	/*
	 * Engine of the application.
	 */
	private SelsalinEngine _engine = null;
	
	/*
	 * Receiver of the screen on/off events
	 */
	private ScreenReceiver mReceiver = null;

	/*
	 * Handler to other threads
	 */
	private Handler periodic_handler = new MyHandler();

	/**
	 * Bundle keys for the loop and vibration flags that travel with a sound request.
	 */
	public static String SOUND_IN_LOOP = "com.selsalin.vedo.core.SOUND_IN_LOOP";
	public static String NEED_VIBRATION = "com.selsalin.vedo.core.NEED_VIBRATION";

	/*
	 * Media player
	 */
	private MediaPlayer player = null;
	/**
	 * Monitor object that playSound and stopSound both lock, so the player is checked and changed
	 * by one of them at a time.
	 */
	private Boolean player_sem = true;
	
	/**
	 * Receiver of the network connectivity status.
	 */
	private WifiReceiver netReceiver;
	
	/*
	 * Receiver of the call and video alarms
	 */
	private AlarmReceiver callReceiver;
	
	/**
	 * Empty Constructor
	 */
	public SelsalinService() {
		super();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes any bind attempt fail; the service is only started, never bound.
		return null; // clients cannot bind to a service..
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("SelsalinSERVICE", "Selsalin Service Started ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "].");
		// Set first, so isServiceRunning already reports true while the rest of the setup runs.
		isRunning = true;
		
		Fabric.with(this, new Crashlytics());
		Fabric.with(this, new Answers());
		
		// This is needed for the engine to see
		// the application's context
		SelsalinEngine.setCurrentCtx(this);
		// Later code here registers and unregisters the receivers on this application context, and
		// the notification center and sound player also use it.
		SelsalinGlobals.appContext=this.getApplicationContext();
		
		_service = this;		
		_engine = SelsalinEngine.getInstance();
		_engine.setTunnelCallback(null);
		
		// AlarmReceiver reads this flag to choose between the tablet and smartphone screens.
		SelsalinEngine.getInstance().setIsTabletDevice(SelsalinUtils.isTabletDevice(this));
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    	mReceiver = new ScreenReceiver();
    	registerReceiver(mReceiver, filter);
    	// Seeded with the current state, because ScreenReceiver only hears about later on/off
    	// changes.
    	ScreenReceiver.wasScreenOn = SelsalinUtils.isScreenOn(this);
    	Log.d("SelsalinSERVICE", "[BG] At startup screen is: " + ScreenReceiver.wasScreenOn);
    	
    	boolean noconn = false;
    	
    	// Two connection modes: with the extender the engine is asked to refresh its connection;
    	// without it the signaling handler is created directly.
    	if (UiUnitSettings.getUseVipExtender()) {
    		ConnectivityManager connManager = (ConnectivityManager) SelsalinGlobals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();

			// First check whether the user has yet to do the configuration:
			UiSettings.initDb(SelsalinGlobals.appContext);
			int count = UiSettings.getSettingDb().getAllUnits().size();
			// if a configuration is present - connect, otherwise do not bother
			if (count == 0) {
				// With no units configured, a live network is treated as absent. For example,
				// connected Wi-Fi with a count of 0 sets noconn, and the status later turns
				// RED_STATE.
				netInfo = null;
			}

			if (netInfo != null) {
		    	Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Connessione FIRST_CONN in SelsalinService");
		    	_engine.refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.FIRST_CONN);
			}
			else {    		
				Log.d("SelsalinSERVICE", "[startViperApplicationThread] NO NETWORK");
	    		noconn = true;
			}
		}
		else {
        	// start signaling thread
	    	try {
			// Start the Signaling module
			_engine.createSignalingHandler();
	    	}
	    	catch (Exception e) {
	    		// A failure is only logged, and the service keeps starting without signaling.
	    		Log.e("SelsalinSERVICE", "Problem starting signaling connection. Error:"+e.getMessage());
	    	}
		}
		
		try {
			try {
				Log.i("SelsalinSERVICE", "[BG] HANDLING LOCKs!");
				// Lock failures are caught and logged, so the notification and receivers below are
				// still set up.
				SelsalinEngine.getInstance().acquireWifiLock();
				SelsalinEngine.getInstance().acquireMulticastLock();
			}
			catch (Exception e) {
				Log.e("SelsalinSERVICE", "[BG] SOMETHING WENT WRONG DURING LOCK ACQUISITION! ErrorMessage:"+e.getMessage());
				e.printStackTrace();
			}
		}
		finally {
		}
		 
		// Run as a foreground service with a persistent notification
		Notification note = new Notification(R.drawable.icon_selsalin, getString(R.string.app_started),
				System.currentTimeMillis());
		// FLAG_NO_CLEAR stops a "clear all" from removing the notification while the service runs.
		note.flags |= Notification.FLAG_NO_CLEAR;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				SelsalinUIMain.class), 0);
		note.setLatestEventInfo(this, getString(R.string.app_message), getString(
				R.string.service_started), contentIntent);
		// Uses the same id as StatusNotification, so the foreground notification and the status
		// notification share one slot.
		startForeground(StatusNotification.NOTIFICATION_ID, note);
		
        // =================
        // REGISTER AND SET UP FIRST VALUES OF RECEIVERS
        
		// Receiver of network status
        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        netReceiver = new WifiReceiver();
        // register the receiver(s)
        SelsalinGlobals.appContext.registerReceiver(netReceiver, netFilter);
        
		// Register AlarmReceiver
        IntentFilter callFilter = new IntentFilter();
        // These literals match the AlarmReceiver constants; a change on one side must be made on
        // the other.
        callFilter.addAction("com.selsalin.core.alarm.INCOMING_CALL");
        callFilter.addAction("com.selsalin.core.alarm.OUTGOING_CALL");
        callFilter.addAction("com.selsalin.core.alarm.OUTGOING_CALL_PEXT");
        callFilter.addAction("com.selsalin.core.alarm.ENABLE_VIDEO");
        callReceiver = new AlarmReceiver();
        // register the receiver(s)
        SelsalinGlobals.appContext.registerReceiver(callReceiver, callFilter);

        // Periodic registration
        new RegistrationTimer().SetAlarm(this);
        
        // Show the error icon when there is no connection
        if (noconn) {
        	// Raised only after the receivers are registered, once the no-network case has been
        	// detected above.
        	StatusNotification.notify(StatusNotification.Selsalin_status.RED_STATE);
        }
		Log.d("SelsalinSERVICE", "STARTED:");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 Log.i("SelsalinSERVICE", "Selsalin Service Received start id " + startId + ": " + intent);
		 // START_STICKY asks the system to recreate the service if it is killed, and the restart
		 // may deliver a null intent.
		 return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i("SelsalinSERVICE", "Selsalin Service Stopped ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "].");
		isRunning = false;
		_service = null;
		
		if (UiUnitSettings.getUseVipExtender())
       	{
	    	Log.d("SelsalinSIGNALING", "[ViperConn] CALL Richiesta Chiusura APP_EXIT SelsalinService 157 ");
	    	// The setting is read again here, so teardown follows its current value rather than
	    	// the mode chosen in onCreate.
	    	_engine.refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT);
       	}
		else {
			_engine.stopSignalingHandler();
		}
		
		// shutdown thread(s)
		StatusNotification.destroyStatusNotification();
		
		Log.i("SelsalinSERVICE", "[BG] HANDLING UNLOCKs!");
		// The wake lock released here is the one AlarmReceiver acquires on every alarm.
		SelsalinEngine.getInstance().releaseWakeLock();
		SelsalinEngine.getInstance().releaseWifiLock();
		SelsalinEngine.getInstance().releaseMulticastLock();
		// mReceiver was registered on the service itself, unlike the two receivers below.
		unregisterReceiver(mReceiver);
		
        // unregister receivers
        SelsalinGlobals.appContext.unregisterReceiver(netReceiver);
        SelsalinGlobals.appContext.unregisterReceiver(callReceiver);
        new RegistrationTimer().CancelAlarm(this);
        
        Log.i("SelsalinSERVICE", "[BG] DEMO RENDERER QUIT!");
       	
    	// The native quit is called only when the native libraries were loaded.
    	if (SelsalinGlobals.isNativeLibrariesLoaded)
    		DemoRenderer.nativeQuitSDL();
		// Puts the audio mode back to normal in case a call changed it.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		Log.i("SelsalinSERVICE", "setSpeakerphoneOn = false");
		
		stopForeground(true);
		
        // Ends the whole process after the foreground state is dropped, so static fields such as
        // isRunning start fresh on the next launch.
        System.exit(0);
	}
	
	public static boolean isServiceRunning() { return isRunning; }

	/**
	 * Does nothing when no service instance exists. The key should be START_SOUND_EVENT or
	 * STOP_SOUND_EVENT, because the handler ignores any other key. Posting through the Handler
	 * moves the player work onto the handler's thread.
	 */
	public static void soundMessageToHandler(String msg_key, boolean loop, boolean vib) {
		if (_service != null) {
			Message msg = _service.periodic_handler.obtainMessage();
	        Bundle b = new Bundle();
	        b.putString(msg_key,"");
	        b.putBoolean(SOUND_IN_LOOP, loop);
	        b.putBoolean(NEED_VIBRATION, vib);
	        msg.setData(b);
			_service.periodic_handler.sendMessage(msg);
		}
	}
	
	// handles the sound start/stop requests
	private class MyHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// Bundle and extract original MessageKey
			Bundle bundle = msg.getData();
			
			if (bundle.containsKey(START_SOUND_EVENT)) {
				// The defaults apply only if a flag is missing; soundMessageToHandler always sets
				// both flags.
				boolean loop = bundle.getBoolean(SOUND_IN_LOOP, true);
				boolean vib = bundle.getBoolean(NEED_VIBRATION, false);
				playSound(loop, vib);
			}
			else if (bundle.containsKey(STOP_SOUND_EVENT)) {
				stopSound();
			}
			
		}
	};
	
	/**
	 * The task is run directly with run(), so playback starts at once on the calling thread,
	 * normally the handler's.
	 */
	public void playSound(final boolean loop, boolean vib) {
		
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				synchronized (player_sem) {
					// A new player is made only when none exists, so extra start requests while
					// ringing are ignored until stopSound clears player.
					if (player == null) {
						Log.d("SelsalinVipDroid", "[SOUND] Playing Sound...");
						player = SelsalinUtils.confRingtonePlayer(SelsalinGlobals.appContext, loop);
	
						// When confRingtonePlayer returns null, player stays null and the next
						// start request tries again.
						if (player != null) {
							player.start();
						}
	
						Log.d("SelsalinVipDroid", "[SOUND] After start...");
					}
				}
			}
		};
		t.run();
	}

	public void stopSound() {
		synchronized (player_sem) {
			// Does nothing when no sound is playing.
			if (player != null) {
				Log.d("SelsalinVipDroid", "[SOUND] Sound Stopped");
				player.stop();
				player.release();
				// Clearing the field lets the next playSound create a fresh player.
				player = null;
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(true);
				Log.i("SelsalinSERVICE", "[SOUND] setSpeakerphoneOn = false");

			}
		}
	}
	
}
