package com.selsalin.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.gui.UiUnitSettings;

/**
 * Stand-in for the native half of SelsalinSignaling (libsignaling is not in the project): a Robolectric
 * shadow of its native methods that plays the intercom system as the phone sees it.
 * <ul>
 * <li>Registration: a VIP address of 1 to 8 letters or digits with a subaddress 0..15 (the rule the
 * app validates with) is registered (status 0); any other address gets no answer from the system,
 * reported as a registration timeout (status 5). So does a unit whose signaling the app routes through
 * the extender's tunnel (UiUnitSettings.getUseVipExtender) while that tunnel's link is down.</li>
 * <li>Calls: a well-formed address is a device of the kind the call type names (0x40 a camera or
 * external unit with video, otherwise an intercom, which rings until its person answers); an
 * ill-formed one is no device and the call is released with CAUSE_NO_DEVICE. The devices' media
 * endpoints are on this host (127.0.0.1).</li>
 * <li>The people at the far end: {@link #ring(String, String)} (a door station calls this unit),
 * {@link #answer()} (the person called on an intercom picks up) and {@link #hangup()} (the far end
 * releases the call).</li>
 * <li>Door, relay and output commands are recorded ({@link #commands()}) and printed by the device
 * that acts on them.</li>
 * </ul>
 * Every callback comes from the stand-in's own stack thread, a short bus delay after its cause.
 */
@Implements(SelsalinSignaling.class)
public class ShadowSelsalinSignaling {
	/** Reply time of a device on the bus, and the time after which the system gives up on an address no device has. */
	static final long REPLY_MS = 200;
	static final long NO_DEVICE_MS = 1000;
	static final String DEVICE_IP = "127.0.0.1";
	static final int AUDIO_PORT = 24108;
	static final int VIDEO_PORT = 24104;

	static final int INTERCOM_CAPAB = SelsalinSignaling.CAPAB_AUDIO_SRC | SelsalinSignaling.CAPAB_AUDIO_DST;
	static final int VIDEO_CAPAB = INTERCOM_CAPAB | SelsalinSignaling.CAPAB_VIDEO_SRC | SelsalinSignaling.CAPAB_OPENDOOR;

	private static volatile ShadowSelsalinSignaling current = null;
	private static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	@RealObject
	private SelsalinSignaling real;

	private final ScheduledThreadPoolExecutor stack = newStack();
	private final Object loopLock = new Object();
	private boolean loopStop = false;
	private volatile String unitVip = null;
	private volatile Call call = null;

	private static class Call {
		final String vip;
		final int sub;
		final char role;
		final int capab;
		/** An outgoing intercom call that rings and the called person has not answered yet. */
		volatile boolean ringing = false;

		Call(String vip, int sub, char role, int capab) {
			this.vip = vip;
			this.sub = sub;
			this.role = role;
			this.capab = capab;
		}
	}

	// ------------------------------------------------------------------ the visitor and the host

	/**
	 * A door station at vip/sub calls this unit: call start, capabilities, alerting. sub is 0..15 or
	 * HOU (the house address, as address-book entries without a subaddress hold). False when no
	 * unit is registered, a call is in progress, or vip/sub is not a well-formed address.
	 */
	public static boolean ring(String vip, String sub) {
		ShadowSelsalinSignaling s = current;
		return s != null && s.incoming(vip, sub);
	}

	/** The called person answers the outgoing intercom call now; false when none is ringing. */
	public static boolean answer() {
		ShadowSelsalinSignaling s = current;
		return s != null && s.pickUp(s.call);
	}

	/** The far end releases the call in progress; false when there is none. */
	public static boolean hangup() {
		ShadowSelsalinSignaling s = current;
		return s != null && s.release(SelsalinSignaling.CAUSE_NORMAL);
	}

	/** The door, relay and output commands the devices received, oldest first. */
	public static List<String> commands() {
		synchronized (commands) {
			return new ArrayList<String>(commands);
		}
	}

	// ------------------------------------------------------------------ registration and loop

	@Implementation
	protected void nativeInitSelsalinSignaling(String user, String subAddr, String localIp, String localNetmask) {
		register(user, subAddr);
	}

	@Implementation
	protected void nativeRenewSelsalinRegistration(String user, String subAddr, String localIp, String localNetmask) {
		register(user, subAddr);
	}

