package com.selsalin.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.core.event.SelsalinSignalingEventListener;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.event.ItfUISignalingHandler;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is the main class for the selsalin tunnel and signaling. It's a singleton pattern class that holds
 * the tunnel and signaling handlers and the viper connection task
 */
public class SelsalinEngine implements SelsalinTunnelEvent  {

	
	/**
	 * Code value for reason to refresh viper connection request
	 */
	public enum ReasonOfRefreshRequest { 
		/**
		 * Each value selects one branch in refreshViperConn.
		 */
		FIRST_CONN, APP_EXIT, RUN_EXIT, ECHO_FAIL, NET_AVAILABLE, RED_STATE, PARAM_MOD, EXT_NOT_FOUND, USER_UPDATE_REQ,
		CHECK_MUG, CREATE_SIGNALING 
	}

	
	/**
	 * Timer that runs the ViperConnTask
	 */
	private Timer viperConnTimer = null;
	/**
	 * ViperConnTask object for communication with ViperConnectivity 
	 */
	private ViperConnTask viperConnTask;
	
	
	/**
	 * Lock guarding the creation of the instance
	 */
	private static volatile Object lock = new Object();
	
	/**
	 * Static variable for current handler for messages
	 */
	private static Handler _current_handler = null;
	/**
	 * Static variable for the only instance of the class
	 */
	private static SelsalinEngine _engine = null;
	/**
	 * Android context
	 */
	private static Context _current_context = null;
	/**
	 * Android activity context
	 */
	private static Context _current_activity_context = null;
	/**
	 * Object to GUI interface for View
	 */
	private static ItfUISignalingHandler _activity;
	
	/**
	 * Device capability. NULL at start.
	 */
	private ArrayList<Integer> _deviceCapability;
	
	
	
