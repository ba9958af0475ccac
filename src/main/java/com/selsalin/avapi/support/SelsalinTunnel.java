package com.selsalin.avapi.support;

import android.content.Context;
import android.util.Log;

import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.avapi.support.mug.cmd.ApartmentAdminAuthCmd;
import com.selsalin.avapi.support.mug.cmd.MugAdmCommand;
import com.selsalin.avapi.support.mug.cmd.MugUserCommand;
import com.selsalin.avapi.support.mug.cmd.PushCmd;
import com.selsalin.avapi.support.mug.cmd.ServerInfoCmd;
import com.selsalin.avapi.support.mug.cmd.SubproxyRegCmd;
import com.selsalin.avapi.support.mug.cmd.UserActivationCmd;
import com.selsalin.avapi.support.mug.cmd.UserAuthCmd;
import com.selsalin.avapi.support.mug.cmd.UserCfgCmd;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.ui.gui.UiSettings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the native tunnel loop, the echo watchdog and the MUG channels. The state moves from
 * NOT_INIT to READY in the constructor, to LOWPOWER when the loop task starts, and to STOPPED in
 * stopTunnelLoop.
 */
public class SelsalinTunnel {
	
	// Elementi di enum selsalinTunnelState
	private enum selsalinTunnelState 
		{NOT_INIT, READY, ERROR, LOWPOWER, STOPPED} 
	private selsalinTunnelState _state = selsalinTunnelState.NOT_INIT;
		
	// Encryption status per i canali
    public final static int ENCRYPTION_ON  = 1;
    public final static int ENCRYPTION_OFF = 2;
    
    // Canali disponibili nel TUNNEL
    public final static int UADM_CHANNEL = 1;
    public final static int UAUT_CHANNEL = 2;
    public final static int UCFG_CHANNEL = 3;
    public final static int INFO_CHANNEL = 4;
    public final static int SREG_CHANNEL = 5;
    public final static int PUSH_CHANNEL = 6;
    
    // Timeout di ricezione della risposta al comando ServerInfo (ms)
    private static final long SERVER_INFO_RESP_TIMEOUT = 5000L;
    
    // Timer per la gestione del loop del tunnel e dell'echo
    private Timer t_lowpower = null;    
    private Timer timerEcho = null;
    private Timer timerEchoState = null;
    /**
     * This counter is static, so it is shared by every instance. It is reset only after the third
     * failed retry.
     */
    public static int echoRetry = 0;
    
    // MUG Channels
	public static final String[] MUG_CFG_STATES = { "CLOSED", "OPENED", "AUTHED" };
    /**
     * UCFG tracks its state as a String, not an enum. It is compared with equals, so it must hold
     * one of the MUG_CFG_STATES values. Index 0 is CLOSED, 1 is OPENED and 2 is AUTHED.
     */
    private String mug_cfg_state = MUG_CFG_STATES[0];    
    public enum mugChannelState {CLOSED, OPENED, AUTHED};
    private mugChannelState mug_state      = mugChannelState.CLOSED;
    private mugChannelState sreg_state     = mugChannelState.CLOSED;
    private mugChannelState push_state     = mugChannelState.CLOSED;
    private mugChannelState mug_info_state = mugChannelState.CLOSED;
    private mugChannelState mug_user_state = mugChannelState.CLOSED;
    
    // Dichiarazione metodi jni
    public native int nativeGetEchoStatus();
    public native int  initSelsalinTunnel();
    public native void nativeSetTunnelJniEnv();
    public native void nativeInitSelsalinTunnelCreate(String pub_addr, int sip_port, int ctp_in_port);
    public native void nativeInitSelsalinTunnelItf(String pub_addr, String joinMcastIpAddress, boolean forcePublicLan);
    public native void stackSelsalinTunnelLoopStart();
    public native int  initSelsalinCtpChannel();
    public native int  closeSelsalinCtpChannel();
    public native int  startSelsalinChannel(int chid, int encrypted);
    public native int  stopSelsalinChannel(int chid);
    public native void stackSelsalinTunnelLoopStop();
    public native int  nativeSendChannelCommand(int chid, String cmd); 
    public native void nativeSendEchoTunnel();
    
