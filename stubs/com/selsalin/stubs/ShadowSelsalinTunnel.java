package com.selsalin.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.selsalin.avapi.support.SelsalinTunnel;

/**
 * Stand-in for the native half of SelsalinTunnel (its JNI library is not in the project): a Robolectric
 * shadow of its native methods = the tunnel transport to the extender. initSelsalinTunnel opens a real
 * TCP connection to the address and port given to nativeInitSelsalinTunnelCreate (0, or -1 when it
 * cannot connect). Channels are opened and closed on that link; each channel command goes out as one
 * line "CHANNEL JSON", and a reader thread hands each reply line to callbackUserManagementCmdResponse
 * (admin and info channels) or callbackUserCmdResponse (user, configuration, registration and push
 * channels). nativeSendEchoTunnel sends "#echo" on channel 0; nativeGetEchoStatus is 0 once the
 * extender has sent it back over a link that is still up. The server side is Extender.
 */
@Implements(SelsalinTunnel.class)
public class ShadowSelsalinTunnel {

	private static final int ECHO_CHANNEL = 0;

	/** The tunnel that connected last. */
	private static volatile ShadowSelsalinTunnel current = null;

	@RealObject
	private SelsalinTunnel real;

	private String host = "";
	private int port = 0;
	private final Set<Integer> channels = ConcurrentHashMap.newKeySet();
	private volatile Link link = null;
	private volatile boolean loopStop = false;
	private volatile int echoStatus = -1;
	private volatile boolean ctpChannel = false;

	private static class Link {
		final Socket socket;
		final OutputStream out;
		volatile boolean alive = true;

		Link(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}
	}

	@Implementation
	public void nativeSetTunnelJniEnv() {
	}

	@Implementation
	public void nativeInitSelsalinTunnelCreate(String pub_addr, int sip_port, int ctp_in_port) {
		host = pub_addr;
		port = sip_port;
	}

	@Implementation
	public void nativeInitSelsalinTunnelItf(String pub_addr, String joinMcastIpAddress, boolean forcePublicLan) {
		// The apartment address/subaddress of the signaling carried over the tunnel: nothing to do here.
	}

	@Implementation
	public int initSelsalinTunnel() {
		closeLink();
		loopStop = false;
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 5000);
			final Link l = new Link(s);
			link = l;
			current = this;
			echoStatus = 0;
			Thread t = new Thread(new Runnable() {
				public void run() {
					read(l);
				}
			}, "tunnel-reader");
			t.setDaemon(true);
			t.start();
			return 0;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	@Implementation
	public void stackSelsalinTunnelLoopStart() {
		synchronized (this) {
			// Runs until stopped or until the link it carries is lost.
			while (!loopStop && (link == null || link.alive)) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Implementation
	public void stackSelsalinTunnelLoopStop() {
		synchronized (this) {
			loopStop = true;
			notifyAll();
		}
		closeLink();
	}

	@Implementation
	public int initSelsalinCtpChannel() {
		Link l = link;
		if (l == null || !l.alive)
			return -1;
		ctpChannel = true;
		return 0;
	}

	@Implementation
	public int closeSelsalinCtpChannel() {
		if (!ctpChannel)
			return -1;
		ctpChannel = false;
		return 0;
	}

	@Implementation
	public int startSelsalinChannel(int chid, int encrypted) {
		if (!send(chid, "#open"))
			return -1;
		channels.add(chid);
		return 0;
	}

	@Implementation
	public int stopSelsalinChannel(int chid) {
		if (!channels.remove(chid))
			return -1;
		return send(chid, "#close") ? 0 : -1;
	}

	@Implementation
	public int nativeSendChannelCommand(int chid, String cmd) {
		if (cmd == null || !channels.contains(chid))
			return -1;
		return send(chid, cmd.replace("\r", "").replace("\n", " ").trim()) ? 0 : -1;
	}

	@Implementation
	public void nativeSendEchoTunnel() {
		echoStatus = 1;
		if (!send(ECHO_CHANNEL, "#echo"))
			echoStatus = -1;
	}

	/** 0: the link is up and the last echo came back; otherwise not 0. */
	@Implementation
	public int nativeGetEchoStatus() {
		Link l = link;
		return (l != null && l.alive) ? echoStatus : -1;
	}

	/** True while the tunnel's link to the extender is up: the signaling it carries reaches the system only then. */
	static boolean linkUp() {
		ShadowSelsalinTunnel t = current;
		Link l = t == null ? null : t.link;
		return l != null && l.alive;
	}

	// ------------------------------------------------------------------ transport

	private boolean send(int chid, String payload) {
		Link l = link;
		if (l == null || !l.alive)
			return false;
		try {
			synchronized (l) {
				l.out.write((chid + " " + payload + "\n").getBytes(StandardCharsets.UTF_8));
				l.out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void read(Link l) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(l.socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				if (sp < 0)
					continue;
				int chid = Integer.parseInt(line.substring(0, sp));
				String payload = line.substring(sp + 1);
				if (chid == ECHO_CHANNEL) {
					if (payload.equals("#echo"))
						echoStatus = 0;
				} else if (channels.contains(chid)) {
					deliver(chid, payload);
				}
			}
		} catch (IOException | NumberFormatException e) {
			// link closed
		}
		l.alive = false;
		if (link == l)
			channels.clear();
		synchronized (this) {
			notifyAll();
		}
	}

	private void deliver(int chid, String payload) {
		try {
			if (chid == SelsalinTunnel.UADM_CHANNEL || chid == SelsalinTunnel.INFO_CHANNEL)
				real.callbackUserManagementCmdResponse(payload);
			else
				real.callbackUserCmdResponse(payload);
		} catch (RuntimeException e) {
			// An exception thrown by the app's callback ends only that callback, not the link.
			e.printStackTrace();
		}
	}

	private void closeLink() {
		Link l = link;
		link = null;
		channels.clear();
		ctpChannel = false;
		if (l != null) {
			l.alive = false;
			try {
				l.socket.close();
			} catch (IOException e) {
			}
		}
	}
}