	/**
	 * Handler for tunnel capabilities
	 */
	private SelsalinTunnel _tunnelHandler = null;
	/**
	 * Handler for signaling capabilities
	 */
	private SelsalinSignaling _signalingHandler = null;
	/**
	 * Listener for signaling capabilities
	 */
    private SelsalinSignalingEventListener _sigListener = new SelsalinSignalingEventListener() {

    	/**
    	 * Callback from signaling (on message received)
    	 * @param messageType	Type of received message
    	 */
		public void messageReceived(final int messageType) {
	    	switch(messageType) {
	    	// Release command
	    	case SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE :
	    		
	    		Log.i("SelsalinVipDroid", "[MAIN] Command message RELEASE received.");
	    		// When a fast video switch is pending, the release is answered by calling
	    		// elementBascula straight away. The flag stays true in that case, so the release
	    		// handling below is skipped for this message. elementBascula must be set whenever
	    		// fastVideoSwitch is true.
	    		if(SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch) {
	    			Log.i("SelsalinVipDroid", "[MAIN] FAST VIDEO SWITCH requested.");
	    			
	    			AddressBookElement ele = SelsalinEngine.getInstance().getSignalingHandler().elementBascula;	    			
	        		if(ele.getVIPType().equals("C")) {
	        			SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(ele.getVIPAddress(), ele.getVIPSubaddr());
	        			// The sub-address must be non-empty here. Its first character is passed as
	        			// its character code minus one, so "1" (code 49) becomes 48.
	        			int charnum = ele.getVIPSubaddr().charAt(0);
	        			charnum--;
	        			SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(ele.getVIPAddress(), charnum, SelsalinSignaling.CALLTYPE_TVCC, 0);
	        		} else if(ele.getVIPType().equals("P")) {
	        			SelsalinEngine.getInstance().getSignalingHandler().sendVipAddress(ele.getVIPAddress(), null);
	        			SelsalinEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoing(ele.getVIPAddress(), 0, SelsalinSignaling.CALLTYPE_TVCC, 0);	        				    			
		    		} else {
		    			// An element of any type other than "C" or "P" cancels the switch.
		    			// Clearing the flag lets the normal release handling below run for this
		    			// same message.
		    			Log.w("SelsalinVipDroid", "WARN: Received request for fast switch but with wrong type");		    			
		    			SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
		    			SelsalinEngine.getInstance().getSignalingHandler().elementBascula = null;
		    		}  
	    		}   
	    		
	    		// Runs when no switch was pending or when the element type was rejected above.
	    		if(!SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch) {	    			
	    			Log.i("SelsalinVipDroid", "MAIN ACTIVITY: Reset FAST VIDEO SWITCH params");
	    			SelsalinEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
	    			SelsalinEngine.getInstance().getSignalingHandler().elementBascula = null;
	    			  			
	    			Log.i("SelsalinVipDroid", "[MAIN] Release Command requested.");
	        		// Release activity
	        		if(_activity != null) {
	        			_activity.onReleaseComandReceived();
	        		} else if(getCurrentCtx() != null) {	        
	        			new Thread() {
	        				@Override
	        				public void run() {
	        					if(getCurrentCtx() instanceof SelsalinUIMain) {
	    	        				((SelsalinUIMain)getCurrentCtx()).runOnUiThread(new Runnable() {
	    								@Override
	    								public void run() {
	    				        			// The context is static and can be replaced between
	    				        			// posting and running, so its type is checked again on
	    				        			// the UI thread before the cast.
	    				        			if(getCurrentCtx() instanceof SelsalinUIMain) {
	    				        				SelsalinUtils.showEndCallTerminated((SelsalinUIMain)getCurrentCtx());
	    				        			}
	    								}
	    							});
	    	    				} 
	        				}
	        			}.start();
	        		}    		
	    		}
	    		
	    		// Reset of capability
	    		resetCapability();
	    		
	    		break;
	    	default:
	    		Log.i("SelsalinVipDroid", "Command message received.");
	    		break;
	    	}
		}
		
		/**
		 * Callback from signaling. Notify change of capability
		 * @param devComeCap Capability of current device
		 */
		public void addCurrentCapability(int devComeCap) {
			Log.i("SelsalinVipDroid", "[MAIN] Capability message received.");
			// Set capabilities
			if(_deviceCapability == null) {
				// Created on first use and cleared, not removed, on release. Duplicate values are
				// kept.
				_deviceCapability = new ArrayList<Integer>();
			}
			_deviceCapability.add(devComeCap);
		}
		
		/**
		 * Callback from signaling. Notify vip address plus subaddress
		 * @param vipAddress	Vip address of peer device
		 * @param vipSubAddress	Vip sub-address of peer device
		 */
		public void vipAddressReceived(String vipAddress, String vipSubAddress) {
			if(vipAddress != null) {
				// Keep at most 8 characters
				String tmpAddr = vipAddress;
				// Example: "123456789" is stored as "12345678".
				if(vipAddress.length() > 8) {
					tmpAddr = tmpAddr.substring(0, 8);
				}
				// Sub-address is kept only if numeric
				String tmpSub = "";
				// A null or non-numeric sub-address makes valueOf throw, leaving it empty. A
				// numeric one is stored as received, so "07" stays "07" while " 7" is dropped.
				try {
					Integer.valueOf(vipSubAddress);
					tmpSub = vipSubAddress;
				} catch(Exception e) {
					// Nothing to do
				}
				_peerVipAddress = tmpAddr;
				_peerVipSubAddr = tmpSub;
    			Log.i("SelsalinVipDroid", "[MAIN] VIP address received. (Vip address: " + _peerVipAddress + ", SubAdress: " + _peerVipSubAddr + ")");
			} else {
				Log.i("SelsalinVipDroid", "[MAIN] Problem VIP address is equal to null.");
			}
		}
		
		/**
		 * Callback for Media Request received
		 */
		public void mediaRequestReceived() {
			Log.i("SelsalinVipDroid", "mediaRequestReceived CALLED");	
			if(_activity != null) {
				_activity.onMediaRequestReceived();
			}
		}
		
		/**
		 * Reset capability of current device
		 */
		public void resetCapability() {
			if(_deviceCapability != null) {
				_deviceCapability.clear();
			}
		}
    };
    /**
     * Listener for tunnel callback
     */
    private SelsalinTunnelEvent callback = null;
     
	/**
	 * Variable for wish tunnel exit
	 */
    public boolean wish_tunnel_exit = false;
	
	/**
	 * Device type flag
	 */
	private boolean _isTabletDevice = false;	
	/**
	 * Peer vip address
	 */
	private String _peerVipAddress = "";	
	/**
	 * Peer vip subaddr
	 */
	private String _peerVipSubAddr = "";
	
	/**
	 * Multicast lock instance
	 */
	private WifiManager.MulticastLock mlock = null;
	
	/**
	 * Wake lock instance (screen dim or partial CPU lock)
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Wifi lock instance, this keeps wifi on at max performance
	 */
	private WifiManager.WifiLock wifiLockFull;
	
	
	private static final String PREF_EXIT_DATA		= "exit_or_background";

	private static final String PREF_REF_DATA		= "ref_measure";
		
	/**
	 * Returns the current and only instance of the class to the caller.
	 * In case the class is being instantiated for the first time, it creates the
	 * new instance and sets to default all the variables used in the class
	 * @return	the static instance for this class
	 */	
	public static SelsalinEngine getInstance() {
		// The check and the creation both run under the lock, so concurrent first calls share one
		// instance.
		synchronized(lock) {
		    if (_engine == null) { 
		    	Log.w("SelsalinVipDroid", "SELSALIN ENGINE recreated !!! Recovering data..");
		    	_engine = new SelsalinEngine();
	        }
		}
        return _engine;
    }   
	
	/**
	 * Private constructor, the instance is created through getInstance()
	 */
	private  SelsalinEngine() {		
		super();
	}
	