	private void register(final String vip, final String sub) {
		current = this;
		// the system answers a bus reply time after the request
		post(REPLY_MS, null, new Runnable() {
			public void run() {
				if (wellFormed(vip) && subaddress(sub) >= 0 && (!UiUnitSettings.getUseVipExtender() || ShadowSelsalinTunnel.linkUp())) {
					unitVip = vip;
					real.callbackSignalingStatus(SelsalinSignaling.REGISTRATION_STATUS_OK, "registered " + vip + "/" + sub);
				} else {
					unitVip = null;
					real.callbackSignalingStatus(SelsalinSignaling.REGISTRATION_STATUS_TIMEOUT, "no answer for " + vip + "/" + sub);
				}
			}
		});
	}

	@Implementation
	protected void stackSelsalinLoopStart() {
		synchronized (loopLock) {
			while (!loopStop) {
				try {
					loopLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			loopStop = false;
		}
	}

	@Implementation
	protected void stackSelsalinLoopStop() {
		// the stack leaves the system: no registration, no call
		unitVip = null;
		call = null;
		synchronized (loopLock) {
			loopStop = true;
			loopLock.notifyAll();
		}
	}

	// ------------------------------------------------------------------ calls

	@Implementation
	protected synchronized void nativeSelsalinSignalingCallOutgoing(final String dest, final int sub, int callType, int priority) {
		if (!wellFormed(dest)) {
			final Call c = call = new Call(dest, sub, SelsalinSignaling.ROLE_UNKNOWN, 0);
			post(NO_DEVICE_MS, c, new Runnable() {
				public void run() {
					released(c, SelsalinSignaling.CAUSE_NO_DEVICE);
				}
			});
			return;
		}
		// a new call replaces the one in progress (the next camera), without a release
		if ((callType & SelsalinSignaling.CALLTYPE_TVCC) != 0) {
			final Call c = call = new Call(dest, sub, SelsalinSignaling.ROLE_CAMERA, VIDEO_CAPAB);
			post(REPLY_MS, c, new Runnable() {
				public void run() {
					real.callbackSelsalinDeviceCapability(c.role, c.capab, c.vip);
					real.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_CONNECT, c.role, 0, c.vip, c.sub, SelsalinSignaling.CAUSE_NORMAL);
					real.callbackStartVideoRx(DEVICE_IP, VIDEO_PORT);
					real.callbackSelsalinMediaReq(1, DEVICE_IP, AUDIO_PORT);
				}
			});
		} else {
			final Call c = call = new Call(dest, sub, SelsalinSignaling.ROLE_INTUNIT, INTERCOM_CAPAB);
			post(REPLY_MS, c, new Runnable() {
				public void run() {
					real.callbackSelsalinDeviceCapability(c.role, c.capab, c.vip);
					real.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_OUTALERTING, c.role, 0, c.vip, c.sub, SelsalinSignaling.CAUSE_NORMAL);
					c.ringing = true;
				}
			});
		}
	}

