/*
 * An accept thread hands each loopback connection to its own daemon thread, whose Session tracks
 * open channels, the admin login (reset whenever channel 1 opens or closes) and the user set by
 * activation or token access, which get-configuration requires. Lines on open channels go through
 * handle() under the Extender's lock, so the handlers share the user maps, push records and
 * password without further locking. Pending users are dropped on listing, pairing or activation
 * once pending-ttl seconds have passed. After each handled request, save() rewrites the state file
 * only if its JSON text changed. power(true) closes leftover connections before listening again.
 */
package com.selsalin.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the extender gateway (MUG): the device that the tunnel connects to and that answers
 * the MUG JSON messages of avapi/support/mug/cmd/. A loopback TCP server; ShadowSelsalinTunnel is
 * its transport. It keeps one apartment (address, admin password, users, pending users with the
 * activation codes it generates, the tokens it issues, the push tokens it records) and the
 * configuration seeded from stubs/extender.json. With a state file, as a device keeps them across
 * reboots, the apartment state (admin password, users, pending users, tokens, push tokens) is read
 * from it at start when it exists (else seeded and written) and written after each request that changes it.
 *
 * Wire: one line per message, "CHANNEL PAYLOAD". PAYLOAD is a MUG JSON message, or "#open",
 * "#close" (channel opened/closed by the tunnel) or "#echo" (tunnel echo, channel 0, sent back).
 * Switched off (power), it takes no connection and answers nothing on the ones it had, as a device
 * without power; switched on again, those are gone and it listens again.
 *
 * Run alone: java -cp CLASSES:android-all.jar com.selsalin.stubs.Extender [PORT] [DATA-FILE] [STATE-FILE]
 */
public class Extender {

	public static final String DATA_FILE = "stubs/extender.json";

	private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private static class User {
		int index;
		int subaddr;
		boolean enabled;
		String descr;
		String code;		// pending users only
		long created;		// pending users only
		String token;		// activated users only
	}

	private ServerSocket server;
	private volatile boolean off = false;
	private final JSONObject data;
	private final File stateFile;
	private String saved;
	private final SecureRandom random = new SecureRandom();
	private final List<Socket> clients = new ArrayList<Socket>();
	private PrintStream log = null;

	// Apartment state
	private final String aptAddress;
	private String adminPassword;
	private boolean forcePwdChange;
	private final List<Integer> subaddresses = new ArrayList<Integer>();
	private final int pendingTtl;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, User> pending = new LinkedHashMap<Integer, User>();
	private final Map<String, JSONObject> pushRecords = new LinkedHashMap<String, JSONObject>();

	public Extender(int port) throws IOException {
		this(port, DATA_FILE);
	}

	/** Reads the data file and listens on 127.0.0.1:port (0 = any free port). */
	public Extender(int port, String dataFile) throws IOException {
		this(port, dataFile, null);
	}

