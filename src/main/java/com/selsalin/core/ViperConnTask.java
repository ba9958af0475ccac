/*
 * Runs a Looper thread that drives a tunnel connection through the states NONE, OPENING, OPEN,
 * CLOSING and CLOSED. run() notifies the callback, builds mHandler on its own thread and blocks in
 * Looper.loop. Integer commands sent through sendMessageToHandler are handled one at a time on
 * that thread. START_VIPER, CHECK_VIPER and STOP_VIPER each pick an action from viper_status, and
 * DESTROY_VIPER ends the loop so run can report ViperConnStopped. The open, add-task, close and
 * check routines each hold the connLock semaphore while they work, and they share connectionRetry
 * and cspStackJustInitialized across calls.
 */
package com.selsalin.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.core.event.ViperConnCallback;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class ViperConnTask extends TimerTask {

	/**
	 * Receives ViperConnStarted when run begins and ViperConnStopped after the loop ends; it may
	 * be null, and both calls check for that.
	 */
	private ViperConnCallback callback = null;

    /**
     * Stays null until run creates it on the task's thread, so sendMessageToHandler drops any
     * command issued before run starts.
     */
    public Handler mHandler;

    // machine state
    public enum ViperConn_status {

		NONE,	// When the thread is created
		/**
		 * START_VIPER sets OPENING before openViperConn runs, and openViperConn then leaves the
		 * state at OPEN or CLOSED.
		 */
		OPENING,
		OPEN,
		CLOSING,
		CLOSED
	}

    /**
     * Codes for msg.what, matched by the switch in handleMessage; any other value goes to the
     * default branch.
     */
    public static final int START_VIPER = 1; // START CONNECTION
    public static final int STOP_VIPER = 3; // STOP CONNECTION
    public static final int CHECK_VIPER = 2; // CHECK CONNECTION
    public static final int DESTROY_VIPER = 4; // DESTROY THREAD

    /**
     * Counts failed opens in a row, e.g. three failures leave 3; a successful open, or a check
     * whose local address resolves, sets it back to 0.
     */
    private int connectionRetry = 0;

    /**
     * While false, each open or check re-initialises the tunnel and signaling handlers and the CSP
     * stack; it becomes true after signaling is first played or after a check, and nothing here
     * sets it false again.
     */
    private boolean cspStackJustInitialized = false;

    /**
     * Fair semaphore with one permit; openViperConn, addTaskViperConn, closeViperConn and
     * checkViperConn each acquire it on entry and release it on every path out.
     */
    Semaphore connLock = new Semaphore(1, true);

    /**
     * Read and written by the handler code on the task thread, and by the open and check routines
     * it calls.
     */
    private ViperConn_status viper_status = ViperConn_status.NONE;

    public ViperConnTask(ViperConnCallback _callback) {

		callback = _callback;
		// Starting in NONE lets the first START_VIPER or CHECK_VIPER be accepted.
		viper_status = ViperConn_status.NONE;
	}

    /**
     * Returns the number of consecutive failed opens since the last reset.
     */
    public int getConnectionRetry() {
        return connectionRetry;
    }

	/**
	 * The lint warning is suppressed because the Handler is an anonymous inner class holding a
	 * reference to this task.
	 */
	@SuppressLint("HandlerLeak")
	public void run() {

		Log.d("SelsalinTUNNEL", "[ViperConnTask] RUN started");

	    if (callback != null) {
			callback.ViperConnStarted(); // notify service that ViperConnOpen is started.
		}

		// Must come before new Handler(), which binds to the calling thread's Looper;
		// Looper.prepare throws if this thread already has one, so run works once per thread.
		Looper.prepare();

		mHandler = new Handler() {

			public void handleMessage(Message msg) {

				Log.d("SelsalinTUNNEL", "[ViperConnTask] handleMessage: " + msg.what + " in state: " + viper_status);

				switch (msg.what) {

                    case START_VIPER:
                        // The push flags are cleared on every START_VIPER, even when the state
                        // leads to addTaskViperConn.
                        MugDatabase.push_channel_exists = false;
                        MugDatabase.push_service_present = false;

                        // From NONE, CLOSING or CLOSED a full open is attempted; when already
                        // OPENING or OPEN, only the MUG login step in addTaskViperConn runs.
                        if (viper_status == ViperConn_status.NONE
                                || viper_status == ViperConn_status.CLOSING
                                || viper_status == ViperConn_status.CLOSED) {

                            // !!! change status before opening, it could happend that open is too fast
                            viper_status = ViperConn_status.OPENING;
                            openViperConn();

                        }else if (viper_status == ViperConn_status.OPENING
                        || viper_status == ViperConn_status.OPEN){

                            addTaskViperConn();

                        } else{
                            Log.d("SelsalinTUNNEL", "[ViperConnTask] START_VIPER in state: " + msg.what + " - NOTHING TO DO!");
                        }
                        break;

 					case CHECK_VIPER:

						// Only accepted while not open; for example, a CHECK_VIPER arriving in
						// OPEN is logged and ignored.
						if( viper_status == ViperConn_status.NONE
						|| viper_status == ViperConn_status.CLOSING
						|| viper_status == ViperConn_status.CLOSED) {

							checkViperConn();
						} else {
							Log.d("SelsalinTUNNEL", "[ViperConnTask] CHECK_VIPER in state: " + msg.what + " - NOTHING TO DO!");
						}
						break;

                    // only to close Signaling and Tunnel but not the Looper
                    case STOP_VIPER:

                        // The state is set to CLOSED after closeViperConn returns whatever
                        // happened inside it, so a later START_VIPER opens again; the Looper keeps
                        // running.
                        if( viper_status == ViperConn_status.OPENING
						|| viper_status == ViperConn_status.OPEN) {

							closeViperConn();
			    			viper_status = ViperConn_status.CLOSED;

                        } else {
							Log.d("SelsalinTUNNEL", "[ViperConnTask] STOP_VIPER in state: " + msg.what + " - NOTHING TO DO!");
						}
						break;

                    // destroy thread
					case DESTROY_VIPER:

						Log.d("SelsalinTUNNEL", "[ViperConnTask] CLOSED LOOPER!");
						// quit lets Looper.loop return once this message is done, so run goes on
						// to ViperConnStopped; the message then falls through to the base
						// handleMessage.
						Looper looper = Looper.myLooper();
						if (looper != null) {
							looper.quit();
						}
						// continue in the following default

                    default:
                    	super.handleMessage(msg);
				}
        	}
		};

		Log.d("SelsalinTUNNEL", "[ViperConnTask] BEFORE loop");
		Looper.loop(); // blocks until DESTROY_VIPER quits the looper
		Log.d("SelsalinTUNNEL", "[ViperConnTask] AFTER loop");

		// Reached only after the Looper has quit.
		if (callback != null) {
			callback.ViperConnStopped(); // notify service that ViperConnOpen is stopped.
		}

		Log.d("SelsalinTUNNEL", "[ViperConnTask] RUN finished");
	}

    // (START)
	private void openViperConn() {

		// Opens the connection if the device has a connected network, otherwise shows RED and sets
		// CLOSED. On a failed core open it shows WHITE, increments connectionRetry, asks the
		// engine to refresh with EXT_NOT_FOUND and sets CLOSED. On success it plays the tunnel
		// handler, starts signaling if allowed, resets the retry count, sets TUNNEL_CONNECTION and
		// moves to OPEN.
		Log.d("SelsalinTUNNEL", "[openViperConn] Open Viper Called");

		boolean res = false;

        try {
            connLock.acquire();
            Log.d("SelsalinTUNNEL", "[openViperConn] Mutex Acquired");
        } catch (InterruptedException e) {
            Log.w("SelsalinTUNNEL", "[openViperConn] Error acquiring semaphore");
        }

		ConnectivityManager cm =
				(ConnectivityManager) SelsalinGlobals.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when there is no default network, which takes the last
		// else branch.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
            if (info.isConnected())
            {
				Log.d("SelsalinTUNNEL", "[openViperConn] Connection Available");

				// set notification bar state
				StatusNotification.notify(StatusNotification.Selsalin_status.CYAN_STATE);

				// The handlers and CSP stack are set up only until signaling has been played once,
				// so repeated opens after that reuse them.
				if (!cspStackJustInitialized) {
					SelsalinEngine.getInstance().initTunnelHanlder();
					SelsalinEngine.getInstance().initSignalingHanlder();
				 	SelsalinEngine.getInstance().getSignalingHandler().nativeInitCspStack();
				}

				// Tries the local address on Wi-Fi, then the remote one; false also covers the
				// settings-screen case.
				res = openViperConnCore(info);
				if (!res) {

					// set notification bar state
					StatusNotification.notify(StatusNotification.Selsalin_status.WHITE_STATE);

					connectionRetry++;

					Log.d("SelsalinTUNNEL", "[openViperConn] Extender Not Found ... Rischedulo Connessione");
					// reschedule connection
					SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.EXT_NOT_FOUND);
					// change UI status
					SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.NO_TUNNEL_CONNECTION);
                    viper_status = ViperConn_status.CLOSED;

				}else{

                    Log.d("SelsalinTUNNEL", "[openViperConn] Registered into Extender");

                    // START T_txTUNNEL only if connection is ok
                    SelsalinEngine.getInstance().playTunnelHandler();

					String tmp_token = UiUnitSettings.getMugToken();
					// Signaling may start when a MUG token is present or MUG mode is off; e.g. MUG
					// mode with an empty token skips signaling yet still ends in OPEN.
					if ((tmp_token != null && tmp_token.length() != 0) || !UiUnitSettings.getIsMug()) {

						// Signaling is played only the first time; later successful opens just
						// show YELLOW.
						if (!cspStackJustInitialized) {

							// Start Selsalin CSP Signaling
							SelsalinEngine.getInstance().playSignalingHandler();

							cspStackJustInitialized = true;
							Log.d("SelsalinTUNNEL", "[openViperConn] Registered into Extender ");
						}else{

							// set notification bar state
							StatusNotification.notify(StatusNotification.Selsalin_status.YELLOW_STATE);

							Log.d("SelsalinTUNNEL", "[openViperConn] Already registered into Extender ");
						}

					}else{
						Log.d("SelsalinTUNNEL", "[openViperConn] TOKEN NOT GET YeT");
                    }

                    connectionRetry = 0;

					// change UI status
                    SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_CONNECTION);

					// Clears the flag that closeViperConn sets to true before closing channels.
					SelsalinEngine.getInstance().wish_tunnel_exit = false;
			    	viper_status = ViperConn_status.OPEN;

					Log.d("SelsalinTUNNEL", "[openViperConn] Apertura Tunnel Completata ");
				}

            }
            else
            {
				Log.d("SelsalinTUNNEL", "[openViperConn] Connection Available but Not Connected");
				// set notification bar state
				StatusNotification.notify(StatusNotification.Selsalin_status.RED_STATE_ONLY_MSG);
				// No connection found.
				viper_status = ViperConn_status.CLOSED;
            }
        }
        else
        {
			Log.d("SelsalinTUNNEL", "[openViperConn] Connection NOT Available");
			// set notification bar state
			StatusNotification.notify(StatusNotification.Selsalin_status.RED_STATE_ONLY_MSG);
            // No connection found.
			viper_status = ViperConn_status.CLOSED;
        }

		// Released on the success, failure and no-network paths alike.
		connLock.release();
		Log.d("SelsalinTUNNEL", "[openViperConn] Mutex Released");
	}

    // (START) task to send MUG
    private void addTaskViperConn() {

        // Only acts in MUG mode while no MugActivity is showing: with a non-empty token it does
        // nothing, otherwise it launches MugActivity with the MUG user content so the user can log
        // in for a token.
        Log.d("SelsalinTUNNEL", "[addTaskViperConn] Open Viper Called");

        try {
            connLock.acquire();
            Log.d("SelsalinTUNNEL", "[addTaskViperConn] Mutex Acquired");
        } catch (InterruptedException e) {
            Log.w("SelsalinTUNNEL", "[addTaskViperConn] Error acquiring semaphore");
        }
        if (UiUnitSettings.getIsMug()
                && MugActivity.me == null) {

            Log.d("SelsalinTUNNEL", "[addTaskViperConn] Tunnel già aperto!!!");

            // AdminActivity --> ADMIN --> Login MUG
            String token = UiUnitSettings.getMugToken();
            if (token != null && token.length() > 0) {

                Log.d("SelsalinTUNNEL", "[addTaskViperConn] NOTHING TO DO");
            } else {
                Log.d("SelsalinTUNNEL", "[addTaskViperConn] Devo eseguire l'accesso per ottenere il token MUG di autenticazione");

                // The intent is built with the application context but started through
                // SelsalinUIMain.mContext.
                Intent adminActivity = new Intent(SelsalinGlobals.appContext, MugActivity.class);
                adminActivity.putExtra("ACTIVITY_ARG_ITEM_ID", MugActivity.MUG_USER_CONTENT);
                SelsalinUIMain.mContext.startActivity(adminActivity);
            }
        }

        connLock.release();
        Log.d("SelsalinTUNNEL", "[addTaskViperConn] Mutex Released");
    }

    // (STOP)
    private void closeViperConn() {

        // Stops signaling first, then the tunnel. While t_lowpower is non-null and
        // mono_task_stopped is true it polls every 100 ms, so it can block the handler thread for
        // a long time. It then closes the five MUG channels and stops the tunnel loop.
        // viper_status is left for the caller to set.
        Log.d("SelsalinTUNNEL", "[closeViperConn] Close Viper Called");

        try {
            connLock.acquire();
            Log.d("SelsalinTUNNEL", "[closeViperConn] Mutex Acquired");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (SelsalinEngine.getInstance().getSignalingHandler() != null) {
            // Stop Signaling Loop
            SelsalinEngine.getInstance().getSignalingHandler().stopSignalingLoop();

            // Stop Signaling Task
            while (SelsalinEngine.getInstance().getSignalingHandler().t_lowpower != null
                    && SelsalinSignaling.mono_task_stopped) {
                try {
                    Log.i("SelsalinTUNNEL", "[ViperConnClose] wait 100ms until Signaling is closed");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("SelsalinTUNNEL", "[ViperConnClose] Signaling is closed");
        }

        if (SelsalinEngine.getInstance().getTunnelHandler() != null) {

            // ############################################### MUG ###############################################
            // Chiusura dei canali MUG
            SelsalinEngine.getInstance().wish_tunnel_exit = true;
            SelsalinEngine.getInstance().getTunnelHandler().closeMugUcfgChannel();
            SelsalinEngine.getInstance().getTunnelHandler().closeMugUadmChannel();
            SelsalinEngine.getInstance().getTunnelHandler().closeMugUautChannel();
            SelsalinEngine.getInstance().getTunnelHandler().closeMugInfoChannel();
            SelsalinEngine.getInstance().getTunnelHandler().closeMugPushChannel();
            // ############################################### MUG ###############################################

            // SPEGNIMENTO DEL COMPONENTE RESPONSABILE DEL TRASPORTO
            SelsalinEngine.getInstance().getTunnelHandler().stopTunnelLoop();

            Log.i("SelsalinTUNNEL", "[ViperConnClose] Tunnel is now closed");
        }

        Log.d("SelsalinTUNNEL", "[ViperConnClose] Chiusura Tunnel Completata ");

        connLock.release();
        Log.d("SelsalinTUNNEL", "[closeViperConn] Mutex Released");
    }

	// LOW LEVEL METHOD for open
	private boolean openViperConnCore(NetworkInfo info) {

        // Returns false at once while the current activity is UiSettings. On Wi-Fi the local
        // address is tried first, and success there sets isLocalNetConnection to true. Otherwise,
        // or if the local attempt fails or does not resolve, the remote address is tried. res adds
        // initSelsalinTunnel and, outside MUG mode, initSelsalinCtpChannel, and only 0 counts as
        // success: 0 and 0 give 0 and pass, while 0 and -1 give -1 and fail. startCallRun runs
        // before res is checked.
        Log.d("SelsalinTUNNEL", "[openViperConn] Viper tunnel opening");

		int res;

		// if already in settings activity
        if (SelsalinEngine.getCurrentActivityCtx() instanceof UiSettings) {

        	return false;
        }

        // Only a connected Wi-Fi network gets the local attempt; mobile data goes straight to the
        // remote address.
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)
        {
			//Connessione LAN

            // Check internal Addr
            String server_addr = ConnectivityInfo.getResolvedServerIp(false);

            Log.i("SelsalinSERVICE", "[ViperConnOpen] Trying connecting LOCALlY"
					+ " to Viper tunnel - " + server_addr);

        	// An empty string means the local address did not resolve, so the remote attempt
        	// follows.
        	if (server_addr.compareTo("") != 0) {

        		SelsalinEngine.getInstance().getTunnelHandler().nativeInitSelsalinTunnelItf(UiUnitSettings.getVipAddress(),
							 											UiUnitSettings.getVipSubaddr(),
										UiUnitSettings.getUseVipExtender());

        		SelsalinEngine.getInstance().getTunnelHandler().nativeInitSelsalinTunnelCreate(server_addr,
						ConnectivityInfo.getServerPort(false),
						ConnectivityInfo.getUdpServerPort(false));

        		// Start Selsalin Tunnel over Viper
                res = SelsalinEngine.getInstance().getTunnelHandler().initSelsalinTunnel();

                if (!UiUnitSettings.getIsMug()) {

                    // Start Selsalin Ctpplus command channel over Viper
                    res += SelsalinEngine.getInstance().getTunnelHandler().initSelsalinCtpChannel();

                    // create session Selsalin CallRun
                    SelsalinEngine.getInstance().getSignalingHandler().startCallRun(true);
                }

            	Log.i("SelsalinSERVICE", "[ViperConnOpen] LOCAL Viper Connection tunnel func res: " + res);

            	// A non-zero sum falls through to the remote attempt below rather than returning.
            	if (res == 0)
            	{
            		// set notification bar state
					StatusNotification.notify(StatusNotification.Selsalin_status.BLUE_STATE);

            		Log.i("SelsalinSERVICE", "[ViperConnOpen] LOCAL Viper Connection Finished");

                    SelsalinGlobals.isLocalNetConnection = true;

            		// notify viper connection succeeded
                	return true;
            	}
            	else
            	{
                    Log.w("SelsalinSERVICE", "[ViperConnOpen] LOCAL Viper Connection Failed");
                }
        	}
        }

        // Check external Addr
        String server_addr = ConnectivityInfo.getResolvedServerIp(true);

        Log.i("SelsalinSERVICE", "[ViperConnOpen] Trying connecting REMOTElly"
                + " to Viper tunnel - " + server_addr);

        if (server_addr.compareTo("") != 0) { // if resolved
           	
    		SelsalinEngine.getInstance().getTunnelHandler().nativeInitSelsalinTunnelItf(UiUnitSettings.getVipAddress(),
						 											UiUnitSettings.getVipSubaddr(),
									UiUnitSettings.getUseVipExtender());

    		SelsalinEngine.getInstance().getTunnelHandler().nativeInitSelsalinTunnelCreate(server_addr,
					ConnectivityInfo.getServerPort(true),
					ConnectivityInfo.getUdpServerPort(true));

    		// Start Selsalin receive tunnel over Viper
			res = SelsalinEngine.getInstance().getTunnelHandler().initSelsalinTunnel();

            if (!UiUnitSettings.getIsMug()) {

                // Start Selsalin Ctpplus command channel over Viper
                res += SelsalinEngine.getInstance().getTunnelHandler().initSelsalinCtpChannel();

                // create session Selsalin CallRun
                SelsalinEngine.getInstance().getSignalingHandler().startCallRun(true);
            }

        	Log.i("SelsalinSERVICE", "[ViperConnOpen] REMOTE Viper Connection tunnel func res: " + res);

        	if (res == 0)
        	{
        		// set notification bar state
				StatusNotification.notify(StatusNotification.Selsalin_status.BLUE_STATE);

        		Log.i("SelsalinSERVICE", "[ViperConnOpen] REMOTE Viper Connection Finished");

                // Records that the tunnel runs over the remote address.
                SelsalinGlobals.isLocalNetConnection = false;

        		// notify viper connection succeeded
            	return true;
        	}
        	else
        	{
            	Log.w("SelsalinSERVICE", "[ViperConnOpen] REMOTE Viper Connection Failed");
            	return false;
        	}
    	}    
    	// Reached only when the remote address did not resolve.
    	return false;
	}

	/**
	 * Unlike openViperConn, this makes no network or settings-screen check. The tunnel reception
	 * thread is started whatever initSelsalinTunnel returns.
	 */
	private void checkViperConn() {

		// Uses only the local address and does not set the tunnel interface from the unit
		// settings. connLock is released before viper_status and the UI state change on both
		// branches. connectionRetry is reset even when res is non-zero, so a failed check leaves
		// CLOSED with the count at 0.
		Log.d("SelsalinTUNNEL", "[checkViperConn] Check Viper connection");

        try {
            connLock.acquire();
            Log.d("SelsalinTUNNEL", "[checkViperConn] Mutex Acquired");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Check internal Addr
        String server_addr = ConnectivityInfo.getResolvedServerIp(false);

        if (server_addr.compareTo("") != 0) { // if resolved

            // The same one-time initialisation as in openViperConn, driven by the same flag.
            if (!cspStackJustInitialized) {

                SelsalinEngine.getInstance().initTunnelHanlder();
                SelsalinEngine.getInstance().initSignalingHanlder();

                // set Ip addresses
                SelsalinEngine.getInstance().getSignalingHandler().nativeInitCspStack();
            }

            // Init Viper Channel
            SelsalinEngine.getInstance().getTunnelHandler().nativeInitSelsalinTunnelCreate(server_addr,
					ConnectivityInfo.getServerPort(false),
					ConnectivityInfo.getUdpServerPort(false));

            // create connection viper
            int res = SelsalinEngine.getInstance().getTunnelHandler().initSelsalinTunnel();

            // Start Tunnel Reception thread
            SelsalinEngine.getInstance().playTunnelHandler();

            // Both branches log the same text; the only difference is that the first check marks
            // the stack as initialised.
            if (!cspStackJustInitialized) {
                cspStackJustInitialized = true;

                Log.d("SelsalinTUNNEL", "[checkViperConn] CHECK_MUG Registered into Extender ");
            }else{

                Log.d("SelsalinTUNNEL", "[checkViperConn] CHECK_MUG Registered into Extender ");
            }
            connectionRetry = 0;

            connLock.release();
            Log.d("SelsalinTUNNEL", "[checkViperConn] Mutex Released");

            // change UI status
            if (res == 0) {
                viper_status = ViperConn_status.OPEN;
                Log.i("SelsalinTUNNEL", "[checkViperConn] CHECK_MUG: TUNNEL_CONNECTION");
                SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_CONNECTION);
            } else {
                viper_status = ViperConn_status.CLOSED;
                Log.i("SelsalinTUNNEL", "[checkViperConn] CHECK_MUG: NO_TUNNEL_CONNECTION");
                SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.NO_TUNNEL_CONNECTION);
            }
        } else {
            // The lock is released here too, so the unresolved branch returns the permit before
            // changing the state.
            connLock.release();
            Log.d("SelsalinTUNNEL", "[checkViperConn] Mutex Released");
            viper_status = ViperConn_status.CLOSED;
            Log.i("SelsalinTUNNEL", "[checkViperConn] CHECK_MUG: NO_TUNNEL_CONNECTION due to missing ip resolution");
            SelsalinEngine.getInstance().changeTunnelState(SelsalinTunnelEvent.SelsalinTunnel_status.NO_TUNNEL_CONNECTION);
        }
    }

    /**
     * Queues the code for the task thread, where commands are handled in order; it does nothing
     * while mHandler is null.
     */
    public void sendMessageToHandler(int msg_key) {
	    if (mHandler != null) {
            Message msg = mHandler.obtainMessage(msg_key);
            mHandler.sendMessage(msg);
        }
    }
}