	/** The called person answers: call connected, then the device's media request. */
	private synchronized boolean pickUp(final Call c) {
		if (c == null || !c.ringing || call != c) {
			return false;
		}
		c.ringing = false;
		post(0, c, new Runnable() {
			public void run() {
				real.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_CONNECT, c.role, 0, c.vip, c.sub, SelsalinSignaling.CAUSE_NORMAL);
				real.callbackSelsalinMediaReq(1, DEVICE_IP, AUDIO_PORT);
			}
		});
		return true;
	}

	private synchronized boolean incoming(String vip, String sub) {
		// the subaddress travels as a character code: '0' + n, the house address ("HOU") as 0
		int n = "HOU".equals(sub) ? 0 : subaddress(sub) < 0 ? -1 : '0' + subaddress(sub);
		if (unitVip == null || call != null || !wellFormed(vip) || n < 0) {
			return false;
		}
		final Call c = call = new Call(vip, n, SelsalinSignaling.ROLE_PORTER, VIDEO_CAPAB);
		post(0, c, new Runnable() {
			public void run() {
				real.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_START, c.role, SelsalinSignaling.CALLFLAG_NOPRIOCALL, c.vip, c.sub, SelsalinSignaling.CAUSE_NORMAL);
				real.callbackSelsalinDeviceCapability(c.role, c.capab, c.vip);
				real.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_ALERTING, c.role, 0, c.vip, c.sub, SelsalinSignaling.CAUSE_NORMAL);
			}
		});
		return true;
	}

	private synchronized boolean release(final int cause) {
		final Call c = call;
		if (c == null) {
			return false;
		}
		call = null;
		post(0, null, new Runnable() {
			public void run() {
				released(c, cause);
			}
		});
		return true;
	}

	private void released(Call c, int cause) {
		if (call == c) {
			call = null;
		}
		real.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, c.role, 0, c.vip, c.sub, cause);
	}

	@Implementation
	protected void answerSelsalinIncomingCall(int cmd) {
		final Call c = call;
		if (c == null) {
			return;
		}
		if (cmd == SelsalinSignaling.INCOMING_CALL_ANSWER || cmd == SelsalinSignaling.OUTGOING_CALL_ANSWER) {
			// the device opens its audio towards the phone
			post(REPLY_MS, c, new Runnable() {
				public void run() {
					real.callbackSelsalinMediaReq(1, DEVICE_IP, AUDIO_PORT);
				}
			});
		} else if (cmd == SelsalinSignaling.INCOMING_CALL_REFUSE) {
			release(SelsalinSignaling.CAUSE_CALL_CLOSED);
		}
	}

	@Implementation
	protected void nativeRequestVideoPreview() {
		final Call c = call;
		if (c != null && (c.capab & SelsalinSignaling.CAPAB_VIDEO_SRC) != 0) {
			post(REPLY_MS, c, new Runnable() {
				public void run() {
					real.callbackStartVideoRx(DEVICE_IP, VIDEO_PORT);
				}
			});
		}
	}

	// ------------------------------------------------------------------ doors, relays, outputs

	@Implementation
	protected void nativeSelsalinSignalingSetOpendoor(String user, int opendoorIndex) {
		door(opendoorIndex, user);
	}

	/** Two door actions, each a relay and an address; relay -1 is no action, address null the peer in the call. */
	@Implementation
	protected void onCallSelsalinAction(int relay1, String addr1, int relay2, String addr2) {
		door(relay1, addr1);
		door(relay2, addr2);
	}

	private void door(int relay, String addr) {
		Call c = call;
		if (addr == null && c != null) {
			addr = c.vip;
		}
		if (relay >= 0 && wellFormed(addr)) {
			command("[door station " + addr + "] open door relay " + relay);
		}
	}

	@Implementation
	protected void nativeSelsalinSignalingSetOutput(String dest, int outputNumber, int state) {
		if (wellFormed(dest)) {
			command("[actuator " + dest + "] output " + outputNumber + " relay " + state);
		}
	}

	private static void command(String line) {
		commands.add(line);
		System.out.println(line);
	}

	// ------------------------------------------------------------------ accepted, nothing to answer

	@Implementation
	protected void cspLoopSelsalinSignaling() {
	}

	@Implementation
	protected void callLoopSelsalinSignaling() {
	}

	@Implementation
	protected void nativeInitAec(boolean aecEnable) {
	}

	@Implementation
	protected void nativeInitSelsalinSignalingItf() {
	}

	@Implementation
	protected void startCallRun(boolean startCallRun) {
	}

	@Implementation
	protected void dumpDir(String sdkHome) {
	}

	@Implementation
	protected void nativeForceTimeout() {
	}

	@Implementation
	protected void nativeForceTimeoutSUReconnection() {
	}

	@Implementation
	protected void nativeInitCspStack() {
	}

	@Implementation
	protected void nativeVideoLoopStart(String ipaddr, int udpport) {
	}

	@Implementation
	protected void nativeSetBitRate(int bitrate) {
	}

	@Implementation
	protected void nativeSetLocalNetConn(boolean isLocalNetConn) {
	}

	// ------------------------------------------------------------------ helpers

	/** 1 to 8 letters or digits, as SelsalinUtils.checkVipAddress accepts. */
	static boolean wellFormed(String vip) {
		return vip != null && vip.matches("[a-zA-Z0-9]{1,8}");
	}

	/** The subaddress 0..15, or -1 when it is not one. */
	static int subaddress(String sub) {
		try {
			int n = Integer.parseInt(sub);
			return n >= 0 && n <= 15 ? n : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Runs r on the stack thread after delay ms, unless c is given and is no longer the call in progress. */
	private void post(long delay, final Call c, final Runnable r) {
		stack.schedule(new Runnable() {
			public void run() {
				if (c != null && call != c) {
					return;
				}
				try {
					r.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	private static ScheduledThreadPoolExecutor newStack() {
		ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "signaling stand-in");
			t.setDaemon(true);
			return t;
		});
		e.setKeepAliveTime(1, TimeUnit.SECONDS);
		e.allowCoreThreadTimeOut(true);
		return e;
	}
}
