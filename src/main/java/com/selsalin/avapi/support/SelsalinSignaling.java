/*
 * Wraps a native signaling stack and keeps its call state on the Java side. The constants define
 * command codes, call types, priority flags, roles, capability bits, causes and registration
 * statuses. startSignalingLoop schedules SelsalinLowPowerTask on a Timer the first time it runs;
 * the task registers and then blocks in the native loop until stopSignalingLoop stops it. Later
 * starts only renew the registration. The callback methods turn reported commands, capabilities,
 * media requests and statuses into listener events and broadcasts, and track the call direction,
 * lost and simulated flags, the end cause and the priority flags. A listener must be set with
 * addSignlingEventListener before any callback that uses _event. The static mono_task flags are
 * shared by all instances.
 */
package com.selsalin.avapi.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.AlarmReceiver;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinVipNotificationCenter;
import com.selsalin.core.StatusNotification;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.core.event.SelsalinSignalingEvent;
import com.selsalin.core.event.SelsalinSignalingEventListener;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.VideoFragment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SelsalinSignaling {
	/**
	 * Base of every command code. It doubles as the "no command" value, because no command equals
	 * the base itself; readLastCmdReceived resets to it.
	 */
	public static final int EV_FAMILY_CMD = 0x4000;
	public static final int CALLTYPE_VIP = 0x01; // Fonica
	public static final int CALLTYPE_TVCC = 0x40; // Telecamera
	public static final int CALLTYPE_INTERCOM = 0x80; // Intercomunicabile
	/**
	 * 0x80 | 0x40 gives 0xC0; CALLTYPE_CFP adds CALLTYPE_TEST to give 0xD0.
	 */
	public static final int CALLTYPE_NORMAL = CALLTYPE_INTERCOM | CALLTYPE_TVCC; // Normale
	public static final int CALLTYPE_TEST = 0x10; // Test
	public static final int CALLTYPE_CFP = CALLTYPE_INTERCOM | CALLTYPE_TVCC
			| CALLTYPE_TEST; // CFP
	// Numer for priority flags
	public static final int CALLFLAG_NOPRIOCALL = 0x00;
	/**
	 * Each priority level is its own bit, so levels can be ORed together. The value is stored from
	 * a START command's flags or through setPriorityFlags.
	 */
	public static final int CALLFLAG_PRIOCALL1 = 0x01;
	public static final int CALLFLAG_PRIOCALL2 = 0x02;
	public static final int CALLFLAG_PRIOCALL3 = 0x04;
	public static final int CALLFLAG_PRIOCALL4 = 0x08;
	// Selsalin Signaling messages
	public static final int SIGNALING_SELSALIN_CMD_START = EV_FAMILY_CMD
			+ 0x0001; // 16385
	/**
	 * Only START, ALERTING, CONNECT, RELEASE and OUTALERTING have cases in
	 * callbackSelsalinCallCmd. This code and MEDIAREQ, OPENDOOR and DOORSTATUS fall to its default
	 * branch, but they are still forwarded to the listener and stored as the last command.
	 */
	public static final int SIGNALING_SELSALIN_CMD_CAPAB_REP = EV_FAMILY_CMD
			+ 0x0002; // 16386
	public static final int SIGNALING_SELSALIN_CMD_RELEASE = EV_FAMILY_CMD
			+ 0x0003; // 16387
	public static final int SIGNALING_SELSALIN_CMD_ALERTING = EV_FAMILY_CMD
			+ 0x0004; // 16388
	public static final int SIGNALING_SELSALIN_CMD_CONNECT = EV_FAMILY_CMD
			+ 0x0005; // 16389
	public static final int SIGNALING_SELSALIN_CMD_MEDIAREQ = EV_FAMILY_CMD
			+ 0x0006; // 16390
	public static final int SIGNALING_SELSALIN_CMD_OPENDOOR = EV_FAMILY_CMD
			+ 0x0007; // 16391
	public static final int SIGNALING_SELSALIN_CMD_DOORSTATUS = EV_FAMILY_CMD
			+ 0x0008; // 16392
	public static final int SIGNALING_SELSALIN_CMD_OUTALERTING = EV_FAMILY_CMD
			+ 0x0009; // 16393
	// Roles
	public static final char ROLE_UNKNOWN = '?';
	/**
	 * Roles are single characters, matching the char device_type parameters of the callbacks,
	 * where they are only logged.
	 */
	public static final char ROLE_CAMERA = 'C';
	public static final char ROLE_INTUNIT = 'I';
	public static final char ROLE_PORTER = 'P';
	public static final char ROLE_CFP = 'F';
	public static final char ROLE_CPS = 'S';
	public static final char ROLE_OPENDOOR = 'O';
	public static final char ROLE_OD_ADD = 'D';
	public static final char ROLE_VIDOUT = 'V';
	public static final char ROLE_IO = 'G';
	public static final char ROLE_IO_ADD = 'A';
	// Capabilities
	public static final int CAPAB_AUDIO_DST = 0x01;
	/**
	 * Capability values are bit masks tested one at a time in callbackSelsalinDeviceCapability;
	 * for example 0x0C means both video destination and video source.
	 */
	public static final int CAPAB_AUDIO_SRC = 0x02;
	public static final int CAPAB_VIDEO_DST = 0x04;
	public static final int CAPAB_VIDEO_SRC = 0x08;
	public static final int CAPAB_OPENDOOR = 0x10;
	// Incoming call commands
	public static final int INCOMING_CALL_ANSWER = 0x10;
	/**
	 * Command values passed through answerSelsalinIncomingCallWrapper to the native answer call;
	 * answerCall uses INCOMING_CALL_ANSWER or OUTGOING_CALL_ANSWER.
	 */
	public static final int INCOMING_CALL_REFUSE = 0x11;
	public static final int INCOMING_CALL_OPENDOOR_MAIN = 0x12;
	public static final int INCOMING_CALL_OPENDOOR_SEC = 0x13;
	// Outgoing call commands
	public static final int OUTGOING_CALL_ANSWER = 0x14;
	// Door statuses
	public static final int DOORSTATUS_CLOSE = 0;
	public static final int DOORSTATUS_OPEN = 1;
	// Common causes
	public static final int CAUSE_NORMAL = 0x00;
	/**
	 * A cause arrives with a RELEASE command and is kept in _cause, where isCallEndCausedBy
	 * compares against it.
	 */
	public static final int CAUSE_NONSEL = 0x0A;
	public static final int CAUSE_REJECTED = 0x0D;
	public static final int CAUSE_NO_USER = 0x19;
	public static final int CAUSE_NO_DEVICE = 0x1A;
	public static final int CAUSE_USER_BUSY = 0x08;
	public static final int CAUSE_SYSTEM_BUSY = 0x1B;
	public static final int CAUSE_DIVERTED = 0x17;
	public static final int CAUSE_MALFORMED_MSG = 0x5E;
	public static final int CAUSE_INTERNAL_ERROR = 0x71;
	public static final int CAUSE_CALL_CLOSED = 0x81;
	public static final int CAUSE_CALL_UNSUPPORTED = 0x41;
	public static final int CAUSE_FAILURE = 0x7F;

	// Registration status
	public static final int REGISTRATION_STATUS_OK = 0;
	/**
	 * Statuses passed to callbackSignalingStatus; only REGISTRATION_STATUS_OK triggers any action
	 * there, and ABORTED lies outside the 0 to 5 range of the others.
	 */
	public static final int REGISTRATION_STATUS_UNKNOWN = 1;
	public static final int REGISTRATION_STATUS_NOTFORUS = 2;
	public static final int REGISTRATION_STATUS_IDNOTMATCH = 3;
	public static final int REGISTRATION_STATUS_GENERICERR = 4;
	public static final int REGISTRATION_STATUS_TIMEOUT = 5;
	public static final int REGISTRATION_STATUS_ABORTED = 100;

	// Local variables
	private static boolean mono_task_started = false;
	/**
	 * Set true by stopSignalingLoop and back to false by the low-power task on exit; with the
	 * extender, startSignalingLoop waits on it.
	 */
	public static boolean mono_task_stopped = false;
	/**
	 * Goes READY in the constructor, then ERROR or LOWPOWER in the low-power task, and STOPPED in
	 * stopSignalingLoop; only LOWPOWER is ever tested.
	 */
	private selsalinSignalingState _state = selsalinSignalingState.NOT_INIT;
	private int _flags = 0;
	private int _cause = 0;
	/**
	 * Last command code received, or EV_FAMILY_CMD once it has been read.
	 */
	private int _cmdtype = EV_FAMILY_CMD;
	/**
	 * Non-null from the moment the low-power task is scheduled until it exits or its registration
	 * fails; startSignalingLoop uses it to choose between a first start and a renewal.
	 */
	public Timer t_lowpower = null;
	public AddressBookElement elementBascula = null;
	public boolean fastVideoSwitch = false;
	/**
	 * Created only when no registration channel is used; it drives the 55-minute forced
	 * reconnection.
	 */
	private Timer timerMasterReg = null;
	private AlarmReceiver _alarm = null;
	private SelsalinSignalingEvent _event = null;
	private int peer_capability = 0;
	/**
	 * Stays true until the call is answered, so a RELEASE of an unanswered incoming call raises a
	 * lost-call notification.
	 */
	private boolean _call_lost = true;
	/**
	 * Set by OUTALERTING, which flags the call as incoming while excluding it from lost-call
	 * reporting.
	 */
	private boolean _call_sim = false;
	private selsalinDirectionType _call_type = selsalinDirectionType.NO_CALL;

	private enum selsalinSignalingState {
		NOT_INIT, READY, ERROR, LOWPOWER, STOPPED
	}

	public enum selsalinDirectionType {
		NO_CALL, INCOMING, OUTGOING, WAIT_OUT_CALL
	}

	/**
	 * Native libraries are loaded here, before any native method of this class can be called.
	 */
	public SelsalinSignaling() {
		Log.i("SelsalinSIGNALING", "SelsalinSignaling instance created");
		SelsalinGlobals.LoadNativeLibraries();
		_state = selsalinSignalingState.READY;
	}

	/**
	 * Polls for a local IP once a second, up to 5 times, but only while connected; the sleep
	 * follows every poll, so an address found on the third try costs about 3 s. With no address
	 * the status turns red and false is returned, which is the only failure case. Otherwise
	 * direct_call picks the full native init or a renewal, and UDP packets are sent on a new
	 * Timer.
	 */
	private boolean renewRegistration(String vipAddress, String sub,
			boolean direct_call) {
		Log.i("SelsalinSIGNALING", "SelsalinSignaling renew registration");
		boolean registered = true;
		String ip = null;
		int count = 0;
		if (ConnectivityInfo.isConnected(SelsalinGlobals.appContext)) {
			do {
				ip = SelsalinUtils.getLocalIpAddress();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				count++;
			} while (ip == null && count < 5);
		}
		if (ip == null) {
			StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.RED_STATE);
			registered = false;
		} else {
			// The Wi-Fi and multicast locks are taken only after an address was found, before the
			// native registration starts.
			SelsalinEngine.getInstance().acquireWifiLock();
			SelsalinEngine.getInstance().acquireMulticastLock();

			// The address and netmask are read again here rather than reusing ip.
			if (direct_call)
				nativeInitSelsalinSignaling(vipAddress, sub,
						SelsalinUtils.getLocalIpAddress(),
						SelsalinUtils.getLocalNetmaskAddress());
			else
				nativeRenewSelsalinRegistration(vipAddress, sub,
						SelsalinUtils.getLocalIpAddress(),
						SelsalinUtils.getLocalNetmaskAddress());

			// send few UDP packet
			Timer nettask = new Timer();
			nettask.schedule(new UdpPacketSender(), 0);
			Log.i("SelsalinBACKGROUND",
					"[PWM] Sent Ping to register again to Master");
		}

		return registered;
	}

	/**
	 * On the first call this schedules the low-power task 50 ms out; on later calls it renews the
	 * registration synchronously on the caller's thread. startCallRun(true) is skipped only when a
	 * renewal fails.
	 */
	public void startSignalingLoop(String vipAddress, String sub) {

		Log.i("SelsalinSIGNALING", "[PWM] SignalingLoop started (" + vipAddress
				+ "/" + sub + ") ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "]");

		// when using extender it must wait for the end of the previous task
		if (UiUnitSettings.getUseVipExtender()) {
			// Busy-waits in 100 ms steps while a previous task exists and a stop was requested.
			// The task clears both conditions after its native loop returns, which ends the wait.
			while (t_lowpower != null && mono_task_stopped == true) {
				try {
					Log.i("SelsalinSIGNALING",
							"[PWM] startSignalingLoop WHILE 100ms");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// startCallRun below runs right after scheduling, usually before the task itself starts 50
		// ms later.
		if (t_lowpower == null) {
			Log.i("SelsalinSIGNALING", "[PWM] Start timer for LowPower");
			SelsalinLowPowerTask lp = new SelsalinLowPowerTask(vipAddress, sub);
			t_lowpower = new Timer();
			t_lowpower.schedule(lp, 50);

		} else {
			Log.i("SelsalinSIGNALING",
					"[PWM] SEND data to native interface for renewing registration");
			if (renewRegistration(vipAddress, sub, false) == false) {
				Log.e("SelsalinSIGNALING",
						"[PWM] Renewing registration failed!");
				return;
			}
		}
		startCallRun(true);

	}

	public void stopSignalingLoop() {
		Log.i("SelsalinSIGNALING", "[PWM] Signaling Loop stopped (state:"
				+ _state + ")");
		// Only the LOWPOWER state has a native loop to stop. stackSelsalinLoopStop makes
		// stackSelsalinLoopStart in the task return.
		if (_state == selsalinSignalingState.LOWPOWER) {
			Log.i("SelsalinSIGNALING", "[PWM] Stopping lowpower loop");
			startCallRun(true);
			mono_task_stopped = true;
			stackSelsalinLoopStop();
		}
		// STOPPED is set whatever the previous state, so a second stop call does not stop the
		// native loop again.
		_state = selsalinSignalingState.STOPPED;
	}

	/**
	 * Every status is first reported to StatusNotification; apart from logging, only OK does more,
	 * taking a CPU lock when no activity is visible.
	 */
	public void callbackSignalingStatus(int status, String msg) {
		Log.d("SelsalinSIGNALING",
				"JAVA callbackSignalingStatus: " + msg + " status: " + status);
		Log.d("SelsalinSIGNALING", "SELSALIN REGISTRATION STATUS:" + status
				+ " [" + SelsalinUtils.formatTime(System.currentTimeMillis())
				+ "]");
		StatusNotification.onChangeSelsalinRegistrationStatus(
				SelsalinEngine.getCurrentCtx(), status, msg);

		switch (status) {
		case REGISTRATION_STATUS_OK:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_OK");

			// acquire CPU on registration complete while in background
			if (!VipdroidApplication.isActivityVisible())
				SelsalinEngine.getInstance().acquireCPULock();
			break;
		case REGISTRATION_STATUS_UNKNOWN:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_UNKNOWN");
			break;
		case REGISTRATION_STATUS_NOTFORUS:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_NOTFORUS");
			break;
		case REGISTRATION_STATUS_IDNOTMATCH:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_IDNOTMATCH");
			break;
		case REGISTRATION_STATUS_GENERICERR:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_GENERICERR");
			break;
		case REGISTRATION_STATUS_TIMEOUT:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_TIMEOUT");
			break;
		case REGISTRATION_STATUS_ABORTED:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS: REGISTRATION_STATUS_ABORTED");
			break;
		default:
			Log.i("SelsalinSIGNALING",
					"SELSALIN REGISTRATION STATUS UNKNOWN:" + status);
			break;
		}

	}

	public void callbackDoorStatus(int status, String vipaddr) {
		Log.i("SelsalinSIGNALING", "SELSALIN DOOR STATUS called:" + status
				+ " vip address:" + vipaddr);
	}

	/**
	 * The listener's capability set is cleared and then rebuilt bit by bit; for example capab 0x13
	 * adds AUDIO_DST, AUDIO_SRC and OPENDOOR. The raw value is kept in peer_capability.
	 */
	public void callbackSelsalinDeviceCapability(char device_type, int capab,
			String in_vipaddr) {
		Log.i("SelsalinSIGNALING", "SELSALIN DEVICE CAPABILITY called:"
				+ device_type + " capability:" + capab + " vipaddr:"
				+ in_vipaddr);
		_event.resetCapability();

		peer_capability = capab;

		// AV Capabilities
		if ((capab & CAPAB_AUDIO_DST) > 0) {
			Log.i("SelsalinSIGNALING", "SELSALIN CAPABILITY: CAPAB_AUDIO_DST");
			_event.addCurrentCapability(CAPAB_AUDIO_DST);
		}

		if ((capab & CAPAB_AUDIO_SRC) > 0) {
			Log.i("SelsalinSIGNALING", "SELSALIN CAPABILITY: CAPAB_AUDIO_SRC");
			_event.addCurrentCapability(CAPAB_AUDIO_SRC);
		}

		if ((capab & CAPAB_VIDEO_DST) > 0) {
			Log.i("SelsalinSIGNALING", "SELSALIN CAPABILITY: CAPAB_VIDEO_DST");
			_event.addCurrentCapability(CAPAB_VIDEO_DST);
		}

		if ((capab & CAPAB_VIDEO_SRC) > 0) {
			Log.i("SelsalinSIGNALING", "SELSALIN CAPABILITY: CAPAB_VIDEO_SRC");
			_event.addCurrentCapability(CAPAB_VIDEO_SRC);
		}

		if ((capab & CAPAB_OPENDOOR) > 0) {
			Log.i("SelsalinSIGNALING", "SELSALIN CAPABILITY: CAPAB_OPENDOOR");
			_event.addCurrentCapability(CAPAB_OPENDOOR);
		}
	}

	public void callbackSelsalinMediaReq(int start_tx, String ipaddr,
			int udp_port) {
		Log.i("SelsalinSIGNALING", "SELSALIN MEDIAREQ called:" + start_tx
				+ " ip:" + ipaddr + " port:" + udp_port);

		// The peer endpoint is stored even for a stop request. The port is cast to short, so 40000
		// becomes -25536.
		VideoFragment.peer_ip = ipaddr;
		VideoFragment.peer_udp = (short) udp_port;

		if (start_tx == 0x00) {
			Log.i("SelsalinSIGNALING", "STOP message received.");
		} else if (_call_type == selsalinDirectionType.INCOMING) {
			_event.mediaRequestReceived();
		} else {
			Log.i("SelsalinSIGNALING", "Leave fonica in standby...");
		}

	}

	/**
	 * Updates call state for the known commands, then forwards every command, unknown ones
	 * included, to the listener and records it as the last command.
	 */
	public void callbackSelsalinCallCmd(int cmdtype, char device_type,
			int flags, String in_vipaddr, int subaddr, int cause) {
		Log.d("SelsalinSIGNALING", "SELSALIN CALL CMD called:" + cmdtype
				+ " device_type:" + device_type + " flags:" + flags
				+ " vipaddr:" + in_vipaddr + " subaddr:" + subaddr + " cause:"
				+ cause + " ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) +"]");

		switch (cmdtype) {
		case SIGNALING_SELSALIN_CMD_START:
			Log.i("SelsalinSIGNALING", "SELSALIN CALL CMD START");
			// the sub address arrives as a character code
			_event.vipAddressReceived(in_vipaddr, "" + (char) subaddr);
			// A START always starts a fresh, unanswered, non-simulated incoming call and takes the
			// priority flags from the message.
			_call_type = selsalinDirectionType.INCOMING;
			_call_lost = true;
			_call_sim = false;
			_flags = flags;
			_cause = CAUSE_NORMAL;
			break;

		case SIGNALING_SELSALIN_CMD_ALERTING:
			Log.i("SelsalinSIGNALING", "SELSALIN CALL CMD ALERTING");
			_cause = CAUSE_NORMAL;
			// The incoming-call broadcast is sent only when a START came first.
			if (_call_type == selsalinDirectionType.INCOMING) {
				setAlarm(SelsalinGlobals.appContext,
						AlarmReceiver.ALARM_CALL_INCOMING);
			}
			break;

		case SIGNALING_SELSALIN_CMD_CONNECT:
			Log.i("SelsalinSIGNALING", "SELSALIN CALL CMD CONNECT");
			_cause = CAUSE_NORMAL;
			// A call that is not incoming, whether NO_CALL or WAIT_OUT_CALL, becomes OUTGOING on
			// CONNECT.
			if (_call_type != selsalinDirectionType.INCOMING) {
				_call_type = selsalinDirectionType.OUTGOING;
				setAlarm(SelsalinGlobals.appContext,
						AlarmReceiver.ALARM_CALL_OUTGOING_PEXT);
			}
			break;

		case SIGNALING_SELSALIN_CMD_RELEASE:
			Log.i("SelsalinSIGNALING", "SELSALIN CALL CMD RELEASE cause: "
					+ cause);
			// Lost only if START was seen and answerSelsalinIncomingCallWrapper never ran.
			if (_call_lost && !_call_sim && _call_type == selsalinDirectionType.INCOMING) {
				// The title uses the address-book name when one is found, otherwise the peer
				// address and sub-address, for example "<lost text> 12/A".
				String display_title = SelsalinUtils.getElementNameByVIP(
						SelsalinGlobals.appContext,
						SelsalinEngine.getInstance().getPeerVipAddress(),
						SelsalinEngine.getInstance().getPeerVipSubAddress());

				if (display_title == null)
					display_title = SelsalinGlobals.appContext
							.getString(R.string.notif_call_lost)
							+ " "
							+ SelsalinEngine.getInstance().getPeerVipAddress()
							+ "/"
							+ SelsalinEngine.getInstance().getPeerVipSubAddress();
				else
					display_title = SelsalinGlobals.appContext
							.getString(R.string.notif_call_lost) + " "
							+ display_title;

				// The id is the current time truncated to int, so successive lost calls normally
				// get different ids and separate notifications.
				SelsalinVipNotificationCenter.sendNotification(
						(int) System.currentTimeMillis(), display_title);
			}

			// All call state is reset here except the priority flags.
			_cause = cause;
			peer_capability = 0;
			_call_type = selsalinDirectionType.NO_CALL;
			_call_sim = false;
			_call_lost = true;
			break;
		case SIGNALING_SELSALIN_CMD_OUTALERTING:
			Log.i("SelsalinSIGNALING", "SELSALIN CALL CMD OUT ALERTING");
			_cause = CAUSE_NORMAL;
			// Marks the call as a simulated incoming call, so a later RELEASE never reports it as
			// lost.
			if (_call_type != selsalinDirectionType.INCOMING) {
				_call_sim = true;
				_call_type = selsalinDirectionType.INCOMING;
				setAlarm(SelsalinGlobals.appContext,
						AlarmReceiver.ALARM_CALL_OUTGOING);
			}
			break;
		default:
			Log.i("SelsalinSIGNALING", "SELSALIN CALL CMD UNKNOWN:" + cmdtype);
			break;
		}

		// The listener is notified after the state changes above, so it sees the updated call type
		// and cause.
		_event.messageReceived(cmdtype);

		_cmdtype = cmdtype;
	}

	/**
	 * Reads and clears in one step; a second call returns EV_FAMILY_CMD until a new command
	 * arrives.
	 */
	public int readLastCmdReceived() {
		int tmp = _cmdtype;
		_cmdtype = EV_FAMILY_CMD;
		return tmp;
	}

	public void callbackSelsalinSignalingIDLE() {
		Log.i("SelsalinSIGNALING", "[PWM] callbackSelsalinSignalingIDLE ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "]!");
	
		// Only the call direction is reset; the cause, flags and lost status stay as they were.
		_call_type = selsalinDirectionType.NO_CALL;
	}

	public void callbackSelsalinSignalingACTIVATE() {
		Log.i("SelsalinSIGNALING", "[PWM] callbackSelsalinSignalingACTIVATE ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "]!");
	}

	public void callbackSelsalinSignalingAWAKE() {
		Log.i("SelsalinSIGNALING", "[PWM] callbackSelsalinSignalingAWAKE ["
				+ SelsalinUtils.formatTime(System.currentTimeMillis()) + "]!");
	}

	/**
	 * Does nothing when the call type is NO_CALL or WAIT_OUT_CALL.
	 */
	public void answerCall() {

		if (_call_type == selsalinDirectionType.INCOMING) {
			Log.i("SelsalinSIGNALING", "Answer call sending singaling messages");
			answerSelsalinIncomingCallWrapper(INCOMING_CALL_ANSWER);
		} else if (_call_type == selsalinDirectionType.OUTGOING) {
			Log.i("SelsalinSIGNALING", "Activate fonica (in & out)");
			answerSelsalinIncomingCallWrapper(OUTGOING_CALL_ANSWER);
			// Outgoing calls get no media start from callbackSelsalinMediaReq, so media is started
			// here.
			_event.mediaRequestReceived();
		}

	}

	/**
	 * Scheduled every 55 minutes by the low-power task when no registration channel is used.
	 */
	private class SignalingRenewRegistrationTask extends TimerTask {
		@Override
		public void run() {
			nativeForceTimeoutSUReconnection();
		}
	}

	/**
	 * Brings up the native stack, registers, then blocks in the native loop until
	 * stackSelsalinLoopStop is called. All shared flags are reset on the way out.
	 */
	private class SelsalinLowPowerTask extends TimerTask {
		/**
		 * Addresses from the first start; the registration channel and the first registration use
		 * them, while later renewals pass their own.
		 */
		private String _first_vipAddress = null;
		private String _first_subAddress = null;

		public SelsalinLowPowerTask(String vipAddress, String subAddress) {

			Log.i("SelsalinSIGNALING", "[PWM] CREATE LOWPOWER TASK...");
			_first_vipAddress = vipAddress;
			_first_subAddress = subAddress;
		}

		@Override
		public void run() {

			Log.i("SelsalinSIGNALING", "[PWM] START LOWPOWER TASK...");
			// The static guard allows only one task body to run at a time across all instances.
			if (mono_task_started == true) {
				Log.i("SelsalinSIGNALING",
						"[PWM] SelsalinLowPowerTask already started");
				return;
			}

			mono_task_started = true;

			File sdCard = Environment.getExternalStorageDirectory();

			// Given the external storage path with a trailing slash appended.
			dumpDir(sdCard.getAbsolutePath() + "/");

			Log.d("SelsalinSIGNALING",
					"[PWM] nativeInitSelsalinSignalingItf() in LOWPOWER LOOP...");
			// The interface is initialised without an IP and configured before renewRegistration
			// performs the full init with the local address.
			nativeInitSelsalinSignalingItf(); // init without IP
			nativeSetBitRate(UiUnitSettings.getRemoteBitrate()); // set bitrate
			nativeSetLocalNetConn(SelsalinGlobals.isLocalNetConnection); // set
																		// configurations

			if (renewRegistration(_first_vipAddress, _first_subAddress, true) == false) {
				Log.w("SelsalinSIGNALING", "[PWM] Registration failed!");
				// Clearing t_lowpower and the guard lets the next startSignalingLoop schedule a
				// fresh task.
				_state = selsalinSignalingState.ERROR;
				t_lowpower = null;

				mono_task_started = false;
				return;
			} else {
				_state = selsalinSignalingState.LOWPOWER;
			}

			// send few UDP packet
			Timer nettask = new Timer();
			// Sent in addition to the packets already sent inside renewRegistration.
			nettask.schedule(new UdpPacketSender(), 0);
			Log.i("SelsalinBACKGROUND",
					"[PWM] Send Ping entering in LP");

			SignalingRenewRegistrationTask regTask = null;
			if (MugDatabase.registration_channel) {
				Log.i("SelsalinSIGNALING",
						"[PWM] --> About to START REGISTRATION CHANNEL...");
				// The sub-address must parse as a decimal integer here, or Integer.valueOf throws.
				SelsalinEngine
						.getInstance()
						.getTunnelHandler()
						.createMugSregChannel(_first_vipAddress,
								Integer.valueOf(_first_subAddress));
			} else {
				regTask = new SignalingRenewRegistrationTask();
				timerMasterReg = new Timer();
				// 1000 * 60 * 55 = 3,300,000 ms; the first run comes after 55 minutes and then
				// repeats at that interval.
				timerMasterReg.schedule(regTask, 1000 * 60 * 55, 1000 * 60 * 55); // 55
																					// min
			}

			// blocks until the native loop is stopped
			Log.i("SelsalinSIGNALING", "[PWM] --> About to START LOWPOWER LOOP...");
			stackSelsalinLoopStart();
			Log.i("SelsalinSIGNALING", "[PWM] <-- LOWPOWER LOOP STOPPED!");

			// The timer exists only when regTask was created, so this check covers both.
			if (regTask != null) {
				regTask.cancel();
				timerMasterReg.cancel();
				timerMasterReg.purge();
			}

			if (MugDatabase.registration_channel) {
				Log.i("SelsalinSIGNALING",
						"[PWM] CLOSE REGISTRATION CHANNEL...");
				SelsalinEngine.getInstance().getTunnelHandler()
						.closeMugSregChannel();
			}
			// Clearing t_lowpower and both flags ends the wait loop in startSignalingLoop and
			// allows a new task to run.
			t_lowpower = null;

			mono_task_started = false;
			mono_task_stopped = false;

			Log.i("SelsalinBACKGROUND", "[BG] Exiting from LP loop");
		}
	}

	/**
	 * Sends an immediate broadcast with the given action; no AlarmManager is involved.
	 */
	public void setAlarm(Context context, String Action) {
		Log.i("SelsalinSIGNALING", "[SIGNALING] Sending message to alarm...");
		Intent intent = new Intent(Action);
		context.sendBroadcast(intent);
	}

	/**
	 * Cancels any AlarmManager alarm whose PendingIntent matches an explicit intent to
	 * AlarmReceiver with request code 0.
	 */
	public void CancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public void setAlertManager(AlarmReceiver alarm) {
		_alarm = alarm;
	}

	public void addSignlingEventListener(SelsalinSignalingEventListener listener) {
		// Must be set before any callback runs, since the callbacks call _event without a null
		// check.
		_event = listener;
	}

	/**
	 * A null address is ignored, and a null sub-address is sent as an empty string.
	 */
	public void sendVipAddress(String out_vipaddr, String out_subaddr) {

		if (out_vipaddr != null) {

			if (out_subaddr == null)
				out_subaddr = "";

			_event.vipAddressReceived(out_vipaddr, out_subaddr);
		}
	}

	public void callbackStartVideoRx(String ipaddr, int udpport) {
		Log.i("SelsalinSIGNALING", "callbackStartVideoRx:" + ipaddr + "/"
				+ udpport);
		// The video-enable broadcast is sent before the native video loop starts on the given
		// endpoint.
		setAlarm(SelsalinGlobals.appContext, AlarmReceiver.ALARM_ENABLE_VIDEO);
		nativeVideoLoopStart(ipaddr, udpport);
	}

	/**
	 * After a RELEASE with cause 0x08, passing CAUSE_USER_BUSY returns true; START, ALERTING,
	 * CONNECT and OUTALERTING set the cause back to CAUSE_NORMAL.
	 */
	public boolean isCallEndCausedBy(int cause_like) {
		return _cause == cause_like;
	}

	public void setCallEndCause(int cause) {
		_cause = cause;

	}

	public void setPriorityFlags(int flags) {
		// Overwritten by the flags of the next START command.
		_flags = flags;
	}

	public int getPriorityFlags() {
		return _flags;
	}

	public void resetPriorityFlags() {
		_flags = 0;
	}

	/**
	 * Call native method
	 * 
	 */
	public native void cspLoopSelsalinSignaling();

	public native void callLoopSelsalinSignaling();

	/**
	 * Used by renewRegistration when direct_call is true, which is the first registration from the
	 * low-power task.
	 */
	public native void nativeInitSelsalinSignaling(String _user,
			String _sub_addr, String _local_ip, String _local_netmask);

	/**
	 * Used by renewRegistration for the renewals requested from startSignalingLoop.
	 */
	public native void nativeRenewSelsalinRegistration(String _user,
			String _sub_addr, String _local_ip, String _local_netmask);

	public native void nativeSelsalinSignalingSetOpendoor(String _user,
			int _opendoor_index);

	public native void nativeSelsalinSignalingSetOutput(String _dest,
			int _output_number, int _state);

	public native void nativeSelsalinSignalingCallOutgoing(String _dest_addr,
			int _sub_dest_addr, int _call_type, int _priority);

	public native void onCallSelsalinAction(int _relay1, String _dest_addr1,
			int _relay2, String _dest_addr2);

	public native void stackSelsalinLoopStop();

	public native void answerSelsalinIncomingCall(int cmd);

	/**
	 * Called only from the low-power task, whose thread it blocks until stackSelsalinLoopStop
	 * runs.
	 */
	public native void stackSelsalinLoopStart();

	public native void nativeInitAec(boolean aecEnable);

	public native void nativeInitSelsalinSignalingItf();

	/**
	 * Called with true after every start or renewal, and again just before the low-power loop is
	 * stopped.
	 */
	public native void startCallRun(boolean _startCallRun);

	public native void dumpDir(String sdk_home);

	public native void nativeForceTimeout();

	public native void nativeForceTimeoutSUReconnection();

	public native void nativeRequestVideoPreview();

	public native void nativeInitCspStack();

	public native void nativeVideoLoopStart(String ipaddr, int udpport);

	public native void nativeSetBitRate(int bitrate);

	public native void nativeSetLocalNetConn(boolean isLocalNetConn);

	public boolean getCallSimulation() {
		return _call_sim;
	}

	public selsalinDirectionType getCallType() {
		return _call_type;
	}
	
	public void setCallType(selsalinDirectionType _call_type) {
		this._call_type = _call_type;
	}

	public boolean getCallLost() {
		return _call_lost;
	}

	// Impose to answer incoming call
	public void answerSelsalinIncomingCallWrapper(int cmd) {

		// an answered call is not recorded as lost
		_call_lost = false;

		// The lost flag is cleared before the native call, so anything reported back from it
		// already sees the call as answered.
		answerSelsalinIncomingCall(cmd);
	}

}
