package com.selsalin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.StatusNotification;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.stubs.ShadowSelsalinSignaling;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.LicenseWebActivity;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.SelsalinUIVideo;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.VipdroidInfo;
import com.selsalin.ui.gui.media.FileBrowserActivity;
import com.selsalin.ui.gui.media.FileViewerActivity;

/**
 * App settings, several units, inactivity logout, snapshots and memos on the call screen, the media
 * browser and viewer, and About with the licence and the bug report.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsMediaTest {
	private Application app;
	private ActivityController<SelsalinUIVideo> screen;
	private boolean registered = false;

	@Before
	public void freshApp() {
		app = RuntimeEnvironment.getApplication();
		// the app's statics outlive a test's application: start as a new process would
		ReflectionHelpers.setStaticField(SelsalinService.class, "isRunning", false);
		ReflectionHelpers.setStaticField(UiSettings.class, "settingDb", null);
		ReflectionHelpers.setStaticField(UnitSettingDb.class, "sInstance", null);
		ReflectionHelpers.setStaticField(AddressBookDb.class, "sInstance", null);
		ReflectionHelpers.setStaticField(VipdroidApplication.class, "activityVisible", 0);
		ReflectionHelpers.setStaticField(SelsalinUIMain.class, "my_inact_dialog", null);
		SelsalinGlobals.appContext = app;
		UiSettings.initDb(app);
	}

	@After
	public void stopAll() throws Exception {
		if (screen != null && !screen.get().isDestroyed())
			screen.pause().stop().destroy();
		// the signaling a test started ends within it, not in the next test's application: a loop is
		// stopped once its task has registered or failed (SelsalinSignaling.stopSignalingLoop), and its
		// task is let end
		SelsalinSignaling h = ReflectionHelpers.getField(SelsalinEngine.getInstance(), "_signalingHandler");
		for (int i = 0; h != null && h.t_lowpower != null && "READY".equals(String.valueOf((Object) ReflectionHelpers.getField(h, "_state"))) && i < 100; i++)
			Thread.sleep(20);
		SelsalinEngine.getInstance().stopSignalingHandler();
		for (int i = 0; (Boolean) ReflectionHelpers.getStaticField(SelsalinSignaling.class, "mono_task_started") && i < 100; i++)
			Thread.sleep(20);
		SelsalinGlobals.media_added.clear();
	}

	// ------------------------------------------------------------------ the jobs

	/** Menu Settings: the choices are kept. */
	@Test
	public void settingsScreenEditsAndKeepsTheAppSettings() {
		store(unit(1, "Home", "00000021"));
		UiSettings s = Robolectric.buildActivity(UiSettings.class).setup().get();
		tap(s, UiSettings.enableVibrateSetting);
		tap(s, UiSettings.aecSetting);
		s.onBackPressed();
		// no unit was chosen: back does not restart the app
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		UiSettings again = Robolectric.buildActivity(UiSettings.class).setup().get();
		assertTrue(UiSettings.getVibrateSetting());
		assertFalse(UiSettings.getAecSetting());
		assertTrue(((CheckBoxPreference) again.findPreference(UiSettings.enableVibrateSetting)).isChecked());
	}

	/** Video recording has priority over the memo: each one's length is editable only while it applies. */
	@Test
	public void memoAndRecordingSettingsInterplay() {
		store(unit(1, "Home", "00000021"));
		UiSettings s = Robolectric.buildActivity(UiSettings.class).setup().get();
		assertEnabled(s, true, false, true, false);
		tap(s, UiSettings.memoSetting);
		assertEnabled(s, true, true, true, false);
		tap(s, UiSettings.videoSetting);
		assertEnabled(s, false, false, true, true);
		assertTrue(UiSettings.getMemoEnable());
		tap(s, UiSettings.videoSetting);
		assertEnabled(s, true, true, true, false);
		assertFalse(UiSettings.getVideoRecordingEnable());
	}

	/** The add button opens the "add new unit" chooser; choosing the other unit makes it the active one, with its own address book. */
	@Test
	public void addButtonAndUnitSelectionSwitchTheActiveUnit() {
		UnitSettingElement home = unit(1, "Home", "00000021");
		UnitSettingElement office = unit(2, "Office", "00000022");
		store(office);
		store(home);
		camera("Gate", "00000031", 1);
		camera("Lobby", "00000032", 2);
		assertEquals(asList("Gate"), cameras());

		UiSettings s = Robolectric.buildActivity(UiSettings.class).setup().get();
		row(s, buttonPreference(s)).findViewById(R.id.buttonPref).performClick();
		Intent add = started(MugActivity.class);
		assertEquals(MugActivity.MUG_NEW_UNIT_CONTENT, add.getIntExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, -1));

		ListPreference units = (ListPreference) s.findPreference(UiSettings.serverSelectionSettings);
		assertEquals("[Office, Home]", java.util.Arrays.toString(units.getEntries()));
		assertEquals("Home", String.valueOf(units.getEntry()));
		units.setValueIndex(0);
		assertEquals(2, UiUnitSettings.getServerId());
		assertEquals("00000022", UiUnitSettings.getVipAddress());
		assertEquals(asList("Lobby"), cameras());
		units.setValueIndex(1);
		assertEquals("Home", UiUnitSettings.getServerName());
		// back after a change restarts the app (signaling, address book) for the chosen unit
		s.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** No use for the logout time: the main screen warns; Cancel keeps the app, no answer within 15 s closes it. */
	@Test
	public void inactivityWarnsAndClosesTheApp() throws Exception {
		// no network: the signaling that closing starts fails at once
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		store(unit(1, "Home", "00000021"));
		ActivityController<SelsalinUIMain> main = Robolectric.buildActivity(SelsalinUIMain.class).setup();
		// the logout time set in Settings while the main screen runs (one second, for the test's sake)
		main.pause();
		ActivityController<UiSettings> settings = Robolectric.buildActivity(UiSettings.class).setup();
		((ListPreference) settings.get().findPreference(UiSettings.logoutSetting)).setValue("1");
		settings.pause().stop().destroy();
		main.resume();

		AlertDialog warning = idleUntilWarning();
		assertTrue(shadowOf(warning).getMessage().toString().contains(" 1 "));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(warning.isShowing());
		idle(15000);
		assertFalse(main.get().isFinishing());
		idleUntilWarning();
		idle(15000);
		assertTrue(main.get().isFinishing());
	}

	/** A ring with the memo on: the memo records by itself and is kept with a notification; snapshot and record buttons write their files. */
	@Test
	public void snapshotAndMemoOnTheCallScreen() throws Exception {
		memoSettings(true, false);
		ringingScreen("00000031");
		File memo = waitFile("memo", ".mp4");
		screen.get().findViewById(R.id.export).performClick();
		assertEquals(app.getString(R.string.snap_created), ShadowToast.getTextOfLatestToast());
		waitFile("snapshot", ".jpg");

		// unanswered past the memo time: the memo stops, is kept, and a notification tells of it
		waitFor(() -> app.getString(R.string.video_created).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(memo.exists());
		assertNotNull(notification(app.getString(R.string.notif_memo_video) + " 00000031"));

		// the record button: a second file, saved on the second press
		ShadowToast.reset();
		View record = screen.get().findViewById(R.id.record);
		record.performClick();
		assertEquals(2, mediaFiles("memo").size());
		record.performClick();
		assertEquals(app.getString(R.string.video_created), ShadowToast.getTextOfLatestToast());

		// paused on a release and resumed: the streams open again with a new memo, which the call
		// timer still stops at the memo time
		ReflectionHelpers.setField(SelsalinEngine.getInstance().getSignalingHandler(), "_cmdtype", SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE);
		screen.pause().resume();
		ShadowToast.reset();
		waitFor(() -> app.getString(R.string.video_created).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The memo of an answered call is dropped; a video recording goes on past the answer and is kept. */
	@Test
	public void answeredCallDropsTheMemoButKeepsTheRecording() throws Exception {
		memoSettings(true, false);
		ringingScreen("00000031");
		File memo = waitFile("memo", ".mp4");
		screen.get().findViewById(R.id.callButtonVideo).performClick();
		assertFalse(memo.exists());
		waitFor(() -> screen.get().findViewById(R.id.muteButtonVideo).getVisibility() == View.VISIBLE);
		screen.get().findViewById(R.id.callButtonVideo).performClick();
		waitFor(() -> screen.get().isFinishing());
		screen.pause().stop().destroy();
		screen = null;

		memoSettings(true, true);
		ShadowToast.reset();
		ringingScreen("00000032");
		File rec = waitFile("memo", ".mp4");
		screen.get().findViewById(R.id.callButtonVideo).performClick();
		assertTrue(rec.exists());
		waitFor(() -> app.getString(R.string.video_created).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rec.exists());
		assertNotNull(notification(app.getString(R.string.notif_memo_video) + " 00000032"));
	}

	/** Menu Media: the unit's snapshot and memo folders, only their pictures and videos; open, share, delete, up and close. */
	@Test
	public void mediaBrowserListsOpensSharesAndDeletes() throws Exception {
		store(unit(1, "Home", "00000021"));
		File unitDir = new File(Environment.getExternalStorageDirectory(), SelsalinGlobals.base_media_url + "/Home");
		File snap = file(unitDir, "snapshot/20260102_101500_Gate.jpg");
		File memo = file(unitDir, "memo/20260102_101600_Lobby.mp4");
		file(unitDir, "snapshot/notes.txt");
		new File(unitDir, "other").mkdirs();
		SelsalinUIMain main = Robolectric.buildActivity(SelsalinUIMain.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(SelsalinUIMain.MENU_MEDIA));
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, started(FileBrowserActivity.class)).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.fileListView);
		View up = browser.findViewById(R.id.upDirectoryButton);
		assertEquals(asList(app.getString(R.string.memo_txt), app.getString(R.string.snap_txt)), rows(list));
		assertFalse(up.isEnabled());

		click(list, 1);
		assertEquals(asList("Gate"), rows(list));
		assertTrue(up.isEnabled());
		click(list, 0);
		Intent view = started(FileViewerActivity.class);
		assertEquals(snap.getPath(), view.getStringExtra(FileViewerActivity.INTENT_ACTION_IMAGE));
		FileViewerActivity viewer = Robolectric.buildActivity(FileViewerActivity.class, view).setup().get();
		assertEquals(snap.getName(), ((TextView) viewer.findViewById(R.id.mediaTitle)).getText().toString());

		longClick(list, 0, 0);
		Intent share = started(Intent.ACTION_CHOOSER);
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpg", send.getType());
		assertEquals(Uri.fromFile(snap), send.getParcelableExtra(Intent.EXTRA_STREAM));
		longClick(list, 0, 1);
		assertFalse(snap.exists());
		assertEquals(app.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Directory is empty"), rows(list));

		up.performClick();
		click(list, 0);
		click(list, 0);
		assertEquals(memo.getPath(), started(FileViewerActivity.class).getStringExtra(FileViewerActivity.INTENT_ACTION_VIDEO));
		browser.onBackPressed();
		assertFalse(browser.isFinishing());
		assertEquals(2, rows(list).size());
		browser.findViewById(R.id.closeBrowserButton).performClick();
		assertTrue(browser.isFinishing());
	}

	/** Menu Info: the manifest's version; the licence page from the assets; the bug report dumps the log. */
	@Test
	public void aboutShowsVersionLicenceAndBugReport() throws Exception {
		VipdroidInfo info = Robolectric.buildActivity(VipdroidInfo.class).setup().get();
		String text = ((TextView) info.findViewById(R.id.infoTextView)).getText().toString();
		assertTrue(text, text.endsWith("Version: 1.0"));

		info.findViewById(R.id.license_button).performClick();
		Intent lic = started(LicenseWebActivity.class);
		assertTrue((lic.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		LicenseWebActivity page = Robolectric.buildActivity(LicenseWebActivity.class, lic).setup().get();
		assertEquals("file:///android_asset/license.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

		Environment.getExternalStorageDirectory().mkdirs();
		// the phone's logcat tool, linked where stubs/phone links it
		Path logcat = Paths.get("/system/bin/logcat");
		if (!Files.exists(logcat) || Files.isSymbolicLink(logcat)) {
			Files.createDirectories(logcat.getParent());
			Files.deleteIfExists(logcat);
			Files.createSymbolicLink(logcat, Paths.get("stubs/logcat").toAbsolutePath());
		}
		info.findViewById(R.id.bug_notification).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the click's task shows the progress dialog, which stays while the log is dumped; then the mail chooser opens
		for (int i = 0; i < 20 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(progress.isShowing());
		File dump = new File(Environment.getExternalStorageDirectory(), "comelitvip_rem_log.txt");
		assertTrue(dump.exists());
		assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).startsWith("----- LOGCAT MESSAGES -----"));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	// ------------------------------------------------------------------ helpers

	private static UnitSettingElement unit(long id, String name, String vip) {
		UnitSettingElement u = new UnitSettingElement();
		u._ID = id;
		u.name = name;
		u.vipaddr = vip;
		u.useext = false;
		return u;
	}

	/** Stored, and the active unit. */
	private static void store(UnitSettingElement u) {
		UiSettings.getSettingDb().insertUnit(u);
		UiSettings.setUnitSettings(u);
	}

	private static void camera(String name, String vip, long unit) {
		AddressBookDb db = AddressBookDb.getInstance();
		db.addContact(new AddressBookElement(name, "LOC", "", vip, "0", "0", "0", "C", "", "0", "", unit));
		db.close();
	}

	/** The cameras of the active unit, as the Cameras tab reads them. */
	private static List<String> cameras() {
		List<String> out = new ArrayList<String>();
		for (AddressBookElement e : AddressBookDb.getInstance().getAllContactsByType("C", null, String.valueOf(UiUnitSettings.getServerId())))
			out.add(e.getDisplayName());
		return out;
	}

	private static void memoSettings(boolean memo, boolean recording) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(UiSettings.memoSetting, memo).putString(UiSettings.memoTimeout, "1")
				.putBoolean(UiSettings.videoSetting, recording).putString(UiSettings.videoTimeout, "1").commit();
	}

	/** A registered unit on Wi-Fi, and a door station at vip/0 ringing: the call screen as the app opens it. */
	private void ringingScreen(String vip) throws Exception {
		if (!registered) {
			registered = true;
			StatusNotification._prev_status = StatusNotification.Selsalin_status.RED_STATE;
			OnWifi.connect(app);
			store(unit(1, "Home", "00000021"));
			Robolectric.buildService(SelsalinService.class).create();
			waitFor(() -> StatusNotification._prev_status == StatusNotification.Selsalin_status.GREEN_STATE);
		}
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		assertTrue(ShadowSelsalinSignaling.ring(vip, "0"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		screen = Robolectric.buildActivity(SelsalinUIVideo.class, started(SelsalinUIVideo.class)).setup();
	}

	private static List<File> mediaFiles(String folder) {
		File[] l = new File(Environment.getExternalStorageDirectory(), SelsalinGlobals.base_media_url + "/Home/" + folder).listFiles();
		List<File> out = new ArrayList<File>();
		for (int i = 0; l != null && i < l.length; i++)
			out.add(l[i]);
		return out;
	}

	/** The newest file of the unit's media folder ending with suffix, once there. */
	private File waitFile(String folder, String suffix) throws Exception {
		File[] found = new File[1];
		waitFor(() -> {
			for (File f : mediaFiles(folder))
				if (f.getName().endsWith(suffix) && (found[0] == null || f.lastModified() >= found[0].lastModified()))
					found[0] = f;
			return found[0] != null;
		});
		return found[0];
	}

	private Notification notification(String text) {
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return n;
		return null;
	}

	/** Runs the main looper in step with real time (relaunches of the call screen go to it) until c holds, 5 s at most. */
	private void waitFor(BooleanSupplier c) throws Exception {
		for (int n = 0; n < 250; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent i = shadowOf(app).peekNextStartedActivity();
			if (screen != null && i != null && i.getComponent() != null && SelsalinUIVideo.class.getName().equals(i.getComponent().getClassName())) {
				shadowOf(app).getNextStartedActivity();
				if (!screen.get().isFinishing())
					screen.pause().newIntent(i).resume();
			}
			if (c.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idle for the (one second) logout time as real time goes by, until the warning shows. */
	private AlertDialog idleUntilWarning() throws Exception {
		Thread.sleep(1100);
		idle(2100);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	/** The next started activity of the class (or action), skipping others. */
	private Intent started(Class<?> cls) {
		return started(cls.getName());
	}

	private Intent started(String name) {
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
			if (name.equals(i.getAction()) || (i.getComponent() != null && name.equals(i.getComponent().getClassName())))
				return i;
		throw new AssertionError(name + " not started");
	}

	private static Preference buttonPreference(PreferenceActivity a) {
		ListAdapter rows = a.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) instanceof com.selsalin.ui.component.ButtonPreference)
				return (Preference) rows.getItem(i);
		return null;
	}

	/** The row view of a preference, as the screen's list draws it. */
	private static View row(PreferenceActivity a, Preference p) {
		ListView list = a.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == p)
				return rows.getView(i, null, list);
		throw new AssertionError("no row for " + p);
	}

	/** A tap on the preference's row. */
	private static void tap(PreferenceActivity a, String key) {
		Preference p = a.findPreference(key);
		ListView list = a.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == p)
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
	}

	/** Enabled state of memo, memo length, recording, recording length. */
	private static void assertEnabled(PreferenceActivity a, boolean memo, boolean memoTime, boolean rec, boolean recTime) {
		assertEquals(asList(memo, memoTime, rec, recTime), asList(a.findPreference(UiSettings.memoSetting).isEnabled(),
				a.findPreference(UiSettings.memoTimeout).isEnabled(), a.findPreference(UiSettings.videoSetting).isEnabled(),
				a.findPreference(UiSettings.videoTimeout).isEnabled()));
	}

	private static File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] { 1 });
		return f;
	}

	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mediaItemTitle)).getText().toString());
		return out;
	}

	private static void click(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	/** A long press on the row, then the action chosen in its dialog (0 share, 1 delete). */
	private static void longClick(ListView list, int pos, int action) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
	}
}