	/**
	 * Call ViperConnTask for loop
	 */
	private void initViperConn() {
		Log.d("SelsalinTUNNEL", "[initViperConn] Call init ViperConnTask");
		// A TimerTask can be scheduled only once, so a task is created only when none exists. It
		// runs once, immediately, on the timer thread.
		if(viperConnTask == null) {
			viperConnTask = new ViperConnTask(null);
			
			try {
				Log.d("SelsalinTUNNEL", "[initViperConn] Schedulazione apertura ViperConnTask");
				viperConnTimer = new Timer(); 
				viperConnTimer.schedule(viperConnTask, 0); 
			} catch (IllegalStateException e) {
				Log.d("SelsalinTUNNEL", "[initViperConn] Schedulazione riconnessione da Altro: "+e.getMessage());
				viperConnTask = null;
			}
		}
	}
	
	/**
	 * Send message to ViperConnTask for processing state
	 * @param msg	Value message
	 * @param delay Delay (in millisecs) of sending message  
	 */
	private void sendViperConnMessage(final int msg, long delay) {
		Log.d("SelsalinTUNNEL", "[sendViperConnCmd] Scheduling ViperConn CMD with delay: "+delay);
		final Timer timer = new Timer();
		TimerTask sendTask = new TimerTask() {
			
			@Override
			public void run() {
				// The task is read when the timer fires, not when scheduling. If stopAllViperConn
				// has nulled it in between, the message is dropped. The timer ends after its one run.
				sendViperConnMessage(msg);
				timer.cancel();
			}
		};
		timer.schedule(sendTask, delay);	
	}
	
	/**
	 * Send message to ViperConnTask for processing state, without delay
	 * @param msg	Value message
	 */
	public void sendViperConnMessage(int msg) {
		Log.d("SelsalinTUNNEL", "[ViperConnStart] Schedulazione msg: "+msg);		
		// Messages sent while no task exists are discarded.
		if(viperConnTask != null) {
			viperConnTask.sendMessageToHandler(msg);		
		}
	}
	
	/**
	 * Stop ViperConnTask loop and cancel timer
	 */
	private void stopAllViperConn() {
		Log.d("SelsalinTUNNEL", "[ViperConnStart] Schedulazione cancellata");
		if(viperConnTask != null) {
			// Set wish exit tunnel flag
			getInstance().wish_tunnel_exit = true;
			
			// Send message stop and exit
			sendViperConnMessage(ViperConnTask.STOP_VIPER);
			sendViperConnMessage(ViperConnTask.DESTROY_VIPER);
			viperConnTask = null;
		}		
		
		// Cancelling the timer does not interrupt a task already running. The next initViperConn
		// creates a fresh task and timer.
		if(viperConnTimer != null) {
			viperConnTimer.cancel();
			viperConnTimer.purge();
			viperConnTimer = null;
		}			
	}
	
	/**
	 * Refresh or re-set connection
	 * @param reason
	 * @see SelsalinEngine.ReasonOfRefreshRequest
	 */
	public boolean refreshViperConn(ReasonOfRefreshRequest reason) {
		// Call non forced request
		return refreshViperConn(reason, false);
	}
	