	/** As above; stateFile (null: none) keeps the apartment state across starts. */
	public Extender(int port, String dataFile, File stateFile) throws IOException {
		this.stateFile = stateFile;
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
			aptAddress = formatAddress(data.getString("apt-address"));
			adminPassword = data.getString("admin-password");
			forcePwdChange = data.optBoolean("admin-must-change-password");
			JSONArray subs = data.getJSONArray("apt-subaddresses");
			for (int i = 0; i < subs.length(); i++)
				subaddresses.add(subs.getInt(i));
			pendingTtl = data.optInt("pending-ttl", 86400);
			if (stateFile != null && stateFile.exists()) {
				load(new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)));
				saved = state().toString();
			}
			JSONArray list = saved != null ? null : data.optJSONArray("users");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				User u = newUser(o.getString("description"), o.getInt("apt-subaddress"));
				u.enabled = o.optBoolean("enabled", true);
				u.token = newToken();
				users.put(u.index, u);
			}
			list = saved != null ? null : data.optJSONArray("pending-users");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				User u = newUser(o.getString("description"), o.getInt("apt-subaddress"));
				u.code = newCode();
				pending.put(u.index, u);
			}
		} catch (JSONException e) {
			throw new IOException("bad data or state file " + dataFile + ", " + stateFile + ": " + e.getMessage());
		}
		save();
		listen(port);
	}

	private void listen(int port) throws IOException {
		final ServerSocket srv = server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				accept(srv);
			}
		}, "extender-accept");
		t.setDaemon(true);
		t.start();
	}

	public static Extender start(int port) throws IOException {
		return new Extender(port);
	}

	/** The port it listens on. */
	public int getPort() {
		return server.getLocalPort();
	}

	/** Prints one line per request and reply to out (null: silent). */
	public Extender setLog(PrintStream out) {
		log = out;
		return this;
	}

	/** Switches the device off (false) or on again (true) on the same port. */
	public synchronized void power(boolean on) throws IOException {
		if (on && off) {
			stop();
			listen(server.getLocalPort());
		} else if (!on && !off) {
			server.close();
		}
		off = !on;
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	/** Activation code of the newest pending user with this description, null if none. */
	public synchronized String activationCode(String description) {
		dropExpired();
		String code = null;
		for (User u : pending.values())
			if (u.descr.equals(description))
				code = u.code;
		return code;
	}

	/** Device token recorded by push-info for this profile id, null if none. */
	public synchronized String pushToken(String profileId) {
		JSONObject rec = pushRecords.get(profileId);
		return rec == null ? null : rec.optString("device-token");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Extender ext = new Extender(port, args.length > 1 ? args[1] : DATA_FILE, args.length > 2 ? new File(args[2]) : null);
		ext.setLog(System.out);
		System.out.println("extender listening on 127.0.0.1:" + ext.getPort()
				+ " apartment " + ext.aptAddress);
		synchronized (ext) {
			for (User u : ext.pending.values())
				System.out.println("pending user " + u.index + " \"" + u.descr + "\" code " + u.code);
		}
		while (!ext.server.isClosed())
			Thread.sleep(1000);
	}

	// ------------------------------------------------------------------ connections

	private void accept(ServerSocket srv) {
		while (!srv.isClosed()) {
			try {
				final Socket s = srv.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "extender-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Per connection: the open channels, whether admin is authenticated, the user of this phone. */
	private class Session {
		final java.util.Set<Integer> open = new java.util.HashSet<Integer>();
		boolean admin = false;
		User user = null;
		Socket socket;
	}

	private void serve(Socket s) {
		Session ses = new Session();
		ses.socket = s;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				int sp = line.indexOf(' ');
				if (sp < 0 || off)
					continue;
				int ch;
				try {
					ch = Integer.parseInt(line.substring(0, sp));
				} catch (NumberFormatException e) {
					continue;
				}
				String payload = line.substring(sp + 1).trim();
				String reply = null;
				synchronized (this) {
					if (payload.equals("#open")) {
						ses.open.add(ch);
						if (ch == 1)
							ses.admin = false;
					} else if (payload.equals("#close")) {
						ses.open.remove(ch);
						if (ch == 1)
							ses.admin = false;
					} else if (payload.equals("#echo")) {
						reply = payload;
					} else if (ses.open.contains(ch)) {
						if (log != null)
							log.println("extender <- " + ch + " " + payload);
						reply = handle(ses, payload);
						save();
						if (log != null)
							log.println("extender -> " + ch + " " + reply);
					}
				}
				if (reply != null) {
					out.write((ch + " " + reply + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		} catch (IOException e) {
			// connection closed
		} finally {
			synchronized (clients) {
				clients.remove(s);
			}
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	// ------------------------------------------------------------------ MUG messages

	private String handle(Session ses, String payload) {
		JSONObject req;
		try {
			req = new JSONObject(payload);
		} catch (JSONException e) {
			return "{\"message-type\":\"response\",\"response-code\":400,\"response-string\":\"bad json\"}";
		}
		String msg = req.optString("message");
		try {
			if (!"request".equals(req.optString("message-type")))
				return reply(req, 400, "not a request").toString();
			switch (msg) {
				case "server-info":			return serverInfo(req).toString();
				case "admin-access":		return adminAccess(ses, req).toString();
				case "user-lists":			return userLists(ses, req).toString();
				case "user-pairing":		return userPairing(ses, req).toString();
				case "remove-user":			return removeUser(ses, req).toString();
				case "set-user-data":		return setUserData(ses, req).toString();
				case "admin-password-change": return passwordChange(ses, req).toString();
				case "user-activation":		return userActivation(ses, req).toString();
				case "access":				return access(ses, req).toString();
				case "get-configuration":	return configuration(ses, req).toString();
				case "subproxy-registration": return subproxyRegistration(req).toString();
				case "push-info":			return pushInfo(req).toString();
				default:					return reply(req, 400, "unknown message").toString();
			}
		} catch (JSONException e) {
			return reply(req, 400, "bad request: " + e.getMessage()).toString();
		}
	}

	private JSONObject reply(JSONObject req, int code, String text) {
		JSONObject r = new JSONObject();
		try {
			r.put("message", req.optString("message"));
			r.put("message-type", "response");
			r.put("message-id", req.optInt("message-id"));
			r.put("response-code", code);
			r.put("response-string", text);
		} catch (JSONException e) {
		}
		return r;
	}

	private JSONObject serverInfo(JSONObject req) throws JSONException {
		JSONObject r = reply(req, 200, "OK");
		r.put("model", data.optString("model"));
		r.put("version", data.optString("version"));
		JSONArray caps = data.optJSONArray("capabilities");
		r.put("capabilities", caps == null ? new JSONArray() : caps);
		r.put("encryption-required", false);
		for (int i = 0; caps != null && i < caps.length(); i++) {
			String cap = caps.getString(i);
			if (cap.equals("user-auth-channel") || cap.equals("user-admin-channel") || cap.equals("configuration-channel"))
				r.put(cap, new JSONObject().put("encryption", false));
		}
		return r;
	}

	private JSONObject adminAccess(Session ses, JSONObject req) {
		if (!formatAddress(req.optString("apt-address")).equals(aptAddress)
				|| !req.optString("apt-password").equals(adminPassword))
			return reply(req, 404, "wrong apartment address or password");
		if (ses.admin)
			return reply(req, 409, "admin already enabled");
		ses.admin = true;
		return forcePwdChange ? reply(req, 201, "OK, password change required") : reply(req, 200, "OK");
	}

	private JSONObject userLists(Session ses, JSONObject req) throws JSONException {
		if (!ses.admin)
			return reply(req, 403, "admin not authenticated");
		dropExpired();
		JSONObject r = reply(req, 200, "OK");
		r.put("current-user-index", ses.user != null && users.containsKey(ses.user.index) ? ses.user.index : -1);
		JSONArray list = new JSONArray();
		for (User u : users.values()) {
			list.put(new JSONObject().put("user-index", u.index).put("apt-subaddress", u.subaddr)
					.put("enabled", u.enabled).put("description", u.descr));
		}
		r.put("user-list", list);
		list = new JSONArray();
		for (User u : pending.values()) {
			list.put(new JSONObject().put("pending-user-index", u.index).put("apt-subaddress", u.subaddr)
					.put("activation-code", u.code).put("description", u.descr).put("ttl", ttl(u)));
		}
		r.put("pending-user-list", list);
		list = new JSONArray();
		for (Integer sub : availableSubaddresses())
			list.put(sub.intValue());
		r.put("available-apt-subaddresses", list);
		return r;
	}

	private JSONObject userPairing(Session ses, JSONObject req) throws JSONException {
		if (!ses.admin)
			return reply(req, 403, "admin not authenticated");
		dropExpired();
		int sub = req.optInt("apt-subaddress", -1);
		if (!availableSubaddresses().contains(sub))
			return reply(req, 409, "apartment subaddress not available");
		User u = newUser(req.optString("description"), sub);
		u.code = newCode();
		pending.put(u.index, u);
		JSONObject r = reply(req, 200, "OK");
		r.put("pending-user-index", u.index);
		r.put("activation-code", u.code);
		r.put("ttl", ttl(u));
		return r;
	}

	private JSONObject removeUser(Session ses, JSONObject req) throws JSONException {
		if (!ses.admin)
			return reply(req, 403, "admin not authenticated");
		int idx = req.optInt("user-index", -1);
		if (users.remove(idx) == null && pending.remove(idx) == null)
			return reply(req, 404, "unknown user");
		return reply(req, 200, "OK").put("user-index", idx);
	}

	private JSONObject setUserData(Session ses, JSONObject req) throws JSONException {
		if (!ses.admin)
			return reply(req, 403, "admin not authenticated");
		int idx = req.optInt("user-index", -1);
		User u = users.get(idx);
		if (u == null)
			return reply(req, 404, "unknown user");
		JSONObject ud = req.optJSONObject("user-data");
		if (ud == null)
			return reply(req, 400, "no user-data");
		int sub = ud.optInt("apt-subaddress", u.subaddr);
		if (sub != u.subaddr && !availableSubaddresses().contains(sub))
			return reply(req, 409, "apartment subaddress not available");
		u.subaddr = sub;
		u.enabled = ud.optBoolean("enabled", u.enabled);
		u.descr = ud.optString("description", u.descr);
		JSONObject r = reply(req, 200, "OK");
		r.put("user-index", u.index);
		r.put("user-data", new JSONObject().put("enabled", u.enabled).put("description", u.descr)
				.put("apt-subaddress", u.subaddr));
		return r;
	}

	private JSONObject passwordChange(Session ses, JSONObject req) {
		if (!ses.admin)
			return reply(req, 403, "admin not authenticated");
		String pwd = req.optString("new-password");
		if (pwd.length() < 6)
			return reply(req, 400, "password too short");
		adminPassword = pwd;
		forcePwdChange = false;
		return reply(req, 200, "OK");
	}

	private JSONObject userActivation(Session ses, JSONObject req) throws JSONException {
		dropExpired();
		String code = req.optString("activation-code").trim();
		User u = null;
		for (User p : pending.values())
			if (p.code.equalsIgnoreCase(code))
				u = p;
		if (code.length() == 0 || u == null)
			return reply(req, 404, "unknown activation code");
		pending.remove(u.index);
		u.code = null;
		u.enabled = true;
		u.token = newToken();
		users.put(u.index, u);
		ses.user = u;
		return reply(req, 200, "OK").put("user-token", u.token).put("user-index", u.index);
	}

	private JSONObject access(Session ses, JSONObject req) throws JSONException {
		User u = byToken(req.optString("user-token"));
		if (u == null)
			return reply(req, 404, "unknown token");
		if (!u.enabled)
			return reply(req, 401, "user disabled");
		ses.user = u;
		return reply(req, 200, "OK").put("user-index", u.index).put("description", u.descr);
	}

	private JSONObject configuration(Session ses, JSONObject req) throws JSONException {
		if (ses.user == null)
			return reply(req, 403, "user not authenticated");
		User u = users.get(ses.user.index);
		if (u == null)
			return reply(req, 404, "unknown user");
		if (!u.enabled)
			return reply(req, 401, "user disabled");
		String host = ses.socket.getLocalAddress().getHostAddress();
		int port = server.getLocalPort();
		JSONObject r = reply(req, 200, "OK");
		r.put("viper-server", new JSONObject()
				.put("local-address", host).put("local-tcp-port", port).put("local-udp-port", port)
				.put("remote-address", host).put("remote-tcp-port", port).put("remote-udp-port", port));
		r.put("viper-client", new JSONObject().put("description", u.descr));
		JSONObject vip = new JSONObject().put("apt-address", aptAddress).put("apt-subaddress", u.subaddr);
		JSONObject params = data.optJSONObject("user-parameters");
		if (params != null)
			vip.put("user-parameters", params);
		r.put("vip", vip);
		return r;
	}

	private JSONObject subproxyRegistration(JSONObject req) throws JSONException {
		int sub = req.optInt("apt-subaddress", -1);
		boolean known = false;
		if (formatAddress(req.optString("apt-address")).equals(aptAddress))
			for (User u : users.values())
				if (u.enabled && u.subaddr == sub)
					known = true;
		JSONObject r = reply(req, 200, "OK");
		r.put("new-status", known ? "registered" : "subproxy error");
		r.put("subproxy-error-code", known ? 0 : 404);
		return r;
	}

	private JSONObject pushInfo(JSONObject req) throws JSONException {
		String token = req.optString("device-token");
		if (token.length() == 0)
			return reply(req, 400, "no device token");
		if (!formatAddress(req.optString("apt-address")).equals(aptAddress))
			return reply(req, 404, "unknown apartment");
		JSONObject rec = new JSONObject();
		for (String key : new String[] { "os-type", "device-token", "bundle-id", "profile-id", "apt-address", "apt-subaddress" })
			rec.put(key, req.opt(key));
		pushRecords.put(req.optString("profile-id"), rec);
		return reply(req, 200, "OK");
	}

	// ------------------------------------------------------------------ state helpers

	/** The apartment state that a device keeps across reboots. */
	private JSONObject state() {
		JSONObject st = new JSONObject();
		try {
			st.put("admin-password", adminPassword).put("admin-must-change-password", forcePwdChange);
			JSONArray list = new JSONArray();
			for (User u : users.values())
				list.put(new JSONObject().put("user-index", u.index).put("apt-subaddress", u.subaddr)
						.put("enabled", u.enabled).put("description", u.descr).put("user-token", u.token));
			st.put("users", list);
			list = new JSONArray();
			for (User u : pending.values())
				list.put(new JSONObject().put("pending-user-index", u.index).put("apt-subaddress", u.subaddr)
						.put("description", u.descr).put("activation-code", u.code).put("created", u.created));
			st.put("pending-users", list);
			st.put("push-records", new JSONObject(pushRecords));
		} catch (JSONException e) {
		}
		return st;
	}

	private void load(JSONObject st) throws JSONException {
		adminPassword = st.getString("admin-password");
		forcePwdChange = st.getBoolean("admin-must-change-password");
		JSONArray list = st.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			User u = newUser(o.getString("description"), o.getInt("apt-subaddress"));
			u.index = o.getInt("user-index");
			u.enabled = o.getBoolean("enabled");
			u.token = o.getString("user-token");
			users.put(u.index, u);
		}
		list = st.getJSONArray("pending-users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			User u = newUser(o.getString("description"), o.getInt("apt-subaddress"));
			u.index = o.getInt("pending-user-index");
			u.code = o.getString("activation-code");
			u.created = o.getLong("created");
			pending.put(u.index, u);
		}
		JSONObject push = st.getJSONObject("push-records");
		for (Iterator<String> it = push.keys(); it.hasNext();) {
			String id = it.next();
			pushRecords.put(id, push.getJSONObject(id));
		}
	}

	/** Writes the state to the state file when it changed since the last write. */
	private void save() {
		if (stateFile == null)
			return;
		String s = state().toString();
		if (s.equals(saved))
			return;
		try {
			Files.write(stateFile.toPath(), s.getBytes(StandardCharsets.UTF_8));
			saved = s;
		} catch (IOException e) {
			if (log != null)
				log.println("extender: cannot write " + stateFile + ": " + e);
		}
	}

	private User newUser(String descr, int subaddr) {
		User u = new User();
		u.index = subaddr; // the app marks its own user by comparing current-user-index with apt-subaddress
		u.descr = descr;
		u.subaddr = subaddr;
		u.created = System.currentTimeMillis();
		return u;
	}

	private User byToken(String token) {
		for (User u : users.values())
			if (u.token != null && u.token.equals(token))
				return u;
		return null;
	}

	private List<Integer> availableSubaddresses() {
		List<Integer> free = new ArrayList<Integer>(subaddresses);
		for (User u : users.values())
			free.remove(Integer.valueOf(u.subaddr));
		for (User u : pending.values())
			free.remove(Integer.valueOf(u.subaddr));
		return free;
	}

	private int ttl(User u) {
		return pendingTtl - (int) ((System.currentTimeMillis() - u.created) / 1000);
	}

	private void dropExpired() {
		Iterator<User> it = pending.values().iterator();
		while (it.hasNext())
			if (ttl(it.next()) <= 0)
				it.remove();
	}

	private String newCode() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++)
			sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
		return sb.toString();
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** As the app formats VIP addresses: left-padded with 0 to 8 characters, upper case. */
	private static String formatAddress(String a) {
		a = a.trim();
		while (a.length() < 8)
			a = "0" + a;
		return a.substring(0, 8).toUpperCase(Locale.ROOT);
	}
}