	// Costruttore
	public SelsalinTunnel() {
		Log.i("SelsalinTUNNEL", "[TUNNEL] SelsalinTunnel instance created");
		
		// Inizializza le JNI
		SelsalinGlobals.LoadNativeLibraries();
		
		// Salva i puntatori per l'accesso alle JNI (in C)
		nativeSetTunnelJniEnv();

        // Passa in stato READY
		_state = selsalinTunnelState.READY;
	}
	
	public boolean isTunnelActive() {
		// This is true only while the loop task has set LOWPOWER. READY and STOPPED both count as
		// inactive.
		return (_state == selsalinTunnelState.LOWPOWER);
	}
	
	/**
	 * Does nothing while t_lowpower is non-null. The loop task and stopTunnelLoop both clear it,
	 * so the loop can be registered again afterwards.
	 */
	public void startTunnelLoop() {
		Log.i("SelsalinTUNNEL","[TUNNEL] TunnelLoop started");
		// Se non c'è già una registrazione del loop (attualmente in execute)...
		if (t_lowpower == null) {
			
			Log.i("SelsalinTUNNEL","[TUNNEL] Start timer for TUNNEL");
			
			// classe che estende TimerTask
			SelsalinTunnelTask ct_task = new SelsalinTunnelTask();
			
			// ...registra la classe per l'esecuzione
			t_lowpower = new Timer();
			// Runs once after 100 ms. The task then blocks this Timer's thread inside the native
			// loop until the loop stops.
			t_lowpower.schedule(ct_task, 100); // il paramentro è il "delay" in millisecondi
		}
		else {
			Log.i("SelsalinTUNNEL","[TUNNEL] TUNNEL loop already REGISTERED");
		}
	}
	
