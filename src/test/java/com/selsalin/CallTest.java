/*
 * Robolectric tests of calls through the service and the signaling shadow. Before each test, the
 * setup connects Wi-Fi, registers a notification ring tone, sets the ring volume to 5, and stores
 * and selects a local unit. start() opens the main screen, creates the service, and waits until
 * the status turns green. open() builds the call screen from the first start request the app
 * makes. waitFor() runs the main looper, hands later relaunches of the call or main screen to them
 * through onNewIntent, and counts those relaunches. Tests then drive buttons and signaling events
 * and check titles, grabber state, sent commands, toasts and the lost-call notification.
 */
package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selsalin.avapi.SelsalinAudioGrabber;
import com.selsalin.avapi.support.GLSurfaceView_SDL;
import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.SelsalinUtils;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.SelsalinService;
import com.selsalin.core.StatusNotification;
import com.selsalin.remotevip.R;
import com.selsalin.stubs.ShadowSelsalinSignaling;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.SelsalinUIVideo;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.HomeFragment;
import com.selsalin.ui.gui.component.VideoFragment;

/**
 * Calls with the intercom system (the signaling stand-in): a registered local unit places calls
 * from its home grid and address-book tabs and receives door-station calls; the call screen opens
 * from the app's own broadcasts, as Android starts it, and closes at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private Application app;
	private UnitSettingElement unit;
	private ActivityController<SelsalinUIMain> main;
	private HomeFragment home;
	private ServiceController<SelsalinService> service;
	private ActivityController<SelsalinUIVideo> screen;
	/**
	 * Counts the relaunches that waitFor hands over; tests compare it with a saved value to tell
	 * that the app asked again.
	 */
	private int relaunches = 0;

	@Before
	public void wifiAndLocalUnit() throws Exception {
		app = RuntimeEnvironment.getApplication();
		OnWifi.connect(app);
		// the phone's notification sound, at a ring volume above zero
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ReflectionHelpers.setStaticField(AddressBookDb.class, "sInstance", null);
		SelsalinGlobals.appContext = app;
		StatusNotification._prev_status = StatusNotification.Selsalin_status.RED_STATE;
		unit = new UnitSettingElement();
		unit._ID = 1;
		unit.name = "Home";
		unit.vipaddr = "00000021";
		unit.useext = false;
		UiSettings.initDb(app);
		UiSettings.getSettingDb().insertUnit(unit);
		UiSettings.setUnitSettings(unit);
	}

	@After
	public void stopAll() {
		// A screen still open at the end goes through its lifecycle to destroy, so the next test
		// starts without it.
		if (screen != null && !screen.get().isDestroyed())
			screen.pause().stop().destroy();
		// The engine is a shared singleton, so its signaling handler is stopped after every test.
		SelsalinEngine.getInstance().stopSignalingHandler();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void intercomCallFromContactsIsAnsweredMutedAndEnded() throws Exception {
		// The entry is stored directly for unit 1; on tab 1 it becomes row 1, after the title row.
		entry("Flat 3", "00000011", "3", "I");
		start();
		call(1, 1);
		SelsalinUIVideo video = open();
		// it rings (the screen is relaunched), the called person answers: the audio starts, mute shows
		waitFor(() -> relaunches == 1);
		// The title shows the entry's name in upper case.
		assertEquals("FLAT 3", title(video));
		assertTrue(ShadowSelsalinSignaling.answer());
		View mute = waitVisible(video, R.id.muteButtonVideo);
		// The mute click comes only once the grabber is capturing.
		waitFor(() -> grabber(video) == SelsalinAudioGrabber.selsalinGrabberState.GRABBING);
		mute.performClick();
		// Mute switches the grabber state at once, with no waiting.
		assertEquals(SelsalinAudioGrabber.selsalinGrabberState.MUTE, grabber(video));
		// the far end hangs up: one's own answered call is not lost
		assertTrue(ShadowSelsalinSignaling.hangup());
		waitFor(video::isFinishing);
		assertNull(lostCall());
	}

	@Test
	public void sosFromTheHomeGridIsAPriorityCall() throws Exception {
		AddressBookElement flat = entry("Flat 3", "00000011", "3", "I");
		// Makes the only entry the emergency contact, so it fills grid cell 0.
		UiSettings.setEmergencyID(app, flat.getId(), !UiUnitSettings.getRemoteBook());
		start();
		home.getTabWidget().getChildTabViewAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> grid = (AdapterView<?>) home.tabActivity[0].findViewById(R.id.gridView1);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_call_title) + " Flat 3", shadowOf(ask).getTitle().toString());
		// The neutral button places the call as a priority call, and the title then ends with the
		// priority label.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		SelsalinUIVideo video = open();
		waitFor(() -> title(video).equals("FLAT 3 " + app.getString(R.string.PriorityLabel)));
		video.findViewById(R.id.endButtonCall).performClick();
		// End closes the screen at once: isFinishing already holds without a wait.
		assertTrue(video.isFinishing());
	}

	@Test
	public void cameraViewShowsVideoMovesToNextCameraAndTalks() throws Exception {
		entry("Gate", "00000031", "1", "C");
		entry("Yard", "00000032", "2", "C");
		start();
		call(2, 1);
		SelsalinUIVideo video = open();
		// A camera call shows the GL video surface before the title changes to the camera's name.
		waitFor(() -> video.findViewById(R.id.glsurfaceview) instanceof GLSurfaceView_SDL && title(video).equals("GATE"));
		// The switch button moves to the next camera entry, from Gate to Yard.
		waitVisible(video, R.id.basculaButtonVideo).performClick();
		waitFor(() -> title(video).equals("YARD"));
		// The engine's peer address follows the switch to the second camera.
		assertEquals("00000032", SelsalinEngine.getInstance().getPeerVipAddress());
		// On a camera view the call button starts talking, and pressing it again below ends the
		// call.
		waitVisible(video, R.id.callButtonVideo).performClick();
		waitVisible(video, R.id.muteButtonVideo);
		waitFor(() -> grabber(video) == SelsalinAudioGrabber.selsalinGrabberState.GRABBING);
		video.findViewById(R.id.callButtonVideo).performClick();
		assertTrue(video.isFinishing());
		// Ending the call puts the audio mode back to normal.
		assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
	}

	@Test
	public void ringIsAnsweredOpensTheDoorAndEndsWhenTheVisitorHangsUp() throws Exception {
		entry("Main door", "00000041", "HOU", "P");
		start();
		// The door station rings with subaddress HOU, matching the stored entry, so the title
		// shows the entry's name.
		assertTrue(ShadowSelsalinSignaling.ring("00000041", "HOU"));
		SelsalinUIVideo video = open();
		waitFor(() -> title(video).equals("MAIN DOOR"));
		// The service plays the ring tone until the call is answered.
		assertTrue(ringTone().isPlaying());
		// the video starts again after a pause on a release: one video player over the silhouette
		SelsalinSignaling s = SelsalinEngine.getInstance().getSignalingHandler();
		// Forces the last command to RELEASE so that the next video start takes the restart path.
		ReflectionHelpers.setField(s, "_cmdtype", SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE);
		int r = relaunches;
		s.callbackStartVideoRx("127.0.0.1", 24104);
		waitFor(() -> relaunches > r && video.findViewById(R.id.glsurfaceview) != null);
		// Exactly two children show that the restart replaced the video player rather than adding
		// another one.
		assertEquals(2, ((ViewGroup) video.findViewById(R.id.videoContainer)).getChildCount());
		waitVisible(video, R.id.callButtonVideo).performClick();
		waitVisible(video, R.id.muteButtonVideo);
		waitFor(() -> grabber(video) == SelsalinAudioGrabber.selsalinGrabberState.GRABBING);
		waitVisible(video, R.id.openDoorButtonVideo).performClick();
		// The door button sends relay 1 to the calling door station.
		assertEquals("[door station 00000041] open door relay 1", last(ShadowSelsalinSignaling.commands()));
		assertTrue(ShadowSelsalinSignaling.hangup());
		waitFor(video::isFinishing);
		// The end toast may appear after the screen is finishing, so it is waited for separately.
		waitFor(() -> app.getString(R.string.ToastCallTerminated).equals(ShadowToast.getTextOfLatestToast()));
		assertNull("an answered call is not lost", lostCall());
	}

	/** A microphone that failed during one call captures again in the next call. */
	@Test
	public void microphoneThatFailedInOneCallCapturesInTheNext() throws Exception {
		start();
		// Every microphone read throws, which drives the grabber into INTERNAL_ERROR.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				throw new IllegalStateException("microphone lost");
			}
		});
		try {
			assertTrue(ShadowSelsalinSignaling.ring("00000042", "5"));
			SelsalinUIVideo video = open();
			waitVisible(video, R.id.callButtonVideo).performClick();
			waitFor(() -> grabber(video) == SelsalinAudioGrabber.selsalinGrabberState.INTERNAL_ERROR);
		} finally {
			// Cleared in finally so the throwing source cannot reach the rest of the test or other
			// tests.
			ShadowAudioRecord.clearSource();
		}
		assertTrue(ShadowSelsalinSignaling.hangup());
		// screen still holds the first call's controller; it is destroyed and cleared so that
		// open() builds the next one.
		waitFor(screen.get()::isFinishing);
		screen.pause().stop().destroy();
		screen = null;
		assertTrue(ShadowSelsalinSignaling.ring("00000042", "5"));
		SelsalinUIVideo next = open();
		waitVisible(next, R.id.callButtonVideo).performClick();
		// With the normal source back, the new call's grabber captures, so the earlier error did
		// not carry over.
		waitFor(() -> grabber(next) == SelsalinAudioGrabber.selsalinGrabberState.GRABBING);
		next.findViewById(R.id.callButtonVideo).performClick();
	}

	@Test
	public void endWhileItRingsRefusesTheCall() throws Exception {
		start();
		assertTrue(ShadowSelsalinSignaling.ring("00000042", "5"));
		SelsalinUIVideo video = open();
		// A caller with no entry is titled with its address and subaddress.
		waitFor(() -> title(video).equals("00000042/5"));
		assertTrue(ringTone().isPlaying());
		video.findViewById(R.id.endButtonCall).performClick();
		assertTrue(video.isFinishing());
		// The refusal reaches the signaling handler later; NO_CALL shows it has been handled.
		waitFor(() -> SelsalinEngine.getInstance().getSignalingHandler().getCallType() == SelsalinSignaling.selsalinDirectionType.NO_CALL);
		// The service sets player to null once it has stopped and released the tone.
		assertNull("the ring tone is stopped and let go", ringTone());
		assertNull("a refused call is not lost", lostCall());
	}

	@Test
	public void unansweredRingPostsLostCallThatOpensMain() throws Exception {
		start();
		assertTrue(ShadowSelsalinSignaling.ring("00000042", "5"));
		SelsalinUIVideo video = open();
		waitFor(() -> title(video).equals("00000042/5"));
		assertTrue(ShadowSelsalinSignaling.hangup());
		waitFor(video::isFinishing);
		Notification lost = lostCall();
		// A call hung up before it is answered posts the lost-call text followed by the caller's
		// title.
		assertEquals(app.getString(R.string.notif_call_lost) + " 00000042/5", String.valueOf(lost.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent open = shadowOf(lost.contentIntent).getSavedIntent();
		// Tapping the notification opens the main screen.
		assertEquals(SelsalinUIMain.class.getName(), open.getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletCallsOpenInTheMainScreenPanel() throws Exception {
		start();
		// The xlarge-land qualifier makes the engine report a tablet.
		assertTrue(SelsalinEngine.getInstance().getIsTabletDevice());
		assertTrue(ShadowSelsalinSignaling.ring("00000042", "5"));
		// On a tablet the call shows in the main screen's secondary panel, and no call screen is
		// built, so screen stays null.
		waitFor(() -> main.get().isSecondaryShown());
		assertEquals("00000042/5", ((TextView) main.get().findViewById(R.id.tbVideoStatus)).getText().toString());
		assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("videoFragment") instanceof VideoFragment);
		assertTrue(main.get().findViewById(R.id.btnRelayExec).isShown());
		assertTrue(ShadowSelsalinSignaling.hangup());
		waitFor(() -> !main.get().isSecondaryShown());
		assertEquals(app.getString(R.string.ToastCallTerminated), ShadowToast.getTextOfLatestToast());
		assertNull(screen);
	}

	@Test
	public void relayButtonAndActuatorAndDoorEntriesDriveOutputs() throws Exception {
		// Gives the unit an additional relay: its address, extension and relay number.
		unit.relayadd = true;
		unit.relayvip = "00000050";
		unit.relayext = "3";
		unit.relaynum = "2";
		UiSettings.setUnitSettings(unit);
		// as a unit switch reads it: stored, then back from the unit table
		UiSettings.getSettingDb().insertUnit(unit);
		// Reading the unit back from the table checks that the relay fields survive storage.
		UiSettings.setUnitSettings(UiSettings.getSettingDb().getUnitsById(1));
		AddressBookElement light = new AddressBookElement("Light", "LOC", "", "00000060", "HOU", "0", "1", "G", "", "true", "", 1);
		AddressBookElement door = new AddressBookElement("Door", "LOC", "", "00000070", "HOU", "", "1", "O", "", "true", "", 1);
		AddressBookDb.getInstance().addContact(light);
		AddressBookDb.getInstance().addContact(door);
		start();
		// an entry's spinner positions go out one higher: extension 0 is 1, relay position 1 is 2
		call(3, 1);
		// On tab 3 the rows are title, Light, title, Door, so positions 1 and 3 select the two
		// entries.
		assertEquals("[actuator 00000060] output 1 relay 2", last(ShadowSelsalinSignaling.commands()));
		call(3, 3);
		assertEquals("[door station 00000070] open door relay 2", last(ShadowSelsalinSignaling.commands()));
		assertTrue(ShadowSelsalinSignaling.ring("00000041", "0"));
		SelsalinUIVideo video = open();
		// the unit's additional relay: extension 3 goes out as 4, as an entry's, its relay as stored
		waitVisible(video, R.id.relayButtonVideo).performClick();
		assertEquals("[actuator 00000050] output 4 relay 2", last(ShadowSelsalinSignaling.commands()));
		video.findViewById(R.id.endButtonCall).performClick();
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void callStateEndCausesAndSubaddresses() throws Exception {
		start();
		SelsalinSignaling s = SelsalinEngine.getInstance().getSignalingHandler();
		// a door station's call: START makes it incoming, the subaddress arrives as a character code
		s.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_START, 'P', 0, "00000041", '7', 0);
		assertEquals(SelsalinSignaling.selsalinDirectionType.INCOMING, s.getCallType());
		assertEquals("7", SelsalinEngine.getInstance().getPeerVipSubAddress());
		// An incoming call counts as lost until it is answered.
		assertTrue(s.getCallLost());
		// Each readLastCmdReceived call returns the next value: first the command, then its
		// family.
		assertEquals(SelsalinSignaling.SIGNALING_SELSALIN_CMD_START, s.readLastCmdReceived());
		assertEquals(SelsalinSignaling.EV_FAMILY_CMD, s.readLastCmdReceived());
		s.answerSelsalinIncomingCallWrapper(SelsalinSignaling.INCOMING_CALL_ANSWER);
		assertFalse(s.getCallLost());
		// RELEASE ends the call and keeps its cause for the end toast.
		s.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, 'P', 0, "00000041", '7', SelsalinSignaling.CAUSE_USER_BUSY);
		assertEquals(SelsalinSignaling.selsalinDirectionType.NO_CALL, s.getCallType());
		assertTrue(s.isCallEndCausedBy(SelsalinSignaling.CAUSE_USER_BUSY));
		// subaddress 10 and up (code ':' and above) and the house address (0) are no number: house
		s.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_START, 'P', 0, "00000041", SelsalinUtils.parseSubAddress("12"), 0);
		assertEquals("", SelsalinEngine.getInstance().getPeerVipSubAddress());
		s.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, 'P', 0, "00000041", 0, 0);
		// A subaddress goes out as a character code: "3" is '0' + 3 = 51, "12" is '0' + 12, past
		// '9', and "HOU" is 0.
		assertEquals(51, SelsalinUtils.parseSubAddress("3"));
		assertEquals('0' + 12, SelsalinUtils.parseSubAddress("12"));
		assertEquals(0, SelsalinUtils.parseSubAddress("HOU"));
		// an outgoing call: OUTALERTING turns the waiting call into a simulated incoming one, a
		// CONNECT without START (a camera) makes it outgoing
		s.setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
		s.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_OUTALERTING, 'I', 0, "00000011", '3', 0);
		assertTrue(s.getCallSimulation());
		assertEquals(SelsalinSignaling.selsalinDirectionType.INCOMING, s.getCallType());
		s.setCallType(SelsalinSignaling.selsalinDirectionType.WAIT_OUT_CALL);
		s.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_CONNECT, 'C', 0, "00000031", '1', 0);
		assertEquals(SelsalinSignaling.selsalinDirectionType.OUTGOING, s.getCallType());
		// the end-cause toasts
		int[] causes = { 8, 13, 129, 23, 25, 27, 0x7F };
		int[] toasts = { R.string.ToastCallUserBusy, R.string.ToastCallRejected, R.string.ToastCallUserEnded,
				R.string.ToastCallDiverted, R.string.ToastCallNoAnswer, R.string.ToastCallSystemBusy, R.string.ToastCallTerminated };
		for (int k = 0; k < causes.length; k++) {
			s.setCallEndCause(causes[k]);
			SelsalinUtils.showEndCallTerminated(app);
			assertEquals("cause " + causes[k], app.getString(toasts[k]), ShadowToast.getTextOfLatestToast());
		}
		// an address no device has: the call screen closes with the end toast
		s.setCallType(SelsalinSignaling.selsalinDirectionType.NO_CALL);
		// executeAction places the call directly, with no ask dialog, so the call screen is
		// started.
		home.executeAction(new AddressBookElement("Nobody", "LOC", "", "0000-001", "1", "", "", "I", "", "true", "", 1));
		SelsalinUIVideo video = open();
		waitFor(video::isFinishing);
		waitFor(() -> app.getString(R.string.ToastCallTerminated).equals(ShadowToast.getTextOfLatestToast()));
		// the call screen started with no extras (as from the recent apps), then an intent with none
		ActivityController<SelsalinUIVideo> bare = Robolectric.buildActivity(SelsalinUIVideo.class).setup();
		// Runs a launch with no extras and then an empty new intent through a full lifecycle; the
		// test passes as long as nothing throws.
		bare.pause().newIntent(new Intent()).resume().pause().stop().destroy();
	}

	// ------------------------------------------------------------------ helpers

	/** The launcher's main screen, then the service it starts, registered with the intercom system. */
	private void start() throws Exception {
		main = Robolectric.buildActivity(SelsalinUIMain.class).setup();
		home = main.get().getHomeFragment();
		service = Robolectric.buildService(SelsalinService.class).create();
		// Polls up to 100 times, 50 ms apart (about 5 s), for the service's registration to turn
		// the status green.
		for (int i = 0; i < 100 && StatusNotification._prev_status != StatusNotification.Selsalin_status.GREEN_STATE; i++)
			Thread.sleep(50);
		assertEquals(StatusNotification.Selsalin_status.GREEN_STATE, StatusNotification._prev_status);
		// Clears the start-up toasts so later checks see only the call's toasts.
		ShadowToast.reset();
	}

	private AddressBookElement entry(String name, String vip, String sub, String type) {
		AddressBookDb db = AddressBookDb.getInstance();
		// The entry is read back after adding so the returned element carries its database id.
		long id = db.addContact(new AddressBookElement(name, "LOC", "", vip, sub, "", "", type, "", "true", "", 1));
		AddressBookElement e = db.getContact((int) id);
		db.close();
		return e;
	}

	/** On address-book tab t, the row at position (after its title row) and the call button. */
	private void call(int t, int position) {
		home.getTabWidget().getChildTabViewAt(t).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AdapterView<?> list = (AdapterView<?>) home.tabActivity[t].findViewById(R.id.listView1);
		// position counts title rows, just as in the tab lists.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// The context bar's call button calls the selected row.
		home.getView().findViewById(R.id.ButtonHomeCall).performClick();
	}

	/** The call screen the app asks for, started as Android would; later relaunches go to onNewIntent. */
	private SelsalinUIVideo open() throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Consumes started-activity intents until the call screen's intent is found. Intents
			// before it are dropped, and the loop stops at the first match.
			for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity())
				if (i.getComponent() != null && SelsalinUIVideo.class.getName().equals(i.getComponent().getClassName()))
					found[0] = i;
			return found[0] != null;
		});
		// Built from the app's own intent so its extras reach onCreate.
		screen = Robolectric.buildActivity(SelsalinUIVideo.class, found[0]).setup();
		return screen.get();
	}

	/**
	 * Runs the main looper and hands the app's relaunches of the call screen or the main screen
	 * (singleTop: pause, onNewIntent, resume) to them, until c holds (10 s at most).
	 */
	private void waitFor(Check c) throws Exception {
		// Allows 500 rounds, each sleeping 20 ms, which is about 10 s plus the looper work.
		for (int n = 0; n < 500; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Only peeks first: the intent is consumed only when the screen it targets is already
			// open, and otherwise it stays for open().
			Intent i = shadowOf(app).peekNextStartedActivity();
			String to = i != null && i.getComponent() != null ? i.getComponent().getClassName() : "";
			ActivityController<? extends Activity> a = screen != null && to.equals(SelsalinUIVideo.class.getName()) ? screen
					: main != null && to.equals(SelsalinUIMain.class.getName()) ? main : null;
			if (a != null) {
				shadowOf(app).getNextStartedActivity();
				relaunches++;
				// A finishing screen still has its relaunch consumed and counted, but it is not
				// paused and resumed.
				if (!a.get().isFinishing())
					a.pause().newIntent(i).resume();
			}
			if (c.holds())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private View waitVisible(Activity a, int id) throws Exception {
		waitFor(() -> a.findViewById(id) != null && a.findViewById(id).getVisibility() == View.VISIBLE);
		return a.findViewById(id);
	}

	/** The state of the call screen's microphone grabber. */
	private static Object grabber(SelsalinUIVideo a) {
		// Reads the video fragment's private grabber field; the method returns null while there is
		// no grabber.
		Object g = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.videoFragment), "grabber");
		return g == null ? null : ReflectionHelpers.getField(g, "grabberState");
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tbVideoStatus)).getText().toString();
	}

	private static String last(List<String> l) {
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private Notification lostCall() {
		// Returns the first notification whose text starts with the lost-call text, or null when
		// there is none.
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(app.getString(R.string.notif_call_lost)))
				return n;
		return null;
	}

	/** The ring tone the service plays. */
	private MediaPlayer ringTone() throws Exception {
		// Reflective read of the service's private player field, which is null once the tone has
		// been released.
		Field f = SelsalinService.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(service.get());
	}

	/**
	 * Used in place of a plain boolean supplier so that checks can call methods that declare
	 * Exception.
	 */
	interface Check {
		boolean holds() throws Exception;
	}
}
