package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.event.SelsalinTunnelEvent;
import com.selsalin.remotevip.R;
import com.selsalin.stubs.Extender;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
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
import org.robolectric.shadows.ShadowToast;

/** The MUG channels of SelsalinTunnel against the extender stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MugExtenderTest {
	private Extender ext;
	private SelsalinTunnel tunnel;
	private final List<SelsalinTunnelEvent.SelsalinTunnel_status> states = new Vector<>();

	@Before
	public void setUp() throws Exception {
		ext = Extender.start(0);
		SelsalinEngine.getInstance().initTunnelHanlder();
		SelsalinEngine.getInstance().setTunnelCallback(states::add);
		tunnel = SelsalinEngine.getInstance().getTunnelHandler();
		tunnel.nativeInitSelsalinTunnelCreate("127.0.0.1", ext.getPort(), ext.getPort());
		assertEquals(0, tunnel.initSelsalinTunnel());
	}

	@After
	public void tearDown() {
		tunnel.closeMugInfoChannel();
		tunnel.closeMugUadmChannel();
		tunnel.closeMugUautChannel();
		tunnel.closeMugUcfgChannel();
		ext.stop();
		MugActivity.me = null;
	}

	private static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue("no answer from the extender", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void serverInfoIsAnsweredAndRefusedConnectionFails() throws Exception {
		MugDatabase.registration_channel = false;
		MugDatabase.push_channel_exists = false;
		assertEquals(0, tunnel.createMugInfoChannel());
		await(() -> states.contains(SelsalinTunnelEvent.SelsalinTunnel_status.TUNNEL_INFO));
		assertTrue(MugDatabase.registration_channel && MugDatabase.push_channel_exists);
		assertEquals(SelsalinTunnel.mugChannelState.CLOSED, tunnel.getMugInfoState());

		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closed = s.getLocalPort();
		s.close();
		tunnel.nativeInitSelsalinTunnelCreate("127.0.0.1", closed, closed);
		assertTrue(tunnel.initSelsalinTunnel() != 0);
		assertTrue(tunnel.createMugInfoChannel() < 0);
		assertEquals(SelsalinTunnel.mugChannelState.CLOSED, tunnel.getMugInfoState());
	}

	@Test
	public void adminAccessWithWrongPasswordIsRefused() throws Exception {
		MugActivity act = Robolectric.buildActivity(MugActivity.class).get();
		MugActivity.me = act;
		assertEquals(0, tunnel.createMugUadmChannel("00000101", "wrong!"));
		await(() -> tunnel.getMugState() == SelsalinTunnel.mugChannelState.CLOSED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.mug_error_acc_admin_serv) + ": " + act.getString(R.string.pwd_err),
				ShadowToast.getTextOfLatestToast());

		assertEquals(0, tunnel.createMugUadmChannel("00000101", "123456"));
		await(() -> tunnel.getMugState() == SelsalinTunnel.mugChannelState.AUTHED);
	}

	@Test
	public void activatedUserGetsTheConfigurationIntoTheAddressBook() throws Exception {
		MugActivity act = Robolectric.buildActivity(MugActivity.class).get();
		MugActivity.me = act;
		UiSettings.initDb(act.getApplicationContext());
		UiSettings.createNewRemoteUnit(true);
		MugDatabase.resetAddressBook();

		// unknown code: refused, no token
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tunnel.createMugUautActivation("NOSUCHCODE"));
		await(() -> !shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.mug_user_act_err), ShadowToast.getTextOfLatestToast());
		assertEquals("", UiUnitSettings.getMugToken());

		// the pending user's code: token stored; the token logs in and the configuration follows
		assertEquals(0, tunnel.createMugUautActivation(ext.activationCode("Guest phone")));
		await(() -> UiUnitSettings.getMugToken().length() > 0);
		assertEquals(0, tunnel.createMugUautChannel(UiUnitSettings.getMugToken()));
		await(() -> MugDatabase.add_actuator != null);
		assertTrue(AddressBookDb.getInstance().substituteRemoteDB());

		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(Extender.DATA_FILE)), "UTF-8"));
		assertEquals(data.getString("apt-address"), UiUnitSettings.getVipAddress());
		assertEquals(String.valueOf(data.getJSONArray("pending-users").getJSONObject(0).getInt("apt-subaddress")),
				UiUnitSettings.getVipSubaddr());
		TreeSet<String> expected = new TreeSet<>();
		JSONObject params = data.getJSONObject("user-parameters");
		for (String book : new String[] { "apt-address-book", "switchboard-address-book", "camera-address-book",
				"entrance-address-book", "actuator-address-book", "opendoor-address-book" }) {
			JSONArray a = params.getJSONArray(book);
			for (int i = 0; i < a.length(); i++)
				expected.add(a.getJSONObject(i).getString("name"));
		}
		TreeSet<String> got = new TreeSet<>();
		for (AddressBookElement e : AddressBookDb.getInstance().getAllContacts(String.valueOf(UiUnitSettings.getServerId())))
			got.add(e.getDisplayName());
		assertEquals(expected, got);
		assertFalse(MugDatabase.door_actions.isEmpty());
	}
}
