package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.avapi.support.mug.MugUserMainFragment;
import com.selsalin.avapi.support.mug.cmd.AdminActivationCmd;
import com.selsalin.avapi.support.mug.cmd.ApartmentAdminAuthCmd;
import com.selsalin.avapi.support.mug.cmd.MugAdmCommand;
import com.selsalin.avapi.support.mug.cmd.MugFileCommand;
import com.selsalin.avapi.support.mug.cmd.MugUserCommand;
import com.selsalin.avapi.support.mug.cmd.UserDatabaseCmd;
import com.selsalin.avapi.support.mug.cmd.UserCfgCmd;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.remotevip.R;
import com.selsalin.stubs.Extender;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

/** The MUG channels of SelsalinTunnel against the extender stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MugExtenderTest {
	private Extender ext;
	private SelsalinTunnel tunnel;
	/**
	 * A Vector, so adds made by the tunnel callback and reads by the test's polling are
	 * synchronized; tests only check membership, so order and duplicates do not matter.
	 */
	private final List<SelsalinTunnelEvent.SelsalinTunnel_status> states = new Vector<>();

	@Before
	public void setUp() throws Exception {
		// These statics are cleared first so that a handler, main screen or MUG screen set by an
		// earlier test in the same JVM is not reached by this test's events.
		SelsalinEngine.setCurrentHandler(null);
		SelsalinUIMain.mContext = null;
		MugActivity.me = null;
		ext = Extender.start(0);
		SelsalinEngine.getInstance().initTunnelHanlder();
		SelsalinEngine.getInstance().setTunnelCallback(states::add);
		tunnel = SelsalinEngine.getInstance().getTunnelHandler();
		// The port that getPort reports is passed for both port arguments.
		tunnel.nativeInitSelsalinTunnelCreate("127.0.0.1", ext.getPort(), ext.getPort());
		// Every test relies on this 0, so a failed init stops the test here rather than in a later
		// channel call.
		assertEquals(0, tunnel.initSelsalinTunnel());
	}

	@After
	public void tearDown() {
		// Each close is called even for a channel the test never opened, and its return code is
		// ignored, since closing an already closed channel gives -1 (see
		// channelStatesFollowTheReplies).
		tunnel.closeMugInfoChannel();
		tunnel.closeMugUadmChannel();
		tunnel.closeMugUautChannel();
		tunnel.closeMugUcfgChannel();
		ext.stop();
		MugActivity.me = null;
	}

	/**
	 * Polls every 20 ms and fails after five seconds; it does not idle the main looper, so the
	 * condition must become true without main-looper work.
	 */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue("no answer from the extender", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void serverInfoTellsWhichChannelsTheExtenderHas() throws Exception {
		// Cleared first, so the assertion after TUNNEL_INFO passes only if the server-info answer
		// set both flags.
		MugDatabase.registration_channel = false;
		MugDatabase.push_channel_exists = false;
		assertEquals(0, tunnel.createMugInfoChannel());
		await(() -> states.contains(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_INFO));
		assertTrue(MugDatabase.registration_channel && MugDatabase.push_channel_exists);
		// Once the info answer is in, the info channel is back to CLOSED.
		assertEquals(SelsalinTunnel.mugChannelState.CLOSED, tunnel.getMugInfoState());
	}

	/** Channel states: AUTHED on the extender's 200, a second create refused then; CLOSED on close. */
	@Test
	public void channelStatesFollowTheReplies() throws Exception {
		// A MugActivity that is built but not set up is put in MugActivity.me, so that a MUG
		// screen is present while the channel's replies are handled.
		MugActivity.me = Robolectric.buildActivity(MugActivity.class).get();
		assertEquals(0, tunnel.createMugUadmChannel("00000101", "123456"));
		await(() -> tunnel.getMugState() == SelsalinTunnel.mugChannelState.AUTHED);
		// While AUTHED a second create returns -1; after the close the state is CLOSED and a
		// second close also returns -1.
		assertEquals(-1, tunnel.createMugUadmChannel("00000101", "123456"));
		assertEquals(0, tunnel.closeMugUadmChannel());
		assertEquals(SelsalinTunnel.mugChannelState.CLOSED, tunnel.getMugState());
		assertEquals(-1, tunnel.closeMugUadmChannel());
	}

	/** A second Access before the first reply gets 409 (already enabled): the channel stays authed. */
	@Test
	public void adminAlreadyEnabledKeepsTheChannel() throws Exception {
		MugActivity.me = Robolectric.buildActivity(MugActivity.class).get();
		assertEquals(0, tunnel.createMugUadmChannel("00000101", "123456"));
		await(() -> tunnel.getMugState() == SelsalinTunnel.mugChannelState.AUTHED);
		// The 409 goes straight to the decoder rather than through the extender: it gives -1, yet
		// getMugState stays AUTHED.
		assertEquals(-1, MugAdmCommand.decodeResponse(reply("admin-access", "response", 409)));
		assertEquals(SelsalinTunnel.mugChannelState.AUTHED, tunnel.getMugState());
	}

	/** A user-lists error closes the loading dialog with a message; a 5xx is an error too, its password not saved. */
	@Test
	public void errorRepliesAreShownAndNotTakenAsSuccess() throws Exception {
		// initDb and createNewRemoteUnit give the current-unit settings that
		// UiUnitSettings.getMugPwd reads below.
		UiSettings.initDb(RuntimeEnvironment.getApplication());
		UiSettings.createNewRemoteUnit(true);
		MugActivity act = Robolectric.buildActivity(MugActivity.class).get();
		MugActivity.me = act;
		// Opens the loading dialog that the 403 must close; the main looper is idled before the
		// checks, so queued work such as the dismissal and toast has run.
		act.showProgressDialog();
		assertEquals(-1, MugAdmCommand.decodeResponse(reply("user-lists", "response", 403)));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(act.getString(R.string.mug_error_acc_admin_serv), ShadowToast.getTextOfLatestToast());
		// tmp_adm_password holds a password change in progress; a 500 reply must not copy it into
		// the unit's MUG password.
		MugDatabase.tmp_adm_password = "654321";
		assertEquals(-1, MugAdmCommand.decodeResponse(reply("admin-password-change", "response", 500)));
		assertFalse("654321".equals(UiUnitSettings.getMugPwd()));
	}

	/** With no MUG screen open: replies, tunnel states and received files are handled without it; a file that is no JSON fails. */
	@Test
	public void noMugScreenOpen() throws Exception {
		UiSettings.initDb(RuntimeEnvironment.getApplication());
		// MugActivity.me is null from setUp and no main context is set, so each decoder runs with
		// no screen: the 200 gives 0 and the two 404s give -1.
		assertEquals(0, MugAdmCommand.decodeResponse(reply("user-lists", "response", 200)));
		assertEquals(-1, MugAdmCommand.decodeResponse(reply("admin-access", "response", 404)));
		assertEquals(-1, MugUserCommand.decodeResponse(reply("user-activation", "response", 404)));
		// The fragment is created but never attached, and must take a tunnel state change without
		// throwing.
		new MugUserMainFragment().tunnelStateChanged(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_INFO);
		// Two well-formed config-data files decode to 0, and a string that is not JSON decodes to
		// -1.
		assertEquals(0, MugFileCommand.decodeResponse("{\"message\":\"user-pairing\",\"message-type\":\"config-data\",\"activation-code\":\"ABC123\"}"));
		assertEquals(0, MugFileCommand.decodeResponse("{\"message\":\"admin-apt-activation\",\"message-type\":\"config-data\",\"apt-address\":\"00000101\"}"));
		assertEquals(-1, MugFileCommand.decodeResponse("not a file"));
	}

	/** A server-info answered in time, then one that is not: only the second one's own timeout fails it. */
	@Test
	public void aTimeoutFiresOnlyForItsOwnRequest() throws Exception {
		assertEquals(0, tunnel.createMugInfoChannel());
		await(() -> states.contains(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_INFO));
		// After the first answer the clock moves 3 s. With the extender off, NO_MUG_CONNECTION
		// must be absent 3 s after the second request and present after 6 s, so the failure is
		// timed from the second request alone.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		ext.power(false);
		assertEquals(0, tunnel.createMugInfoChannel());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(states.contains(SelsalinTunnelEvent.SelsalinTunnel_status.NO_MUG_CONNECTION));
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(states.contains(SelsalinTunnelEvent.SelsalinTunnel_status.NO_MUG_CONNECTION));
	}

	/** The echo check that starts with the loop: an extender that no longer answers fails it, three retries, then the connection is refreshed. */
	@Test
	public void unansweredEchoesRefreshTheConnection() throws Exception {
		ext.power(false);
		// The loop runs in real time, and the test scans the SelsalinTUNNEL log, with a one-minute
		// deadline, for the refresh line that ends the failed echoes.
		tunnel.startTunnelLoop();
		long end = System.currentTimeMillis() + 60000;
		while (ShadowLog.getLogsForTag("SelsalinTUNNEL").stream().noneMatch(l -> l.msg.endsWith("refresh Viper Connection: ECHO_FAIL"))) {
			assertTrue("no refresh after the failed echoes", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		// Four "Schedule Echo State Task" lines: the first echo and its three retries, all before
		// the refresh.
		assertEquals(4, ShadowLog.getLogsForTag("SelsalinTUNNEL").stream().filter(l -> l.msg.equals("[TUNNEL ECHO] Schedule Echo State Task")).count());
		tunnel.stopTunnelLoop();
	}

	/** A tunnel stopped with its registration and push channels open opens them again when it is back. */
	@Test
	public void registrationAndPushChannelsOpenAgainAfterARestart() throws Exception {
		// The registration and push channels are created on a running tunnel, then the loop is
		// stopped and the tunnel is initialised and started again.
		tunnel.startTunnelLoop();
		await(tunnel::isTunnelActive);
		assertEquals(0, tunnel.createMugSregChannel("00000101", 2));
		assertEquals(0, tunnel.createMugPushChannel("token-1", "00000101", 2, "7", RuntimeEnvironment.getApplication()));
		tunnel.stopTunnelLoop();
		assertEquals(0, tunnel.initSelsalinTunnel());
		tunnel.startTunnelLoop();
		await(tunnel::isTunnelActive);
		assertEquals(0, tunnel.createMugSregChannel("00000101", 2));
		// Created again after the restart with token-2: the extender must end up holding token-2
		// under the key "7", not the token sent before the stop.
		assertEquals(0, tunnel.createMugPushChannel("token-2", "00000101", 2, "7", RuntimeEnvironment.getApplication()));
		await(() -> "token-2".equals(ext.pushToken("7")));
		tunnel.stopTunnelLoop();
	}

	/** An echo answered after failed ones gives a later failure its three retries again. */
	@Test
	public void answeredEchoResetsTheRetries() throws Exception {
		// echoRetry is static; setting it to 2 stands for two failed echoes, and the first
		// answered echo (logged as "Schedule Other Echo Task") must bring it back to 0.
		SelsalinTunnel.echoRetry = 2;
		tunnel.startTunnelLoop();
		long end = System.currentTimeMillis() + 15000;
		while (ShadowLog.getLogsForTag("SelsalinTUNNEL").stream().noneMatch(l -> l.msg.equals("[TUNNEL ECHO] Schedule Other Echo Task"))) {
			assertTrue("no answered echo", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertEquals(0, SelsalinTunnel.echoRetry);
		tunnel.stopTunnelLoop();
	}

	/** Replies by code: an echoed request and every 4xx give -1; push-info flags the push service; an unknown token is dropped, a disabled user's kept. */
	@Test
	public void repliesAreDecodedByTheirCodes() throws Exception {
		// A message-type of "request" gives -1 even with code 200; push_service_present follows
		// the latest push-info response, set on 200 and cleared on 404.
		assertEquals(-1, MugUserCommand.decodeResponse(reply("push-info", "request", 200)));
		assertEquals(0, MugUserCommand.decodeResponse(reply("push-info", "response", 200)));
		assertTrue(MugDatabase.push_service_present);
		assertEquals(-1, MugUserCommand.decodeResponse(reply("push-info", "response", 404)));
		assertFalse(MugDatabase.push_service_present);

		// mContext is set to a main activity that is built but not set up, giving the access
		// errors a screen to toast on and to start MugActivity from.
		SelsalinUIMain main = Robolectric.buildActivity(SelsalinUIMain.class).get();
		SelsalinUIMain.mContext = main;
		UiUnitSettings.saveMugToken("stored-token");
		// A 401 shows the disabled-user toast and keeps the stored token.
		assertEquals(-1, MugUserCommand.decodeResponse(reply("access", "response", 401)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.mug_user_auth_err) + ": " + main.getString(R.string.user_disabled),
				ShadowToast.getTextOfLatestToast());
		assertEquals("stored-token", UiUnitSettings.getMugToken());
		// A 404 empties the stored token and starts MugActivity on MUG_USER_CONTENT, read back
		// from the main activity's started intents.
		assertEquals(-1, MugUserCommand.decodeResponse(reply("access", "response", 404)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", UiUnitSettings.getMugToken());
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(MugActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(MugActivity.MUG_USER_CONTENT, login.getIntExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, -1));
	}

	/** A user list without pending users; an admin password with a quote; a truncated activation file keeps the database. */
	@Test
	public void decodersKeepToTheirInput() throws Exception {
		// One user and one available subaddress (3) go in, so each list holds one entry after the
		// decode.
		UserDatabaseCmd.decode(new JSONObject().put("user-list", new JSONArray().put(new JSONObject().put("user-index", 1)
				.put("enabled", true).put("description", "Hall").put("apt-subaddress", 1)))
				.put("available-apt-subaddresses", new JSONArray().put(3)).toString());
		assertEquals(1, MugDatabase.userList.size());
		assertEquals(1, MugDatabase.available_subaddr.size());
		// toJsonString returns members without the outer braces, so they are wrapped before
		// parsing; the quote inside the password must come back unchanged.
		String body = new ApartmentAdminAuthCmd("00000101", "my\"pass").toJsonString();
		assertEquals("my\"pass", new JSONObject("{" + body + "}").getString("apt-password"));
		// The truncated activation file gives false, and userList still holds the one user decoded
		// above, so the order of steps in this test matters.
		assertFalse(AdminActivationCmd.decodeFile("{\"message\":\"admin-apt-activation\",\"apt-addr"));
		assertEquals(1, MugDatabase.userList.size());
	}

	/** Configuration entries: no subaddress is the house, emergency marked, actuator module/output and door outputs one down, disabled door actions dropped. */
	@Test
	public void configurationEntriesFollowTheirRules() throws Exception {
		UiSettings.initDb(RuntimeEnvironment.getApplication());
		UiSettings.createNewRemoteUnit(true);
		// The extender's data file supplies the user-parameters, wrapped in a get-configuration
		// response for apartment 00000101, subaddress 2.
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(Extender.DATA_FILE)), "UTF-8"));
		String cfg = new JSONObject().put("message", "get-configuration").put("message-type", "response").put("response-code", 200)
				.put("vip", new JSONObject().put("apt-address", "00000101").put("apt-subaddress", 2)
						.put("user-parameters", data.getJSONObject("user-parameters"))).toString();
		// SignalingChanged is "yes" for the first decode and "no" for the same configuration
		// decoded again; the checks that follow read the static lists after both decodes.
		HashMap<String, String> first = UserCfgCmd.decode(cfg);
		assertEquals("yes", first.get("SignalingChanged"));
		assertEquals("no", UserCfgCmd.decode(cfg).get("SignalingChanged"));

		assertEquals("0", MugDatabase.apt_address_book.get(0).getVIPSubaddr());
		assertEquals(AddressBookElement.ELEMENT_SUBADDR_HOUSE, MugDatabase.apt_address_book.get(1).getVIPSubaddr());
		assertEquals(UserCfgCmd.MUG_EMERGENCY_BOOK, MugDatabase.swtichboard_address.get(0).getEmergency());
		AddressBookElement light = MugDatabase.act_address_book.get(0);
		// Actuator module and output are stored one down, here both "0"; the door's relay reads
		// "1", and add_actuator holds "255" and "2".
		assertEquals("0", light.getVIPExtnum());
		assertEquals("0", light.getVIPRelay());
		assertEquals("1", MugDatabase.door_address_book.get(0).getVIPRelay());
		assertEquals(1, MugDatabase.door_actions.size());
		assertEquals("fixed-addr", MugDatabase.door_actions.get(0).getDisplayName());
		assertEquals("1", MugDatabase.door_actions.get(0).getVIPRelay());
		assertEquals("255", MugDatabase.add_actuator.getVIPExtnum());
		assertEquals("2", MugDatabase.add_actuator.getVIPRelay());
	}

	/**
	 * Builds the smallest reply the decoders read: message, message-type, message-id 1,
	 * response-code and a fixed response-string.
	 */
	private static String reply(String msg, String type, int code) throws Exception {
		return new JSONObject().put("message", msg).put("message-type", type).put("message-id", 1).put("response-code", code)
				.put("response-string", "stand-in").toString();
	}
}