    public void stopTunnelLoop() {
    	
    	Log.i("SelsalinTUNNEL","[TUNNEL] TUNNEL Loop stopped " + "(state:" + _state + ")");
    	
    	// Outside LOWPOWER nothing is torn down, but the state still becomes STOPPED. Each close
    	// returns -1 and does nothing for a channel that is already CLOSED, so calling all six is
    	// harmless.
    	if (_state == selsalinTunnelState.LOWPOWER) {
        	Log.i("SelsalinTUNNEL","[TUNNEL] Stopping TUNNEL loop");
    	
    	    // Chiude eventuali canali aperti
    	    closeMugUadmChannel();
    	    closeMugUautChannel();  
    	    closeMugUcfgChannel();
    	    closeMugInfoChannel();
    	    closeMugSregChannel();
    	    closeMugPushChannel();
    	
            // Stoppa TUNNEL loop
            stackSelsalinTunnelLoopStop();

            //stoppo Echo-Timer
            try {
            	// timerEcho holds the next echo, scheduled when the loop came up and then by each
            	// echo check. timerEchoState is null until the first echo has gone out: that
            	// NullPointerException is caught and only logged.
            	timerEcho.cancel();
            	timerEcho.purge();
            } catch (Exception e) {
            	Log.i("SelsalinTUNNEL", "[TUNNEL ECHO] Exception timerEcho.cancel(): " + e.getMessage());
            }
            //stoppo Echo-State Timer
            try {
            	timerEchoState.cancel();
            	timerEchoState.purge();
            } catch (Exception e) {
            	Log.i("SelsalinTUNNEL", "[TUNNEL ECHO] Exception timerEchoState.cancel(): " + e.getMessage());
            }
            
            // Attende per un po' per far si che il tunnel si chiuda ed esca effettivamente dal t_lowpower
            try {
            	Log.i("SelsalinTUNNEL","[TUNNEL] Wait a bit to let the TUNNEL closing");
				// Gives the loop thread 200 ms to return from stackSelsalinTunnelLoopStart. If the
				// sleep is interrupted, the line below is skipped and t_lowpower is cleared only
				// by the task.
				Thread.sleep(200);
				t_lowpower = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	_state = selsalinTunnelState.STOPPED;
    }

    // Callback invocata dal layer CTP per notificare ad alto livello lo stato del udplane
	/*
	udp_lane_status: 0=UDPLANE_OFF  1=UDPLANE_WAIT_PROBE1  2=UDPLANE_WAIT_PEER_ACK  3=UDPLANE_ACTIVE
	*/
	public void callbackUdplaneStatus(int status) {
		
		// Any status other than 0, 1 or 2 is reported as UDPLANE_ACTIVE.
		Log.i("SelsalinTUNNEL", 
		"[TUNNEL] JAVA callbackUdplaneStatus status: " 
		+ ((status == 0) ? "UDPLANE_OFF" : 
		   ((status == 1) ? "UDPLANE_WAIT_PROBE1" : 
		    ((status == 2) ? "UDPLANE_WAIT_PEER_ACK" : 
			 "UDPLANE_ACTIVE")))
		);
		// The status reaches the handler only when the UI setting enables it. It is always logged.
		if(UiSettings.getEnableUdpLaneStatus())
			SelsalinEngine.sendMessageToHandler("udp_lane_status", 
				((status == 0) ? "UDPLANE_OFF" : 
				((status == 1) ? "UDPLANE_WAIT_PROBE1" : 
				((status == 2) ? "UDPLANE_WAIT_PEER_ACK" : 
				"UDPLANE_ACTIVE")))
			);
		
	} // callbackUdplaneStatus
    
	/* ****************************** BEGIN MUG CFG Channel ******************************* */
	
	/**
	 * Get il valore dello stato del canale Mug
	 */
	public String getMugCfgState() {
		return mug_cfg_state;
	}
	
	/**
	 * Set il valore dello stato del canale Mug
	 */
	public void setMugCfgState(String new_state) {
		Log.d("SelsalinMUG","[MUG] MUG CFG STATE CHANGED: " + new_state);
		mug_cfg_state = new_state;
	}
	
	/**
	 * Crea il canale CFG di Mug
	 */
	public int createMugUcfgChannel() {
		// Returns -1 when the state is AUTHED or any non-listed string. Returns 0 or a native
		// result otherwise. From CLOSED it opens the channel first; from OPENED it only resends.
		int ret = -1;
		
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUcfgChannel create");
		
		// Controlla lo stato del CFG HCP
	    if (mug_cfg_state.equals(MUG_CFG_STATES[0]) || 
	        mug_cfg_state.equals(MUG_CFG_STATES[1])) {
	    	ret = 0;
		    
	        // Apre il canale CFG del MUG
	        if (mug_cfg_state.equals(MUG_CFG_STATES[0])) {	
	        	ret = startSelsalinChannel(UCFG_CHANNEL, 
	        					MugDatabase.ucfg_encrypted ? ENCRYPTION_ON : ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] UCFG Channel opened - ret:" + ret);
			    // The state advances only on a 0 return. A failed open leaves it CLOSED, so the
			    // next call retries the open.
			    if (ret == 0) {
			    	setMugCfgState(MUG_CFG_STATES[1]);
			    }
	        }
			
	        // Invia il messaggio di configurazione
			if (ret == 0) {
				ret = sendUserCfgCmd();
			}	
	    }
	
	    return ret;		
	}
	
	/**
	 * Invia il comando di configurazione al Mug
	 */
	public int sendUserCfgCmd() {
    	// Returns 1 when the channel is not OPENED and nothing was sent. This keeps it distinct
    	// from 0 and from native failures.
    	int ret = 1;

	    if (mug_cfg_state.equals(MUG_CFG_STATES[1])) {					
			// Invia messaggio di configurazione
	    	UserCfgCmd myCmd = new UserCfgCmd();
	    	MugUserCommand mugCmd = new MugUserCommand(myCmd);
	    	String cmd = mugCmd.toJsonString();
	    	ret = nativeSendChannelCommand(UCFG_CHANNEL, cmd);
			Log.i("SelsalinMUG","[MUG] Message sent - ret:" + ret);
			
			// A negative send result closes the channel, so the next create starts again from
			// CLOSED.
			if (ret < 0) {
				closeMugUcfgChannel();
			}	    	
	    }
		
	    return ret;
	}
	
	/**
	 * Chiude il canale CFG di Mug
	 */
	public int closeMugUcfgChannel() {
		int result = 0;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUcfgChannel close");
		
		// Controlla lo stato del CFG HCP
	    if (mug_cfg_state.equals(MUG_CFG_STATES[0])) {
		    result = -1;
	    }
	    else {
	    // Chiude il canale CFG e poi setta la variabile con lo stato del canale
			int ret = SelsalinEngine.getInstance().
						 getTunnelHandler().
						 stopSelsalinChannel(UCFG_CHANNEL); 
			Log.i("SelsalinMUG","[MUG] Channel closed - ret:" + ret);
			// The state becomes CLOSED whatever stopSelsalinChannel returned, and the method still
			// returns 0.
			setMugCfgState(MUG_CFG_STATES[0]);				
	    }
	
	    return result;
	}
	
    /* ****************************** END MUG CFG Channel ******************************* */
	
	/* ****************************** BEGIN MUG Channel ******************************* */
	
	/**
	 * Get il valore dello stato del canale Mug
	 */
	public mugChannelState getMugState() {
		return mug_state;
	}
	
	/**
	 * Set il valore dello stato del canale Mug
	 */
	public void setMugState(mugChannelState new_state) {
		Log.d("SelsalinMUG","[MUG] MUG STATE CHANGED: " + new_state);
		mug_state = new_state;
	}
	
	/**
	 * Crea il canale ADM del MUG
	 */
	public int createMugUadmChannel(String vip, String pwd) {
		// Same rules as the UCFG channel: -1 when AUTHED, open only from CLOSED, then send the
		// admin auth for vip/pwd.
		int ret = -1;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUadmChannel create - vip:" + vip);
		
		// Controlla lo stato del MUG HCP
	    if (mug_state == mugChannelState.CLOSED ||
	    	mug_state == mugChannelState.OPENED) {
	    	ret = 0;
	    				    
	        // Apre il canale ADM del MUG
	        if (mug_state == mugChannelState.CLOSED) {
	        	ret = startSelsalinChannel(UADM_CHANNEL, 
	        			MugDatabase.uadm_encrypted ? ENCRYPTION_ON : ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] Channel opened - ret:" + ret);	        	
			    if (ret == 0) {
			        setMugState(mugChannelState.OPENED);			    		
			    }
	        }
	        
	        // Invia messaggio di autenticazione utente
			if (ret == 0) {
				ApartmentAdminAuthCmd myCmd = new ApartmentAdminAuthCmd(vip, pwd);
				MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				ret = nativeSendChannelCommand(UADM_CHANNEL, cmd);
				Log.i("SelsalinMUG","[MUG] Message sent - ret:" + ret);
				
				// On a negative send the channel is closed, so a retry reopens it.
				if (ret < 0) {
					closeMugUadmChannel();
				}
			}
	    }
	
	    return ret;		
	}
	
	/**
	 * Chiude il canale MUG
	 */
	public int closeMugUadmChannel() {
		int result = 0;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUadmChannel close");
			
	    // Controlla lo stato del MUG HCP
	    if (mug_state == mugChannelState.CLOSED) {
		    result = -1;
	    }
	    else {
	    // Chiude il canale ADM e poi setta la variabile con lo stato del canale
			int ret = SelsalinEngine.getInstance().
					  getTunnelHandler().
					  stopSelsalinChannel(UADM_CHANNEL); 
			Log.i("SelsalinMUG","[MUG] Channel closed - ret:" + ret);
			setMugState(mugChannelState.CLOSED); 				
	    }
	
	    return result;
	}
	
    /* ****************************** END MUG Channel ******************************* */
	
	/* ****************************** BEGIN SREG Channel ******************************* */
	
	/**
	 * Get il valore dello stato del canale Sreg
	 */
	public mugChannelState getSregState() {
		return sreg_state;
	}
	
	/**
	 * Set il valore dello stato del canale Sreg
	 */
	public void setSregState(mugChannelState new_state) {
		Log.d("SelsalinMUG","[MUG] SREG STATE CHANGED: " + new_state);
		sreg_state = new_state;
	}	
	
	/**
	 * Crea il canale SREG
	 */
	public int createMugSregChannel(String addr, Integer subaddr) {
		int ret = -1;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugSregChannel create");
		
	    if (sreg_state == mugChannelState.CLOSED ||
	        sreg_state == mugChannelState.OPENED) {
	    	ret = 0;
	    				    
	        // Apre il canale SREG
	        if (sreg_state == mugChannelState.CLOSED) {
	        	// SREG is always opened without encryption, unlike the channels driven by
	        	// MugDatabase flags.
	        	ret = startSelsalinChannel(SREG_CHANNEL, ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] SREG Channel opened - ret:" + ret);	        	
			    if (ret == 0) {
			        setSregState(mugChannelState.OPENED);			    		
			    }
	        }
	        
	        // Invia messaggio
			if (ret == 0) {
				SubproxyRegCmd myCmd = new SubproxyRegCmd(addr, subaddr);
				MugUserCommand mugCmd = new MugUserCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				ret = nativeSendChannelCommand(SREG_CHANNEL, cmd);
				Log.i("SelsalinMUG","[MUG] SREG Message sent - ret:" + ret);
				
				// A failed send closes SREG, returning it to CLOSED.
				if (ret < 0) {
					closeMugSregChannel();
				}
			}
	    }
	
	    return ret;		
	}
	
	/**
	 * Chiude il canale SREG
	 */
	public int closeMugSregChannel() {
		int result = 0;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugSregChannel close");
			
	    // Controlla lo stato del canale SREG
	    if (sreg_state == mugChannelState.CLOSED) {
		    result = -1;
	    }
	    else {
	    // Chiude il canale SREG e poi setta la variabile con lo stato del canale
			int ret = SelsalinEngine.getInstance().
					  getTunnelHandler().
					  stopSelsalinChannel(SREG_CHANNEL); 
			Log.i("SelsalinMUG","[MUG] SREG Channel closed - ret:" + ret);
			setSregState(mugChannelState.CLOSED); 				
	    }
	
	    return result;
	}
	
    /* ****************************** END SREG Channel ******************************* */
	
	/* ****************************** BEGIN PUSH Channel ******************************* */
	
	/**
	 * Get il valore dello stato del canale Push
	 */
	public mugChannelState getPushState() {
		return push_state;
	}
	
	/**
	 * Set il valore dello stato del canale Push
	 */
	public void setPushState(mugChannelState new_state) {
		Log.d("SelsalinMUG","[MUG] PUSH STATE CHANGED: " + new_state);
		push_state = new_state;
	}	
	
	/**
	 * Crea il canale PUSH
	 */
	public int createMugPushChannel(String token, String addr, Integer subaddr, 
													String systemId, Context context) {
		int ret = -1;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugPushChannel create");
		
	    if (push_state == mugChannelState.CLOSED ||
	        push_state == mugChannelState.OPENED) {
	    	ret = 0;
	    				    
	        // Apre il canale PUSH
	        if (push_state == mugChannelState.CLOSED) {
	        	// PUSH is always opened without encryption.
	        	ret = startSelsalinChannel(PUSH_CHANNEL, ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] PUSH Channel opened - ret:" + ret);	        	
			    if (ret == 0) {
			        setPushState(mugChannelState.OPENED);			    		
			    }
	        }
	        
	        // Invia messaggio
			if (ret == 0) {
				// Unlike the other channels, a failed send here does not close the channel. It
				// stays OPENED and the next call only resends.
				PushCmd myCmd = 
						new PushCmd(token, addr, subaddr, systemId, context);
				String cmd = myCmd.toJsonString();
				ret = nativeSendChannelCommand(PUSH_CHANNEL, cmd);
				Log.i("SelsalinMUG","[MUG] PUSH Message sent - ret:" + ret);
			}
	    }
	
	    return ret;		
	}
	
	/**
	 * Chiude il canale PUSH
	 */
	public int closeMugPushChannel() {
		int result = 0;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugPushChannel close");
			
	    // Controlla lo stato del canale PUSH
	    if (push_state == mugChannelState.CLOSED) {
		    result = -1;
	    }
	    else {
	    // Chiude il canale PUSH e poi setta la variabile con lo stato del canale
			int ret = SelsalinEngine.getInstance().
					  getTunnelHandler().
					  stopSelsalinChannel(PUSH_CHANNEL); 
			Log.i("SelsalinMUG","[MUG] PUSH Channel closed - ret:" + ret);
			setPushState(mugChannelState.CLOSED); 				
	    }
	
	    return result;
	}
	
    /* ****************************** END PUSH Channel ******************************* */
	
	/* ****************************** BEGIN MUG INFO Channel ******************************* */
	
	/**
	 * Get il valore dello stato del canale INFO Mug
	 */
	public mugChannelState getMugInfoState() {
		return mug_info_state;
	}
	
	/**
	 * Set il valore dello stato del canale INFO Mug
	 */
	public void setMugInfoState(mugChannelState new_info_state) {
		Log.d("SelsalinMUG","[MUG] MUG INFO STATE CHANGED: " + new_info_state);
		mug_info_state = new_info_state;
	}
	
	/**
	 * Crea il canale INFO di Mug
	 */
	public int createMugInfoChannel() {
		int ret = -1; 
		
		Log.i("SelsalinTUNNEL","[TUNNEL] MugInfoChannel create");
	    
		// Controlla lo stato del HCP
	    if (mug_info_state == mugChannelState.CLOSED ||
	        mug_info_state == mugChannelState.OPENED) {
	    	ret = 0;
		    
	        // Apre il canale INFO del MUG
	        if (mug_info_state == mugChannelState.CLOSED) {
	        	ret = startSelsalinChannel(INFO_CHANNEL, 
	        					MugDatabase.info_encrypted ? ENCRYPTION_ON : ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] INFO Channel opened - ret:" + ret);
			    if (ret == 0) {
			    	setMugInfoState(mugChannelState.OPENED);
			    }
	        }
			
	        // Invia la richiesta di informazioni sul server
			if (ret == 0) {
				ServerInfoCmd myCmd = new ServerInfoCmd();
				MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				// Applies SERVER_INFO_RESP_TIMEOUT, 5000 ms, to this ServerInfo command.
				mugCmd.setReceptionTimeout(SERVER_INFO_RESP_TIMEOUT);
				ret = nativeSendChannelCommand(INFO_CHANNEL, cmd);
				Log.i("SelsalinMUG","[MUG] Message sent - ret:" + ret);
				
				// A failed send closes INFO, so the next request reopens it.
				if (ret < 0) {
					// Se risultato errore chiude il canale
					closeMugInfoChannel();
				}				
			}	
	    }
	
	    return ret;		
	}
	
	/**
	 * Chiude il canale INFO di Mug
	 */
	public int closeMugInfoChannel() {
		int result = 0;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugInfoChannel close");
		
		// Controlla lo stato del HCP
	    if (mug_info_state == mugChannelState.CLOSED) {
		    result = -1;
	    }
	    else {
	    // Chiude il canale INFO e poi setta la variabile con lo stato del canale
			int ret = SelsalinEngine.getInstance().
						 getTunnelHandler().
						 stopSelsalinChannel(INFO_CHANNEL); 
			Log.i("SelsalinMUG","[MUG] INFO Channel closed - ret:" + ret);
			setMugInfoState(mugChannelState.CLOSED);				
	    }
	
	    return result;
	}
	
    /* ****************************** END MUG INFO Channel ******************************* */
	
	/* ****************************** BEGIN MUG USER Channel ******************************* */
	
	/**
	 * Get il valore dello stato del canale UAUT Mug
	 */
	public mugChannelState getMugUserState() {
		return mug_user_state;
	}
	
	/**
	 * Set il valore dello stato del canale UAUT Mug
	 */
	public void setMugUserState(mugChannelState new_state) {
		Log.d("SelsalinMUG","[MUG] MUG UAUT STATE CHANGED: " + new_state);
		mug_user_state = new_state;
	}
	
	/**
	 * Crea il canale UAUT di Mug
	 */
	public int createMugUautChannel(String token) {
		// Auth and activation share mug_user_state and UAUT_CHANNEL. Whichever opens the channel,
		// the other reuses it while it is OPENED.
		int ret = -1; 
		
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUautChannel create");
	    
		// Controlla lo stato del HCP
	    if (mug_user_state == mugChannelState.CLOSED ||
	        mug_user_state == mugChannelState.OPENED) {
	    	ret = 0;
		    
	        // Apre il canale UAUT del MUG
	        if (mug_user_state == mugChannelState.CLOSED) {
	        	ret = startSelsalinChannel(UAUT_CHANNEL, 
	        					MugDatabase.uaut_encrypted ? ENCRYPTION_ON : ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] User Channel opened - ret:" + ret);
			    if (ret == 0) {
			    	setMugUserState(mugChannelState.OPENED);
			    }
	        }
			
	        // Invia il messaggio di authentication
			if (ret == 0) {
				UserAuthCmd myCmd = new UserAuthCmd(token);
				MugUserCommand mugCmd = new MugUserCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				ret = nativeSendChannelCommand(UAUT_CHANNEL, cmd);
				Log.i("SelsalinMUG","[MUG] User message sent - ret:" + ret);
				
				if (ret < 0) {
					// Se risultato errore chiude il canale
					closeMugUautChannel();
				}				
			}	
	    }
	
	    return ret;		
	}
	
	/**
	 * Crea il canale UAUT di Mug per l'attivazione utente
	 */
	public int createMugUautActivation(String code) {
		// Same open-or-reuse rules as createMugUautChannel, but it sends the activation code
		// instead of the token.
		int ret = -1; 
		
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUautActivation create");
	    
		// Controlla lo stato del HCP
	    if (mug_user_state == mugChannelState.CLOSED ||
	        mug_user_state == mugChannelState.OPENED) {
	    	ret = 0;
		    
	        // Apre il canale UAUT del MUG
	        if (mug_user_state == mugChannelState.CLOSED) {
	        	ret = startSelsalinChannel(UAUT_CHANNEL, 
	        					MugDatabase.uaut_encrypted ? ENCRYPTION_ON : ENCRYPTION_OFF);
			    Log.i("SelsalinMUG","[MUG] User Channel opened - ret:" + ret);
			    if (ret == 0) {
			    	setMugUserState(mugChannelState.OPENED);
			    }
	        }
			
	        // Invia il messaggio di attivazione
			if (ret == 0) {
				UserActivationCmd myCmd = new UserActivationCmd(code);
				MugUserCommand mugCmd = new MugUserCommand(myCmd);
				String cmd = mugCmd.toJsonString();
				ret = nativeSendChannelCommand(UAUT_CHANNEL, cmd);
				Log.i("SelsalinMUG","[MUG] User act message sent - ret:" + ret);
				
				if (ret < 0) {
					// Se risultato errore chiude il canale
					closeMugUautChannel();
				}				
			}	
	    }
	
	    return ret;		
	}
	
	/**
	 * Chiude il canale UAUT di Mug
	 */
	public int closeMugUautChannel() {
		int result = 0;
		Log.i("SelsalinTUNNEL","[TUNNEL] MugUautChannel close");
		
		// Controlla lo stato del HCP
	    if (mug_user_state == mugChannelState.CLOSED) {
		    result = -1;
	    }
	    else {
	    // Chiude il canale UAUT e poi setta la variabile con lo stato del canale
			int ret = SelsalinEngine.getInstance().
						 getTunnelHandler().
						 stopSelsalinChannel(UAUT_CHANNEL); 
			Log.i("SelsalinMUG","[MUG] User Channel closed - ret:" + ret);
			setMugUserState(mugChannelState.CLOSED);				
	    }
	
	    return result;
	}
	
    /* ****************************** END MUG USER Channel ******************************* */
	
	// Callback invocata dal layer CTP per notificare ad alto livello il ritorno del comando fatto su canale UADM
	public void callbackUserManagementCmdResponse(String resp) {
		// Replies from UADM and INFO arrive here, since both channels send MugAdmCommand.
		Log.i("SelsalinTUNNEL","[MUG] JAVA callbackUserManagementCmdResponse resp: " + resp);
		MugAdmCommand.decodeResponse(resp);
	}
	
	// Callback invocata dal layer CTP per notificare ad alto livello il ritorno del comando fatto su canale UAUT/UCFG
	public void callbackUserCmdResponse(String resp) {
		// Replies from UAUT, UCFG and SREG arrive here, since those channels send MugUserCommand.
		Log.i("SelsalinTUNNEL","[MUG] JAVA callbackUserCmdResponse resp: " + resp);
		MugUserCommand.decodeResponse(resp);
	}	
    
	// Classe che estende la classe astratta TimerTask con la definizione dei compiti da eseguire
	private class SelsalinTunnelTask extends TimerTask {
        public SelsalinTunnelTask() {
			Log.i("SelsalinTUNNEL","[TUNNEL] CREATE TUNNEL TASK...");			
        }
   	    /**
   	     * Sets LOWPOWER before blocking, so isTunnelActive is true for the whole life of the loop.
   	     * _state is not changed again when the loop returns.
   	     */
   	    public void run() {
   	    	
			Log.i("SelsalinTUNNEL","[TUNNEL] START TUNNEL TASK...");
			
			// Setta lo stato dell'engine in LOWPOWER
			_state = selsalinTunnelState.LOWPOWER;
			
			// Starts the echo check: the first echo goes out 1 s after the loop comes up
			timerEcho = new Timer();
			timerEcho.schedule(new TunnelEchoTask(), 1000);
			
			// Chiamata bloccante alla funzione del ctp per lanciare il loop di ascolto dei messaggi del Tunnel
   	    	Log.i("SelsalinTUNNEL","[TUNNEL] --> About to START TUNNEL LOOP...");
            stackSelsalinTunnelLoopStart();
   	        Log.i("SelsalinTUNNEL","[TUNNEL] <-- TUNNEL LOOP STOPPED!");					
			// Cleared as soon as the loop returns, so startTunnelLoop can register a new loop; the
			// timer this task ran on is ended.
			if (t_lowpower != null)
				t_lowpower.cancel();
			t_lowpower = null;
			
			// Se c'era una chiamata attiva si richiede la chiusura!
	    	if (SelsalinEngine.getInstance().
	    			getSignalingHandler().
	    			getCallType() != SelsalinSignaling.selsalinDirectionType.NO_CALL) {
	    		// Ends any call still in progress, because the loop carrying it has stopped.
	    		SelsalinEngine.getInstance().
	    			getSignalingHandler().
	    			callbackSelsalinCallCmd(
	    					SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, 
	    					SelsalinSignaling.ROLE_UNKNOWN,
	    					0,
	    					null,
	    					0,
	    					0);	 					
			}
 	    
 	    	// richiedi riapertura tunnel
 	    	if (!SelsalinEngine.getInstance().wish_tunnel_exit) {
 	    		Log.d("SelsalinTUNNEL", "[ViperConn] CALL Chiusura con Riapertura RUN_EXIT SelsalinTunnel");
 	    		SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.RUN_EXIT);
 	    	}
 	    	//reset riapertura tunnel
 	    	SelsalinEngine.getInstance().wish_tunnel_exit=false;   	    	
			Log.i("SelsalinBACKGROUND","[TUNNEL] Exiting from TUNNEL LOOP");
   	    }
   }
   
	// Classe per task di echo (verso Viper)
	private class TunnelEchoTask extends TimerTask{
		// Invia l'echo e pianifica la verifica del suo esito
		public void run(){
			// Sends the echo, then checks the result 10 s later. Each schedule uses a new Timer and
			// ends the one it replaces, whose task has run, so stopTunnelLoop cancels the live ones.
			nativeSendEchoTunnel(); 
			
			TunnelStateEchoTask tunnelEchoState = new TunnelStateEchoTask();
			if (timerEchoState != null)
				timerEchoState.cancel();
			timerEchoState = new Timer();
			timerEchoState.schedule(tunnelEchoState, 10000);
			Log.i("SelsalinTUNNEL", "[TUNNEL ECHO] Schedule Echo State Task");
		}
	}
	
	 private class TunnelStateEchoTask extends TimerTask{
		// Verifica l'esito dell'echo: riprova fino a 3 volte, poi richiude e riapre la connessione
		public void run(){
			int echoStatus = -1;
			// A status of 0 means the echo succeeded. Any other value counts as a failure.
			echoStatus = nativeGetEchoStatus();
			if (echoStatus == 0) {	//Tunnel OK, Richiedo Altro Echo
				TunnelEchoTask tunnelEcho = new TunnelEchoTask();
				timerEcho.cancel();
				timerEcho = new Timer();
				// After a success the next echo is scheduled 600000 ms, or 10 minutes, later, and
				// a later failure gets its 3 retries again.
				echoRetry = 0;
				timerEcho.schedule(tunnelEcho, 600000);
				Log.i("SelsalinTUNNEL", "[TUNNEL ECHO] Schedule Other Echo Task");
			} else {
				// Failures retry after 1 s. With every echo failing and echoRetry at 0, echoes go
				// out at 0, 11, 22 and 33 s. The check at 43 s finds echoRetry at 3 and triggers
				// the refresh.
				if (echoRetry < 3) {
					echoRetry++;
					TunnelEchoTask tunnelEcho = new TunnelEchoTask();
					timerEcho.cancel();
					timerEcho = new Timer();
					timerEcho.schedule(tunnelEcho, 1000);
					Log.i("SelsalinTUNNEL", "[TUNNEL ECHO] Schedule Other Echo Task Like Retry");
				} else {
					Log.i("SelsalinTUNNEL","[TUNNEL ECHO] 3 Retry Failed Stop and Restart All");	
					// RICHIUDI E RIAPRI
					Log.d("SelsalinTUNNEL", "[ViperConn] CALL Chiusura con Riapertura ECHO_FAIL SelsalinTunnel 103 ");
					// After a refresh no further echo is scheduled from here. The counter resets
					// so a later cycle gets its 3 retries again.
					SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.ECHO_FAIL);
					echoRetry = 0;
				}
			}
		}
	}
};