	/**
	 * Refresh or re-set connection
	 * @param reason	Reason of refresh
	 * @param force		Force refresh request
	 * @see SelsalinEngine.ReasonOfRefreshRequest
	 */
	public boolean refreshViperConn(ReasonOfRefreshRequest reason, boolean force) {
		/** Flag for logic success or not **/
		boolean isSuccess = true;
		/** Log **/
		Log.i("SelsalinTUNNEL", "[TUNNEL] refresh Viper Connection: "+reason);		
					
		// Start connections if there are units
		UiSettings.initDb(SelsalinGlobals.appContext);
		// With no configured units and no force, nothing runs, and the method still returns true;
		// only APP_EXIT still stops a connection task that is running.
		if(((UiSettings.getSettingDb().getAllUnits().size() == 0))
				&& !force && !(reason == ReasonOfRefreshRequest.APP_EXIT && viperConnTask != null)) {
			// No unit in settings ... no need to open Tunnel
			Log.i("SelsalinTUNNEL", "[TUNNEL] NO NEED TO START TUNNEL"); 
		} else {
			// Start ViperConn Task
			initViperConn();
			
			// initViperConn has already run for every reason, so APP_EXIT on a stopped engine
			// creates a task and then stops it at once.
			switch (reason) {
				case FIRST_CONN:
					if(Build.MODEL.contains("SIBO")) {
						Log.i("SelsalinEngine", "SIBO tablet detected");
						sendViperConnMessage(ViperConnTask.START_VIPER, 1000);
	            	} 
					
					break;
				case APP_EXIT:
					stopAllViperConn();
					break;
				case RUN_EXIT:
					sendViperConnMessage(ViperConnTask.STOP_VIPER);
					// stopAllViperConn leaves this flag true. It is cleared after stop is queued
					// and before the delayed restart.
					wish_tunnel_exit = false;
					sendViperConnMessage(ViperConnTask.START_VIPER, 1000);
					break;
				case ECHO_FAIL:
					sendViperConnMessage(ViperConnTask.STOP_VIPER);
					sendViperConnMessage(ViperConnTask.START_VIPER, 1000);
					break;
				case NET_AVAILABLE:
					sendViperConnMessage(ViperConnTask.START_VIPER);
					break;
				case RED_STATE:
					sendViperConnMessage(ViperConnTask.STOP_VIPER);
					// RED_STATE stops without a scheduled restart and is the only reason that
					// returns false.
					isSuccess = false;
					break;
				case PARAM_MOD:
					sendViperConnMessage(ViperConnTask.STOP_VIPER);
					sendViperConnMessage(ViperConnTask.START_VIPER, 1500);
					break;
				case EXT_NOT_FOUND:
					if(viperConnTask != null) {
						int retries = viperConnTask.getConnectionRetry();
						// Back-off for an extender not found: retries times 5 s while retries is
						// at most 10, then a flat 10 minutes. For example, 3 retries wait 15000
						// ms, 10 wait 50000 ms, 11 wait 600000 ms, and 0 restarts at once. Nothing
						// is sent without a task.
						int time = 10*60*1000;
						if(retries <= 10) {
							time = retries*5*1000;
						}
						sendViperConnMessage(ViperConnTask.START_VIPER, time);
					}
					break;
				case USER_UPDATE_REQ:
					// Ignored while a call is active. This getter also creates and starts
					// signaling if it is missing.
					if(getInstance().getSignalingHandler().getCallType() == SelsalinSignaling.selsalinDirectionType.NO_CALL) {
						sendViperConnMessage(ViperConnTask.STOP_VIPER);
						sendViperConnMessage(ViperConnTask.START_VIPER, 1000);
					}
					break; 
				case CREATE_SIGNALING:
					// Only starts the loop. Nothing happens if no signaling handler exists yet.
					getInstance().playSignalingHandler();
					break;
				case CHECK_MUG:
					if(getInstance().getSignalingHandler().getCallType() == SelsalinSignaling.selsalinDirectionType.NO_CALL) {
						sendViperConnMessage(ViperConnTask.STOP_VIPER);
						// Same stop-then-restart pattern as PARAM_MOD, but the delayed message is
						// CHECK_VIPER instead of START_VIPER.
						sendViperConnMessage(ViperConnTask.CHECK_VIPER, 1000);
					}
					break;
			}
		}
		
		
		return isSuccess;
	}
	
	// /--------------------------------------------------------------- TUNNEL LOOP METHODS
	
	/**
	 * Change tunnel state and communicate to the tunnel call back the new status
	 * @param new_state		Current tunnel status to be notified to the callback
	 * @see		SelsalinTunnelEvent.SelsalinTunnel_status
	 * 
	 */
	public void changeTunnelState(SelsalinTunnel_status new_state){
		Log.d("SelsalinVipDroid", "[TUNNEL] changeTunnelState: "+callback );
		if(callback != null) {
			callback.tunnelStateChanged(new_state);
		}		
	}
	
	/**
	 * Register the callback for tunnel status. With null this instance is registered.
	 */
	public void setTunnelCallback(SelsalinTunnelEvent _callback){
		Log.d("SelsalinVipDroid", "[TUNNEL] setTunnelCallback - BEFORE:" + callback+ " AFTER:" + _callback);
		if(_callback == null) {
			// With null, tunnel states go to tunnelStateChanged in this engine, which handles the
			// MUG channels.
			callback = this;
		} else {
			callback = _callback;
		}
		
	}
	
	// /-------------------------------------------------------------- TUNNEL HANDLER
	
	/**
	 * Creates the tunnel handler if needed and inits its interface with the vip address,
	 * sub address and extender setting of the current unit
	 */
	public void initTunnelHanlder(){
		// Create only if null
		if(_tunnelHandler == null) {
			Log.i("SelsalinVipDroid", "[TUNNEL] Initing tunnel handler loop");
			_tunnelHandler= new SelsalinTunnel();
		}
		

		Log.d("SelsalinTUNNEL", "[TUNNEL] nativeInitSelsalinTunnelItf() in TUNNEL LOOP with default values...");
		// set default values
		_tunnelHandler.nativeInitSelsalinTunnelItf(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr(), UiUnitSettings.getUseVipExtender());
	}
	
