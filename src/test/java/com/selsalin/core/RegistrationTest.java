/*
 * Drives SelsalinService under Robolectric and checks its status through two channels, the static
 * StatusNotification._prev_status and the title of the posted notification. Setup marks Wi-Fi as
 * connected and resets the status to red; the test stores a unit, creates the service, then
 * replays connectivity broadcasts on the main looper. The engine singleton outlives each test, so
 * teardown stops its signaling handler.
 */
package com.selsalin.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.remotevip.R;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.UiSettings;

/**
 * A stored local unit: starting SelsalinService registers it with the intercom system (the
 * signaling stand-in) and the status notification takes the result. A connectivity change to no
 * network disconnects it, and Wi-Fi back registers it again.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private Application app;

	@Before
	public void onWifi() throws Exception {
		app = RuntimeEnvironment.getApplication();
		com.selsalin.OnWifi.connect(app);
		// A green status left over from an earlier test would otherwise satisfy waitForStatus at
		// once.
		StatusNotification._prev_status = StatusNotification.Selsalin_status.RED_STATE;
	}

	@After
	public void stopSignaling() {
		SelsalinEngine.getInstance().stopSignalingHandler();
	}

	@Test
	public void wifiLossDisconnectsAndItsReturnRegistersAgain() throws Exception {
		startWithUnit("00000021");
		// Registration runs off the test thread, so the status is polled rather than read once.
		waitForStatus(StatusNotification.Selsalin_status.GREEN_STATE);
		// WifiReceiver: no network, the loop stops; Wi-Fi back, the unit registers again
		network(null);
		// Read without waiting: the looper idle in network() has already run the receiver, so the
		// red state must be set by then.
		assertEquals(StatusNotification.Selsalin_status.RED_STATE, StatusNotification._prev_status);
		assertEquals(app.getString(R.string.app_disconnected), shownStatus());
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		// waitForStatus returns the last status it saw, so a timeout shows the actual state in the
		// failure.
		assertEquals(StatusNotification.Selsalin_status.GREEN_STATE, waitForStatus(StatusNotification.Selsalin_status.GREEN_STATE));
		assertEquals(app.getString(R.string.app_registered), shownStatus());
	}

	/** The connectivity change as Android reports and broadcasts it. */
	private void network(NetworkInfo active) {
		// A null active network is what a lost connection looks like to the app.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// sendBroadcast only queues delivery on the main looper; idling it runs the receivers
		// before network() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shownStatus() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(StatusNotification.NOTIFICATION_ID);
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private void startWithUnit(String vip) {
		SelsalinGlobals.appContext = app;
		UnitSettingElement unit = new UnitSettingElement();
		unit._ID = 1;
		unit.name = "Home";
		unit.vipaddr = vip;
		unit.useext = false;
		UiSettings.initDb(app);
		// The unit is both stored in the settings database and made current before the service
		// starts.
		UiSettings.getSettingDb().insertUnit(unit);
		UiSettings.setUnitSettings(unit);
		// Only onCreate runs here, so registration has to start from it for the later green state
		// to arrive.
		Robolectric.buildService(SelsalinService.class).create();
	}

	private StatusNotification.Selsalin_status waitForStatus(StatusNotification.Selsalin_status wanted) throws InterruptedException {
		// At most 80 polls of 100 ms, about 8 seconds; the loop stops early once the wanted status
		// appears.
		for (int i = 0; i < 80 && StatusNotification._prev_status != wanted; i++) {
			Thread.sleep(100);
		}
		return StatusNotification._prev_status;
	}
}
