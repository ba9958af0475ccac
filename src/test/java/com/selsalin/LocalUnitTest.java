package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.StatusNotification;
import com.selsalin.core.VipdroidApplication;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;

/**
 * A local unit: created from the first-run chooser and edited in UiUnitSettings, opened from its
 * Settings row (addresses validated, saved into the unit database, deleted but never the last one),
 * registered once the main screen is back, and registered again when the app comes back from the
 * background. An extender unit's screen opens from the same row and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalUnitTest {
	private Application app;

	@Before
	public void freshAppOnWifi() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app's statics outlive a test's application: start as a new process would
		ReflectionHelpers.setStaticField(SelsalinService.class, "isRunning", false);
		ReflectionHelpers.setStaticField(UiSettings.class, "settingDb", null);
		ReflectionHelpers.setStaticField(UnitSettingDb.class, "sInstance", null);
		ReflectionHelpers.setStaticField(VipdroidApplication.class, "activityVisible", 0);
		ReflectionHelpers.setStaticField(VipdroidApplication.class, "in_back", false);
		Timer unlocker = ReflectionHelpers.getStaticField(VipdroidApplication.class, "t_unlocker");
		if (unlocker != null)
			unlocker.cancel();
		ReflectionHelpers.setStaticField(VipdroidApplication.class, "t_unlocker", null);
		StatusNotification._prev_status = StatusNotification.Selsalin_status.RED_STATE;
		OnWifi.connect(app);
	}

	@After
	public void stopSignaling() {
		SelsalinEngine.getInstance().stopSignalingHandler();
	}

	/** First run: Local, name and address (a bad one refused first), back: the main screen shows the unit, which registers. */
	@Test
	public void localUnitIsCreatedEditedAndRegistersBackOnMain() throws Exception {
		ActivityController<SelsalinUIMain> main = Robolectric.buildActivity(SelsalinUIMain.class).setup();
		Robolectric.buildService(SelsalinService.class, shadowOf(app).getNextStartedService()).create();
		assertEquals(app.getString(R.string.app_not_configured), status());
		ActivityController<MugActivity> chooser = Robolectric.buildActivity(MugActivity.class, started(MugActivity.class));
		main.pause();
		chooser.setup().get().findViewById(R.id.mug_local_btn).performClick();
		Intent unitIntent = started(UiUnitSettings.class);
		chooser.pause();
		ActivityController<UiUnitSettings> settings = Robolectric.buildActivity(UiUnitSettings.class, unitIntent).setup();
		chooser.stop().destroy();

		edit(settings.get(), UiUnitSettings.serverNameSetting, "Villa");
		edit(settings.get(), UiUnitSettings.deviceVipAddressSetting, "123456789");
		assertEquals(app.getString(R.string.vip_address_format_error), ShadowToast.getTextOfLatestToast());
		assertEquals("00000000", UiUnitSettings.getVipAddress());
		edit(settings.get(), UiUnitSettings.deviceVipAddressSetting, "21");
		UnitSettingElement stored = UiSettings.getSettingDb().getUnitsByName("Villa").get(0);
		assertEquals("00000021", stored.vipaddr);
		assertEquals(false, stored.useext);

		settings.get().onBackPressed();
		assertTrue(settings.get().isFinishing());
		settings.pause();
		main.resume();
		settings.stop().destroy();
		assertEquals("Villa", ((TextView) main.get().findViewById(R.id.deviceName)).getText().toString());
		await(() -> app.getString(R.string.app_registered).equals(status()));
	}

	/** Address rules (SelsalinUtils.checkVipAddress): up to 8 letters or digits, stored padded and upper-cased. */
	@Test
	public void addressEditsAreValidatedAndDeleteKeepsTheLastUnit() throws Exception {
		UiUnitSettings settings = openUnit(unit(1, "Home", "00000021"), unit(2, "Office", "00000022"));
		edit(settings, UiUnitSettings.deviceVipAddressSetting, "a1B2");
		assertEquals("0000A1B2", UiSettings.getSettingDb().getUnitsById(1).vipaddr);
		for (String bad : new String[] { "12-4", "ABCDEFGHI", "1 2" }) {
			edit(settings, UiUnitSettings.deviceVipAddressSetting, bad);
			assertEquals(bad, app.getString(R.string.vip_address_format_error), ShadowToast.getTextOfLatestToast());
			assertEquals(bad, "0000A1B2", UiUnitSettings.getVipAddress());
			ShadowToast.reset();
		}
		edit(settings, UiUnitSettings.relayVipAddr, "toolong99");
		assertEquals(app.getString(R.string.vip_address_format_error), ShadowToast.getTextOfLatestToast());

		// two units: the current one goes, the other becomes current
		confirmDelete(settings);
		assertTrue(settings.isFinishing());
		assertEquals(1, UiSettings.getSettingDb().getAllUnits().size());
		assertEquals("Office", UiUnitSettings.getServerName());
		// its screen, opened after the delete, sets up its door rows (door 1 "peer": no address)
		UiUnitSettings office = openUnit();
		assertFalse(office.findPreference(UiUnitSettings.doorVipAddr1).isEnabled());
		// the last one stays
		confirmDelete(office);
		assertEquals(app.getString(R.string.cannot_delete_unit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, UiSettings.getSettingDb().getAllUnits().size());
	}

	/** An extender unit: the same Settings row opens its own screen, which deletes it while another unit exists. */
	@Test
	public void extenderUnitOpensFromSettingsAndIsDeleted() throws Exception {
		UnitSettingElement ext = unit(1, "Extender", "00000101");
		ext.useext = true;
		ext.ismug = true;
		UiUnitSettings settings = openUnit(ext, unit(2, "Home", "00000021"));
		assertNull(settings.findPreference(UiUnitSettings.useVipExtender));
		assertNotNull(settings.findPreference(UiUnitSettings.remoteBook));
		confirmDelete(settings);
		assertEquals(1, UiSettings.getSettingDb().getAllUnits().size());
		assertEquals("Home", UiUnitSettings.getServerName());
	}

	/** Home, two seconds: the background branch (CPU lock); back to the main screen: a local unit registers again. */
	@Test
	public void backgroundThenMainResumeRegistersAgain() throws Exception {
		UiSettings.initDb(app);
		UnitSettingElement home = unit(1, "Home", "00000021");
		UiSettings.getSettingDb().insertUnit(home);
		UiSettings.setUnitSettings(home);
		ActivityController<SelsalinUIMain> main = Robolectric.buildActivity(SelsalinUIMain.class).setup();
		Robolectric.buildService(SelsalinService.class, shadowOf(app).getNextStartedService()).create();
		await(() -> registrations() == 1);

		main.pause().stop();
		await(() -> ReflectionHelpers.<Boolean>getStaticField(VipdroidApplication.class, "in_back"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		long before = registrations();
		main.restart().resume();
		await(() -> registrations() > before);
		assertEquals(app.getString(R.string.app_registered), status());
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

	/** UiUnitSettings opened from its row in Settings, on the first of the given units (stored first); none: the current unit. */
	private UiUnitSettings openUnit(UnitSettingElement... units) {
		UiSettings.initDb(app);
		for (UnitSettingElement u : units)
			UiSettings.getSettingDb().insertUnit(u);
		if (units.length > 0)
			UiSettings.setUnitSettings(units[0]);
		ListView list = Robolectric.buildActivity(UiSettings.class).setup().get().getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && ((Preference) rows.getItem(i)).getIntent() != null)
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
		}
		return Robolectric.buildActivity(UiUnitSettings.class, started(UiUnitSettings.class)).setup().get();
	}

	/** Taps the preference's row, types the text into its dialog and presses OK. */
	private static void edit(PreferenceActivity a, String key, String text) {
		Preference p = a.findPreference(key);
		ListView list = a.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == p)
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
		}
		EditTextPreference e = (EditTextPreference) p;
		e.getEditText().setText(text);
		((AlertDialog) e.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The delete button (the screen's last row), then OK in its confirmation. */
	private static void confirmDelete(PreferenceActivity a) {
		ListView list = a.getListView();
		ListAdapter rows = list.getAdapter();
		rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.buttonDelPref).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started(Class<?> activity) {
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			if (activity.getName().equals(i.getComponent().getClassName()))
				return i;
		}
		throw new AssertionError(activity.getSimpleName() + " not started");
	}

	private String status() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(StatusNotification.NOTIFICATION_ID);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static long registrations() {
		return ShadowLog.getLogsForTag("SelsalinSIGNALING").stream()
				.filter(l -> l.msg.startsWith("JAVA callbackSignalingStatus: registered")).count();
	}

	private static void await(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}
}