	/**
	 * Starts tunnel loop
	 */
	public void playTunnelHandler() {
		Log.i("SelsalinVipDroid", "[TUNNEL] Starting tunnel handler loop: "+_tunnelHandler);
		if(_tunnelHandler != null) {
			_tunnelHandler.startTunnelLoop();
			
			try {
	        	// Short pause after starting the loop
	    			Thread.sleep(200);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
		}		
	}
	
	/**
	 * Gets the tunnel handler
	 * @return		the tunnel handler, null if not initialized
	 */
	public SelsalinTunnel getTunnelHandler() {
	    return _tunnelHandler;
    }
		
	
	// /----------------------------------------------------------- INTERNAL CONTEXT METHODS
	
	/**
	 * Sets the current UI handler 
	 * @param	handler	the UI handler to be set
	 */
	public static void setCurrentHandler(Handler handler) {
		_current_handler = handler;
	}
	
	/**
	 * Sends a message to the handler with specified value that will be read by the activity at state change
	 * @param	msg_key		The message code to be sent to the handler
	 */
	public static void sendMessageToHandler(String msg_key) {
		SelsalinEngine.sendMessageToHandler(msg_key, "");
	}
	
	/**
	 * Sends a message to the handler with specified value that will be read by the activity at state change
	 * @param	msg_key		The message code to be sent to the handler
	 * @param	txt			The parameter for the handler message
	 */
	public static void sendMessageToHandler(String msg_key, String txt) {
		// Without a registered handler the message is dropped.
		if(_current_handler != null) {
			
			Message msg = _current_handler.obtainMessage();
			Bundle bundle = new Bundle();
			// The bundle holds one entry: the message code as key and txt as value, empty by
			// default.
			bundle.putString(msg_key, txt);
			msg.setData(bundle);
			_current_handler.sendMessage(msg);	
		}
	}
	
	
	// /----------------------------------------------------- SIGNALING METHODS
	
	/**
	 * Inits signaling
	 */
	public void createSignalingHandler(){
		Log.d("SelsalinVipDroid", "[PWM] createSignalingHandler called");
		
		// Reset the tunnel interface before starting the signaling loop
		if(_tunnelHandler != null) {
			// The tunnel interface is re-inited with the current unit settings before signaling is
			// created and started, in that order.
			Log.d("SelsalinVipDroid", "[PWM] createSignalingHandler - resetting tunnel interface");
			_tunnelHandler.nativeInitSelsalinTunnelItf(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr(), UiUnitSettings.getUseVipExtender());
		}
		
		initSignalingHanlder();
		playSignalingHandler();	
	}
	
	/**
	 * Inits signaling
	 */
	public void initSignalingHanlder(){		
		if(_signalingHandler == null) {
			Log.i("SelsalinVipDroid", "[PWM] Initing signaling handler loop");
			_signalingHandler = new SelsalinSignaling();
			_signalingHandler.addSignlingEventListener(_sigListener);
		}		
		
		// The CSP stack is initialised on every call, but only when the extender is not used.
		if(!UiUnitSettings.getUseVipExtender()) {
			_signalingHandler.nativeInitCspStack();			
		} 		
	}
	
	/**
	 * Starts the signaling loop
	 */
	public void playSignalingHandler() {		
		Log.i("SelsalinVipDroid", "[PWM] Starting signaling handler loop");
		if(_signalingHandler != null) {
			_signalingHandler.startSignalingLoop(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr());
		}		
	}
	
	/**
	 * Gets the signaling instance
	 * @return		the signaling instance
	 */
	public SelsalinSignaling getSignalingHandler() {
		// Create it if it has not 
		if(_signalingHandler == null) {
			// Getting the handler has a side effect: the first call resets the tunnel interface,
			// creates signaling and starts its loop.
			createSignalingHandler();
		}
		return _signalingHandler;
	}
	
	/**
	 * Stops signaling
	 */
	public void stopSignalingHandler(){
		Log.i("SelsalinVipDroid", "[PWM] Stopping signaling handler loop");
		if(_signalingHandler != null) {
			_signalingHandler.stopSignalingLoop();
			// After a stop, the next getSignalingHandler call creates and starts a new loop.
			_signalingHandler = null;
		}		
	} 
	
	/**
	 * Gets if the device is a tablet or not (for layout resource change)
	 * @return		with true if the device is a tablet
	 */
	public boolean getIsTabletDevice() {		
		return _isTabletDevice;
	}
	
	/**
	 * Sets the flag for tablet device detection. 
	 */
	public void setIsTabletDevice(boolean _isTabletDevice) {
		this._isTabletDevice = _isTabletDevice;
	}
	
	/**
	 * Remote device capability getter
	 * @return		the precedently set device capability
	 */
	public ArrayList<Integer> getDeviceCapability() {
		return _deviceCapability;
	}
	
	/**
	 * Replay if peer device is video capable, otherwise return false
	 * @return Boolean
	 */
	public boolean isPeerVideoCapable() {
		/** model control varibale **/
		boolean videoFlag = false;
		
		/** Video controll **/		
		if(_deviceCapability != null) {
			int cnt = 0;
			int max = _deviceCapability.size();

			while(cnt < max) {
				Integer obj = _deviceCapability.get(cnt);
				// Entries are compared for equality, not as bit flags. An entry of 10 matches none
				// of 8, 2 or 16.
				if(obj.intValue() == SelsalinSignaling.CAPAB_VIDEO_SRC) {
					videoFlag = true;
					break;
				}
				cnt++;
			}
		}
		
		return videoFlag;
	}
	/**
	 * Replay if peer device is audio capable, otherwise return false
	 * @return Boolean
	 */
	public boolean isPeerAudioCapable() {
		/** Model control variable **/
		boolean audioFlag = false;
		
		/** Audio controll **/		
		if(_deviceCapability != null) {
			int cnt = 0;
			int max = _deviceCapability.size();

			while(cnt < max) {
				Integer obj = _deviceCapability.get(cnt);
				if(obj.intValue() == SelsalinSignaling.CAPAB_AUDIO_SRC) {
					audioFlag = true;
					break;
				}
				cnt++;
			}
		}
		
		return audioFlag;
	}
	
	/**
	 * Replay if peer device is open door capable, otherwise return false
	 * @return		Boolean
	 */
	public boolean isPeerOpenDoorCapable() {
		boolean openFlag = false;
		
		/** Open door controll **/
		if(_deviceCapability != null) {
			int cnt = 0;
			int max = _deviceCapability.size();

			while(cnt < max) {
				Integer obj = _deviceCapability.get(cnt);
				if(obj.intValue() == SelsalinSignaling.CAPAB_OPENDOOR) {
					openFlag = true;
					break;
				}
				cnt++;
			}
		}
		
		return openFlag;
	}
	
	public String getPeerVipAddress() {
		return _peerVipAddress;
	}
	
	public String getPeerVipSubAddress() {
		return _peerVipSubAddr;
	}
	
	/**
	 * Writing of preference for exit or background
	 * @param isExit
	 */
	public void writeExitOrBackgroundPreference(boolean isExit) {		
		// Preference for exit
		SharedPreferences settings = getCurrentCtx().getSharedPreferences(PREF_EXIT_DATA, 0);
	    SharedPreferences.Editor exitEditor = settings.edit();	    
	    exitEditor.putBoolean("exit_status", isExit);
	    Log.i("SelsalinVipDroid", "Write PREF_EXIT_DATA:"+isExit);
	    exitEditor.commit();
	}
	
	/**
	 * Reading of preference for exit or background
	 * @return boolean
	 */
	public boolean readExitOrBackgroundPreference() {		
		SharedPreferences settings = getCurrentCtx().getSharedPreferences(PREF_EXIT_DATA, 0);
		// Returns false when the value was never written.
		boolean isExit = settings.getBoolean("exit_status", false);
		return isExit;
	}
	
	/*
	 * Preference for reference measure (width if landscape, height otherwise):
	 *  1) return saved value if measure received is not bigger than current
	 *  2) save and return received value as new reference if measure is bigger than current
	 *  The saved value is 0 if never written.
	 */
	public int saveRefMeasure(int measure, boolean landscape) {		
		// Width and height are kept under separate keys. Example: stored 0, measure 720 saves and
		// returns 720; a later 600 returns 720 and writes nothing.
		SharedPreferences settings = getCurrentCtx().getSharedPreferences(PREF_REF_DATA, 0);
		
		// Read current saved value
		int prevMeasure = 0;
		if(landscape) {
			prevMeasure = settings.getInt("ref_w", 0);
		} else {
			prevMeasure = settings.getInt("ref_h", 0);
		}

		// Write if biggest and replace return value
		if(measure > prevMeasure) {
			SharedPreferences.Editor exitEditor = settings.edit();
			if(landscape) {
				exitEditor.putInt("ref_w", measure);
			} else {
				exitEditor.putInt("ref_h", measure);
			}
			exitEditor.commit();
			
			prevMeasure = measure;
		}
		
		return prevMeasure;
	}
	
	/**
	 * Keeps the largest value, under its own keys, using the same rule as saveRefMeasure.
	 */
	public int saveMinRefMeasure(int measure, boolean landscape) {		
		SharedPreferences settings = getCurrentCtx().getSharedPreferences(PREF_REF_DATA, 0);
		
		// Read current saved value
		int prevMeasure = 0;
		if(landscape) {
			prevMeasure = settings.getInt("ref_min_w", 0);
		} else {
			prevMeasure = settings.getInt("ref_min_h", 0);
		}

		// Write if biggest and replace return value
		if(measure > prevMeasure) {
			SharedPreferences.Editor exitEditor = settings.edit();
			if(landscape) {
				exitEditor.putInt("ref_min_w", measure);
			} else {
				exitEditor.putInt("ref_min_h", measure);
			}
			exitEditor.commit();
			
			prevMeasure = measure;
		}
		
		return prevMeasure;	}
	
	/**
	 * Same largest-value rule as saveRefMeasure, with separate keys.
	 */
	public int saveRefInnMeasure(int measure, boolean landscape) {	
		SharedPreferences settings = getCurrentCtx().getSharedPreferences(PREF_REF_DATA, 0);
		
		// Read current saved value
		int prevMeasure = 0;
		if(landscape) {
			prevMeasure = settings.getInt("ref_inn_w", 0);
		} else {
			prevMeasure = settings.getInt("ref_inn_h", 0);
		}

		// Write if biggest and replace return value
		if(measure > prevMeasure) {
			SharedPreferences.Editor exitEditor = settings.edit();
			if(landscape) {
				exitEditor.putInt("ref_inn_w", measure);
			} else {
				exitEditor.putInt("ref_inn_h", measure);
			}
			exitEditor.commit();
			
			prevMeasure = measure;
		}
		
		return prevMeasure;
	}
	
	
	/**
	 * Acquire wifi lock for keeping wifi at its best performance during tunnel (from background)
	 */
	public void acquireWifiLock() {
		if (SelsalinGlobals.appContext == null) {
			Log.w("SelsalinVipDroid", "SelsalinGlobals.appContext is NULL");
			return;
		}
		
		// Releasing first means only one lock object is kept, and the previous one is not left
		// held.
		this.releaseWifiLock();
		
		try {
			/* Max performance on wifi, if available */
			int WIFI_MODE = WifiManager.WIFI_MODE_FULL;
			try {
				Class mWifiManager = WifiManager.class;
				Field wifiLock = mWifiManager.getField("WIFI_MODE_FULL_HIGH_PERF");
				WIFI_MODE = wifiLock.getInt(null);
			} catch (Exception e) {
				Log.w("SelsalinBACKGROUND", "[BG] MODE WIFI_MODE_FULL_HIGH_PERF NOT AVAILABLE");
			}
			WifiManager wm = (WifiManager) SelsalinGlobals.appContext.getSystemService(Context.WIFI_SERVICE);
			wifiLockFull = wm.createWifiLock(WIFI_MODE, "SelsalinWifiFullLock");
			// Not reference counted, so one release frees it however many times it was acquired.
			wifiLockFull.setReferenceCounted(false);
			wifiLockFull.acquire();
			
			Log.i("SelsalinBACKGROUND", "[BG] WifiLock FULL acquired ["+WIFI_MODE+"] ("+wifiLockFull.toString()+")!");
		} catch (Exception e) {
			Log.e("SelsalinVipDroid", "Unable to acquire multicast lock ! ErrorMessage:"+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Release the wifi lock
	 */
	public void releaseWifiLock() {
		if ((wifiLockFull != null) && (wifiLockFull.isHeld())) { 
			wifiLockFull.release();
			Log.i("SelsalinBACKGROUND", "[BG] Wifi LOCK RELEASE ("+wifiLockFull.toString()+")!");
		}
		wifiLockFull = null;
	}
	
	/**
	 * Check whether wifi lock is still active or not
	 */
	public boolean isWifiLockHeld() {
		if(wifiLockFull != null) {
			Log.i("SelsalinBACKGROUND", "[BG] Wifilock object: "+wifiLockFull.toString());
			return wifiLockFull.isHeld();
		}
		
		Log.w("SelsalinBACKGROUND", "[BG] Wifilock object not created!");
		return false;
	}

	/**
	 * Acquire multicast lock for keeping multicast data activated from background
	 */
	public void acquireMulticastLock() {
		if (SelsalinGlobals.appContext == null) {
			Log.w("SelsalinVipDroid", "SelsalinGlobals.appContext is NULL");
			return;
		}
		
		releaseMulticastLock();	
		
		WifiManager wm = (WifiManager) SelsalinGlobals.appContext.getSystemService(android.content.Context.WIFI_SERVICE);
		mlock = wm.createMulticastLock("SelsalinMulticastLock");
		mlock.setReferenceCounted(false);
		mlock.acquire();
		
		Log.i("SelsalinBACKGROUND", "[BG] Multicast LOCK ACQUIRED ("+mlock.toString()+")!");
	}
	
	/**
	 * Release the multicast lock
	 */
	public void releaseMulticastLock() {
		if ((mlock != null) && (mlock.isHeld())) { 
			mlock.release();
			Log.i("SelsalinBACKGROUND", "[BG] Multicast LOCK RELEASE ("+mlock.toString()+")!");
		}
		mlock = null;
	}
	
	/**
	 * Check if multicast lock is still active or not
	 */
	public boolean multicastHeld() {
		// Returns false for a lock object that exists but is no longer held.
		if((mlock != null) && (mlock.isHeld())) {
			Log.i("SelsalinBACKGROUND", "[BG] Multicast object: "+mlock.toString());
			return mlock.isHeld();
		}
		
		Log.w("SelsalinBACKGROUND", "[BG] Multicast object not created!");
		return false;
	}
	
	/**
	 * Acquire a screen dim wake lock that also wakes the device up
	 */
	public void acquireWakeLock() {
		if (SelsalinGlobals.appContext == null) {
			Log.w("SelsalinVipDroid", "SelsalinGlobals.appContext is NULL");
			return;
		}
		releaseWakeLock();
		PowerManager pm = (PowerManager) SelsalinGlobals.appContext.getSystemService(Context.POWER_SERVICE);
		// Wakes the device on acquire, and the screen stays on for a while after release.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SelsalinWakeLock");
		wakeLock.acquire();
		Log.i("SelsalinBACKGROUND", "[BG] WakeLock acquired: "+wakeLock.toString());
	}
	
	/**
	 * Release the wake lock
	 */
	public void releaseWakeLock() {
		if ((wakeLock != null) && (wakeLock.isHeld())) { 
			wakeLock.release();
			Log.i("SelsalinBACKGROUND", "[BG] Wake LOCK RELEASE ("+wakeLock.toString()+")!");
		}
		wakeLock = null;
	}
	
	/**
	 * Acquire CPU lock to keep the Cpu awake, in order to be able to keep comunication going
	 * also when app is running in background
	 */
	public void acquireCPULock() {
		if (SelsalinGlobals.appContext == null) {
			Log.w("SelsalinVipDroid", "SelsalinGlobals.appContext is NULL");
			return;
		}
		// acquireWakeLock and acquireCPULock share one field, so each replaces the lock the other
		// took.
		releaseWakeLock();
		
		
		PowerManager pm = (PowerManager) SelsalinGlobals.appContext.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SelsalinWakeLock");
		wakeLock.acquire();
		Log.i("SelsalinBACKGROUND", "[BG] CPU WakeLock acquired: "+wakeLock.toString());
	}
	
	/** 
	 * Sets the current activity context
	 * @param context	the current activity handled by the UI
	 */
	public static void setCurrentActivityCtx(Context context) {
		_current_activity_context = context;
	}
	
	/**
	 * Retrieves the current activity context
	 */
	public static Context getCurrentActivityCtx() {
		return _current_activity_context;
	}
	
	/** 
	 * Sets or updates the current context
	 * @param context	the current context
	 */
	public static void setCurrentCtx(Context context) {
		_current_context = context;
	}
	
	/**
	 * Retrieves the current context
	 */
	public static Context getCurrentCtx() {
		return _current_context;
	}
	
	/**
	 * Set the activity handler
	 */
	public static void setActivityHandler(ItfUISignalingHandler activity) {
		_activity = activity;
	}
	
	// /----------------------------------------------------------------------- TUNNEL EVENTS

	/**
	 * Method that handles the event derived from Tunnel status changed (callback)
	 * @param new_state 
	 */
	public void tunnelStateChanged(SelsalinTunnel_status new_state) {		
		Log.i("SelsalinMUG", "[MUG] Engine tunnelStateChanged with state: "+new_state);
		switch (new_state) {
			case TUNNEL_CONNECTION:
				if(UiUnitSettings.getIsMug()) {
					Log.d("SelsalinTUNNEL", "[MUG] Tunnel aperto!!!");
					
					// Create MUG info channel
					int result = SelsalinEngine.getInstance().getTunnelHandler().createMugInfoChannel();
					
					// Alert wrong result
					if(result < 0) {
						// A negative result stops the connection through refreshViperConn, so the
						// stop is skipped when no units are configured.
						Log.w("SelsalinTUNNEL", "[MUG] MUG InfoChannel not created!!!");
						// Stop the connection
						SelsalinEngine.getInstance().refreshViperConn(ReasonOfRefreshRequest.APP_EXIT);
					}
				}
				break;
			case TUNNEL_INFO:
				if(UiUnitSettings.getIsMug()) {
					String token = UiUnitSettings.getMugToken();
					// Only a non-empty token starts authentication. A token of only spaces passes
					// this check and is sent empty after trim.
					if((token != null) && (token.length() > 0)) {
						Log.d("SelsalinTUNNEL", "[MUG] Eseguo nuova autenticazione tramite token");
						SelsalinEngine.getInstance().getTunnelHandler().createMugUautChannel(UiUnitSettings.getMugToken().trim());				
					} else {
						Log.d("SelsalinTUNNEL", "[MUG] Devo eseguire l'accesso per ottenere il token MUG di autenticazione in engine");
						
						Intent adminActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
						adminActivity.putExtra("ACTIVITY_ARG_ITEM_ID", MugActivity.MUG_USER_CONTENT);
						// Without a main-activity context the login screen is not opened and
						// nothing else happens.
						if(SelsalinUIMain.mContext != null) {
							SelsalinUIMain.mContext.startActivity(adminActivity);	
						} 
					}
				}
				break;
			default:
				Log.i("SelsalinMUG", "[MUG] Engine DEFAULT - tunnelStateChanged with state: "+new_state);
				break;
		}		
		
	}
	
}
