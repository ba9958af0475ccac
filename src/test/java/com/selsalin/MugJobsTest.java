package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.avapi.support.mug.MugAdmAddUserFragment;
import com.selsalin.avapi.support.mug.MugDatabase;
import com.selsalin.avapi.support.mug.UserListFragment;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.StatusNotification;
import com.selsalin.core.ViperConnTask;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.core.firebase.FirebaseMessagingServiceImpl;
import com.selsalin.remotevip.R;
import com.selsalin.stubs.Extender;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

/**
 * The extender (MUG) jobs as a user does them, through the app's screens, against the extender
 * stand-in on loopback: first connection, activation, admin, pairing file, registration, push, reload.
 */
@RunWith(RobolectricTestRunner.class)
public class MugJobsTest {
	private static final String PUSH_TOKEN = "phone-push-token";
	private Application app;
	private Extender ext;
	private ActivityController<MugActivity> mug;

	@Before
	public void freshAppOnWifiWithExtender() throws Exception {
		app = RuntimeEnvironment.getApplication();
		freshStatics();
		OnWifi.connect(app);
		// the token the push service issued to this installation
		app.getSharedPreferences("PUSH", 0).edit().putString("TOKEN", PUSH_TOKEN).commit();
		ext = Extender.start(0);
	}

	@After
	public void closeConnection() throws Exception {
		// as the app's exit does: the connection thread stops the tunnel, then the signaling loop ends
		SelsalinEngine engine = SelsalinEngine.getInstance();
		engine.setTunnelCallback(null);
		ViperConnTask task = ReflectionHelpers.getField(engine, "viperConnTask");
		engine.refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.APP_EXIT, true);
		if (task != null && task.mHandler != null)
			task.mHandler.getLooper().getThread().join(5000);
		SelsalinSignaling sig = ReflectionHelpers.getField(engine, "_signalingHandler");
		engine.stopSignalingHandler();
		// a loop task still registering ignores that stop: stop it once it is in its loop
		for (int i = 0; sig != null && sig.t_lowpower != null && i < 250; i++) {
			if ("LOWPOWER".equals(String.valueOf((Object) ReflectionHelpers.getField(sig, "_state"))))
				sig.stopSignalingLoop();
			Thread.sleep(20);
		}
		ext.stop();
		freshStatics();
	}

	/** The app's statics outlive a test's application: as a new process would find them. */
	private static void freshStatics() {
		ReflectionHelpers.setStaticField(SelsalinService.class, "isRunning", false);
		ReflectionHelpers.setStaticField(UiSettings.class, "settingDb", null);
		ReflectionHelpers.setStaticField(UnitSettingDb.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AddressBookDb.class, "sInstance", null);
		ReflectionHelpers.setStaticField(VipdroidApplication.class, "activityVisible", 0);
		Timer unlocker = ReflectionHelpers.getStaticField(VipdroidApplication.class, "t_unlocker");
		if (unlocker != null)
			unlocker.cancel();
		ReflectionHelpers.setStaticField(VipdroidApplication.class, "t_unlocker", null);
		StatusNotification._prev_status = StatusNotification.Selsalin_status.RED_STATE;
		MugActivity.me = null;
		SelsalinUIMain.mContext = null;
		MugDatabase.resetDB("");
		MugDatabase.resetAddressBook();
		MugDatabase.registration_channel = false;
		MugDatabase.push_service_present = false;
		SelsalinEngine.setCurrentHandler(null);
	}

	// ------------------------------------------------------------------ the jobs

	/** Job 1: Remote, address and port, Connect: a dead port gives the failure message, the extender's port the user screen. */
	@Test
	public void firstConnectionOpensTheUserScreenAndADeadPortFails() throws Exception {
		MugActivity act = chooser();
		act.findViewById(R.id.mug_remote_btn).performClick();
		idle();
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int dead = s.getLocalPort();
		s.close();
		connect(act, dead);
		await(() -> app.getString(R.string.app_not_registered_into_extender).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(act.findViewById(R.id.mug_connect));

		connect(act, ext.getPort());
		await(() -> act.findViewById(R.id.mug_code_txt) != null);
		assertEquals(app.getString(R.string.mug_server_info_got), ShadowToast.getTextOfLatestToast());
		assertTrue(UiUnitSettings.getIsMug() && UiUnitSettings.getUseVipExtender());
		assertEquals(String.valueOf(ext.getPort()), String.valueOf(UiUnitSettings.getRemoteServerPortSetting()));
	}

	/** Job 2: the code typed on the user screen activates: token, main screen, login with the token, configuration into the books. */
	@Test
	public void activationStoresTheTokenAndTheConfigurationFillsTheAddressBooks() throws Exception {
		activate();
		assertTrue(UiUnitSettings.getMugToken().length() > 0);
		assertTrue(mug.get().isFinishing());
		assertNotNull(startedAfter(mug.get(), SelsalinUIMain.class));
		assertEquals(app.getString(R.string.mug_user_act_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("00000101", UiUnitSettings.getVipAddress());
		assertEquals("2", UiUnitSettings.getVipSubaddr());
		assertEquals(7, AddressBookDb.getInstance().getAllContacts(String.valueOf(UiUnitSettings.getServerId())).size());
	}

	/** Job 3: admin access (wrong password, forced change), users and pending users, add, rename, disable, remove, add my user. */
	@Test
	public void adminManagesTheUsersAndTheAdminPassword() throws Exception {
		MugActivity act = userScreen();
		act.findViewById(R.id.mug_arrow_btn).performClick();
		idle();
		setText(act, R.id.mug_vipaddress_txt, "101");
		setText(act, R.id.mug_pwd_txt, "wrong!");
		act.findViewById(R.id.mug_access).performClick();
		await(() -> (app.getString(R.string.mug_error_acc_admin_serv) + ": " + app.getString(R.string.pwd_err))
				.equals(ShadowToast.getTextOfLatestToast()));
		ListView list = adminList(act);
		assertEquals("Hall monitor", rowText(list, 0, R.id.queue_item_descr));
		assertEquals(app.getString(R.string.mug_pending), rowText(list, 1, R.id.queue_item_subaddr));

		// a new user: pending, with the extender's activation code in its details
		act.findViewById(R.id.mug_add_usr_btn).performClick();
		idle();
		setText(act, R.id.mug_user_descr_txt, "Tablet");
		act.findViewById(R.id.mug_add_user_btn).performClick();
		await(() -> list(act) != null && list(act).getAdapter().getCount() == 3);
		openRow(act, 2);
		assertEquals(ext.activationCode("Tablet"), ((TextView) act.findViewById(R.id.mug_act_code_txt)).getText().toString());
		act.findViewById(R.id.mug_back_btn).performClick();
		await(() -> list(act) != null);

		// rename, disable (the list from the extender shows it), remove
		openRow(act, 0);
		act.findViewById(R.id.mug_change_name_btn).performClick();
		dialogField().setText("Hall screen");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		await(() -> app.getString(R.string.mug_mod_user_ok).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		act.findViewById(R.id.mug_back_btn).performClick();
		await(() -> list(act) != null);
		rowView(list(act), 0).findViewById(R.id.user_enabled).performClick();
		await(() -> app.getString(R.string.mug_mod_user_ok).equals(ShadowToast.getTextOfLatestToast()));
		openRow(act, 0);
		act.findViewById(R.id.mug_back_btn).performClick();
		await(() -> list(act) != null);
		assertEquals("Hall screen", rowText(list(act), 0, R.id.queue_item_descr));
		assertFalse(((CheckBox) rowView(list(act), 0).findViewById(R.id.user_enabled)).isChecked());
		openRow(act, 0);
		act.findViewById(R.id.mug_remove_btn).performClick();
		await(() -> app.getString(R.string.mug_rem_user_ok).equals(ShadowToast.getTextOfLatestToast()));
		await(() -> list(act) != null && list(act).getAdapter().getCount() == 2);

		// my user: paired and activated at once
		act.findViewById(R.id.mug_add_my_usr_btn).performClick();
		dialogField().setText("My phone");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		await(() -> app.getString(R.string.mug_user_act_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(UiUnitSettings.getMugToken().length() > 0);
	}

	/** Job 3, no free subaddress: Add is refused with a message; the users' list through a rotation. */
	@Test
	public void addWithNoFreeSubaddressIsRefusedAndTheListRotates() throws Exception {
		MugActivity act = chooser();
		act.switchContent(new MugAdmAddUserFragment());
		idle();
		act.findViewById(R.id.mug_add_user_btn).performClick();
		assertEquals(app.getString(R.string.subaddr_format_error), ShadowToast.getTextOfLatestToast());
		act.switchContent(new UserListFragment(false));
		idle();
		mug.recreate();
		assertNotNull(mug.get().findViewById(R.id.mug_remote_btn));
	}

	/** Job 4: a pending user's Send writes the pairing file and offers it; opening the file makes a new unit with the code. */
	@Test
	public void pairingFileIsSharedAndOpeningItMakesAUnitWithTheCode() throws Exception {
		MugActivity act = userScreen();
		act.findViewById(R.id.mug_arrow_btn).performClick();
		idle();
		adminList(act);
		openRow(act, 1);
		act.findViewById(R.id.mug_send_btn).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(uri.getPath());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(ext.activationCode("Guest phone")));

		// another app opens it
		int units = UiSettings.getSettingDb().getAllUnits().size();
		MugActivity opened = Robolectric.buildActivity(MugActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(units + 1, UiSettings.getSettingDb().getAllUnits().size());
		assertEquals(ext.activationCode("Guest phone"), ((EditText) opened.findViewById(R.id.mug_code_txt)).getText().toString());
		assertFalse(file.exists());
		await(() -> opened.findViewById(R.id.mug_activate).isEnabled());
	}

	/** An attachment whose name its provider does not give (no row): the app still asks for the file. */
	@Test
	public void attachmentWithoutANameStillAsksForTheFile() throws Exception {
		Robolectric.buildActivity(MugActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.attachments/1"))).setup();
		assertEquals(app.getString(R.string.mug_mug_file_got), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Job 5: a connection of an activated unit registers through the subproxy channel and sends push-info with the token. */
	@Test
	public void activatedUnitRegistersThroughTheExtenderAndSendsItsPushToken() throws Exception {
		activate();
		SelsalinEngine.getInstance().refreshViperConn(SelsalinEngine.ReasonOfRefreshRequest.PARAM_MOD);
		// the subproxy channel's reply is the registration ("Registration ok"); push-info follows it
		await(() -> ShadowLog.getLogsForTag("SelsalinSIGNALING").stream()
				.anyMatch(l -> l.msg.equals("JAVA callbackSignalingStatus: Registration ok status: 0")) && MugDatabase.push_service_present);
		assertEquals(SelsalinTunnel.mugChannelState.OPENED, SelsalinEngine.getInstance().getTunnelHandler().getSregState());
		assertEquals(PUSH_TOKEN, ext.pushToken(String.valueOf(UiUnitSettings.getServerId())));
		await(() -> app.getString(R.string.app_registered).equals(status()));
	}

	/** Job 6: a push for a stored unit: in the background it selects that unit and starts the service; in front it asks. */
	@Test
	public void pushSelectsItsUnitInTheBackgroundAndAsksInFront() throws Exception {
		// a profile id that is not a number names no unit: nothing is started
		push("unit-7");
		assertNull(shadowOf(app).getNextStartedService());
		UiSettings.initDb(app);
		UiSettings.createNewRemoteUnit(true);
		long other = UiUnitSettings.getServerId();
		UiSettings.createNewRemoteUnit(true);
		assertTrue(other != UiUnitSettings.getServerId());

		push(other);
		assertEquals(other, UiUnitSettings.getServerId());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(SelsalinService.class.getName(), service.getComponent().getClassName());

		ActivityController<SelsalinUIMain> main = Robolectric.buildActivity(SelsalinUIMain.class).setup();
		push(other);
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_bgr_body), shadowOf(ask).getMessage().toString());
		assertEquals(UiSettings.getSettingDb().getUnitsById(other).name, shadowOf(ask).getTitle().toString());
		main.pause().stop();
	}

	/** Job 7: Reload in the main menu reconnects: the user logs in again and the configuration comes again. */
	@Test
	public void reloadReconnectsAndDownloadsTheConfigurationAgain() throws Exception {
		SelsalinUIMain main = activate();
		SelsalinTunnel tunnel = SelsalinEngine.getInstance().getTunnelHandler();
		assertTrue(shadowOf(main).clickMenuItem(SelsalinUIMain.MENU_RELOAD));
		assertFalse(MugDatabase.parsed_remote);
		await(() -> !tunnel.isTunnelActive());
		await(() -> MugDatabase.parsed_remote && tunnel.isTunnelActive());
		assertEquals(7, AddressBookDb.getInstance().getAllContacts(String.valueOf(UiUnitSettings.getServerId())).size());
	}

	// ------------------------------------------------------------------ the user's steps

	/** The first-run chooser, as SelsalinUIMain opens it. */
	private MugActivity chooser() {
		Intent i = new Intent(app, MugActivity.class).putExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, MugActivity.MUG_NEW_UNIT_CONTENT);
		mug = Robolectric.buildActivity(MugActivity.class, i).setup();
		return mug.get();
	}

	private void connect(MugActivity act, int port) {
		setText(act, R.id.mug_address_txt, "127.0.0.1");
		setText(act, R.id.mug_port_txt, String.valueOf(port));
		act.findViewById(R.id.mug_connect).performClick();
	}

	/** Remote, the extender's address, Connect: the user screen. */
	private MugActivity userScreen() throws Exception {
		MugActivity act = chooser();
		act.findViewById(R.id.mug_remote_btn).performClick();
		idle();
		connect(act, ext.getPort());
		await(() -> act.findViewById(R.id.mug_code_txt) != null && act.findViewById(R.id.mug_activate).isEnabled());
		return act;
	}

	/** Access with the right password; the forced change refuses a short password and takes a good one. */
	private ListView adminList(MugActivity act) throws Exception {
		setText(act, R.id.mug_vipaddress_txt, "101");
		setText(act, R.id.mug_pwd_txt, "123456");
		act.findViewById(R.id.mug_access).performClick();
		await(() -> list(act) != null && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		dialogField().setText("abc");
		change.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(app.getString(R.string.mug_pwd_format_error), ShadowToast.getTextOfLatestToast());
		assertTrue(change.isShowing());
		dialogField().setText("654321");
		change.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		await(() -> app.getString(R.string.mug_admin_pwd_changed).equals(ShadowToast.getTextOfLatestToast()));
		return list(act);
	}

	/** The main screen, then the user screen's Activate with the pending user's code: configuration downloaded, MugActivity gone. */
	private SelsalinUIMain activate() throws Exception {
		SelsalinUIMain main = Robolectric.buildActivity(SelsalinUIMain.class).setup().get();
		MugActivity act = userScreen();
		setText(act, R.id.mug_code_txt, ext.activationCode("Guest phone"));
		act.findViewById(R.id.mug_activate).performClick();
		await(() -> MugDatabase.parsed_remote);
		mug.pause().stop().destroy();
		return main;
	}

	private void push(Object profile) throws Exception {
		FirebaseMessagingServiceImpl fms = Robolectric.buildService(FirebaseMessagingServiceImpl.class).create().get();
		fms.onMessageReceived(new RemoteMessage(Collections.singletonMap("profile-id", String.valueOf(profile))));
	}

	// ------------------------------------------------------------------ helpers

	private static ListView list(MugActivity act) {
		return (ListView) act.findViewById(android.R.id.list);
	}

	private static android.view.View rowView(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	private static String rowText(ListView list, int pos, int id) {
		return ((TextView) rowView(list, pos).findViewById(id)).getText().toString();
	}

	private void openRow(MugActivity act, int pos) throws Exception {
		ListView l = list(act);
		l.performItemClick(rowView(l, pos), pos, pos);
		await(() -> act.findViewById(R.id.mug_user_descr) != null);
	}

	private static void setText(MugActivity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private static EditText dialogField() {
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private Intent startedAfter(MugActivity act, Class<?> cls) {
		for (Intent i = shadowOf(act).getNextStartedActivity(); i != null; i = shadowOf(act).getNextStartedActivity())
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
				return i;
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	private String status() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(StatusNotification.NOTIFICATION_ID);
		return n == null ? null : String.valueOf(n.tickerText);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while the extender and the app's threads work. */
	private static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		for (;;) {
			idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
