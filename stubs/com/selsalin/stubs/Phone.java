package com.selsalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.core.firebase.FirebaseInstanceIdServiceImpl;
import com.selsalin.core.firebase.FirebaseMessagingServiceImpl;
import com.selsalin.stubs.PhoneScreen.Item;
import com.selsalin.ui.gui.SelsalinUIMain;

/**
 * The phone example: Robolectric as the Android host of the app. main() runs this class's one
 * test method inside Robolectric, where the application from the manifest already exists; the
 * method then plays the phone:
 * <ul>
 * <li>the activity and service managers and no more: each activity the app starts is launched with
 * its intent, flags and the manifest's launch mode (singleTop, CLEAR_TOP, REORDER_TO_FRONT,
 * NO_HISTORY), the one below is paused and stopped and resumed again when the top one finishes;
 * services the app starts and stops are created, started and destroyed;</li>
 * <li>the rest of the device: Wi-Fi on loopback (127.0.0.1) with the connectivity broadcast, the
 * Home button and the launcher icon, the push service (a token at start, data messages), other apps
 * opening a .mug file, the intercom visitor (ShadowSelsalinSignaling) and the extender on loopback
 * (Extender);</li>
 * <li>the app's storage (data dir and external storage) kept in a folder between runs.</li>
 * </ul>
 * It reads one command a line on standard input and prints the front screen after each. The main
 * looper and its clock run in step with real time, also between commands.
 *
 * Start: stubs/phone [--tablet] [--data DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	static final String USAGE = "usage: stubs/phone [--tablet] [--data DIR]   (storage folder, default ./phone-data)\n"
			+ "commands: screen | tap X | longtap X | type X TEXT | menu | back | wait MS | home | open\n"
			+ "          network on|off | extender on|off | ring VIP SUB | answer | hangup | push PROFILE-ID | view FILE | quit\n"
			+ "X: a view's id name or visible text, a dialog button or list item, an options-menu item; X#N: the N-th view named X";

	public static void main(String[] args) {
		String data = "phone-data";
		boolean tablet = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--tablet"))
				tablet = true;
			else if (args[i].equals("--data") && i + 1 < args.length)
				data = args[++i];
			else {
				System.err.println(USAGE);
				System.exit(2);
			}
		}
		// The test class runs in Robolectric's own class loader: settings go by system property.
		System.setProperty("phone.data", new File(data).getAbsolutePath());
		System.setProperty("phone.tablet", String.valueOf(tablet));
		Result r = new JUnitCore().run(Phone.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	/** A screen of the task: an activity of the app, another app's screen, or (both null) the home screen. */
	private static class Entry {
		ActivityController<? extends Activity> c;
		Activity a;
		int state;
		boolean noHistory;
		Intent other;
	}

	private final List<Entry> stack = new ArrayList<Entry>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;
	private Application app;
	private ShadowApplication shadowApp;
	private ShadowPausedLooper looper;
	private long clock;
	private int toasts = 0;
	private File data;
	private final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
	private Extender ext;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		if (System.getenv("PHONE_LOG") != null) // the log that the phone's logcat tool dumps
			ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream(System.getenv("PHONE_LOG")), true);
		looper = Shadow.extract(Looper.getMainLooper());
		clock = System.nanoTime();
		storage();
		boolean tablet = Boolean.getBoolean("phone.tablet");
		if (tablet)
			RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		wifi(true, false);
		String extData = new File(System.getProperty("phone.root", "."), Extender.DATA_FILE).getPath();
		File extState = new File(data, "extender-state.json"); // the extender keeps its users across starts
		try {
			ext = new Extender(64100, extData, extState); // the app's default port, else any free one
		} catch (java.net.BindException e) {
			ext = new Extender(0, extData, extState);
		}
		System.out.println("phone: " + (tablet ? "tablet" : "phone") + " screen, storage " + data
				+ ", Wi-Fi 127.0.0.1, extender on 127.0.0.1:" + ext.getPort());
		// As the push service does when it issues this installation's token.
		inStep();
		ServiceController<FirebaseInstanceIdServiceImpl> iid = Robolectric.buildService(FirebaseInstanceIdServiceImpl.class,
				new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create();
		iid.startCommand(0, 1).destroy();
		launch(launcher());
		settle();
		if (SelsalinEngine.getInstance().getIsTabletDevice() != tablet)
			say("(the app keeps the device type it found on its first start in this storage: use another --data for a "
					+ (tablet ? "tablet" : "phone") + ")");
		screen();

		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
					for (String l; (l = in.readLine()) != null;)
						input.add(l);
				} catch (IOException e) {
				}
				input.add("quit");
			}
		}, "phone-stdin");
		reader.setDaemon(true);
		reader.start();

		for (;;) {
			String line = input.poll(20, TimeUnit.MILLISECONDS);
			if (line == null) {
				pump();
				continue;
			}
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			try {
				command(line);
			} catch (Throwable t) {
				crash(t);
			}
			settle();
			sync();
			screen();
		}
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String cmd = w[0];
		String arg = w.length > 1 ? w[1].trim() : "";
		switch (cmd) {
		case "screen":
			break;
		case "tap":
		case "longtap":
			tap(arg, cmd.equals("longtap"));
			break;
		case "type": {
			String[] a = arg.split("\\s+", 2);
			int last = arg.lastIndexOf(' ');
			if (PhoneScreen.find(frontItems(), a[0]) == null && last > 0) // X of several words: TEXT is the last one
				a = new String[] { arg.substring(0, last), arg.substring(last + 1) };
			type(a[0], a.length > 1 ? a[1] : "");
			break;
		}
		case "menu":
			listMenu();
			break;
		case "back":
			back();
			break;
		case "wait":
			if (arg.matches("\\d+"))
				waitFor(Long.parseLong(arg));
			else
				say("wait MS: a number of milliseconds");
			break;
		case "quit":
			sync();
			System.exit(0);
			break;
		case "network":
			if (arg.equals("on") || arg.equals("off"))
				wifi(arg.equals("on"), true);
			else
				say("network on|off");
			break;
		case "extender":
			if (arg.equals("on") || arg.equals("off"))
				ext.power(arg.equals("on"));
			else
				say("extender on|off");
			break;
		case "home":
			home();
			break;
		case "open":
			open();
			break;
		case "ring": {
			String[] a = arg.split("\\s+");
			if (!ShadowSelsalinSignaling.ring(a[0], a.length > 1 ? a[1] : "0"))
				say("the door station gets no call through (no registered unit, a call in progress, or a bad address)");
			break;
		}
		case "answer":
			if (!ShadowSelsalinSignaling.answer())
				say("no intercom call rings");
			break;
		case "hangup":
			if (!ShadowSelsalinSignaling.hangup())
				say("no call to hang up");
			break;
		case "push":
			push(arg);
			break;
		case "view":
			view(arg);
			break;
		default:
			say(USAGE);
		}
	}

	private static void say(String s) {
		System.out.println("   " + s);
	}

	/** The app failed where Android would end it; printed, and the phone goes on. */
	private static void crash(Throwable t) {
		System.out.println("!! exception in the app: " + t);
		t.printStackTrace();
	}

	// ------------------------------------------------------------------ time and the managers

	/** Runs the main looper up to now (its clock follows real time), then the managers. */
	private void pump() {
		long ms = (System.nanoTime() - clock) / 1000000L;
		clock += ms * 1000000L;
		try {
			if (ms > 0)
				looper.idleFor(Duration.ofMillis(ms));
			else
				looper.idle();
		} catch (Throwable t) {
			crash(t);
		}
		manage();
	}

	/** The looper's clock up to now without running it, as when the main thread is busy creating an activity or service. */
	private void inStep() {
		long ms = (System.nanoTime() - clock) / 1000000L;
		clock += ms * 1000000L;
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** A short real-time run after a command, so that its effects show. */
	private void settle() throws InterruptedException {
		waitFor(100);
	}

	private void waitFor(long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000L;
		pump();
		while (System.nanoTime() < end) {
			Thread.sleep(Math.max(1, Math.min(20, (end - System.nanoTime()) / 1000000L)));
			pump();
		}
	}

	/** What Android's activity and service managers do with what the app asked for. */
	private void manage() {
		if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
			// The app killed its own process: the phone ends with it, its storage kept.
			System.out.println("!! the app killed its process (Process.killProcess); start the phone again to go on");
			sync();
			System.exit(0);
		}
		boolean changed;
		do {
			changed = false;
			Intent i;
			while ((i = shadowApp.getNextStoppedService()) != null) {
				ServiceController<? extends Service> sc = services.remove(serviceName(i));
				if (sc != null)
					destroy(sc);
				changed = true;
			}
			for (String n : new ArrayList<String>(services.keySet())) {
				if (shadowOf(services.get(n).get()).isStoppedBySelf()) {
					destroy(services.remove(n));
					changed = true;
				}
			}
			while ((i = shadowApp.getNextStartedService()) != null) {
				startService(i);
				changed = true;
			}
			while ((i = shadowApp.getNextStartedActivity()) != null) {
				launch(i);
				changed = true;
			}
			if (reap())
				changed = true;
			if (changed) {
				try {
					looper.idle();
				} catch (Throwable t) {
					crash(t);
				}
			}
		} while (changed);
	}

	private String serviceName(Intent i) {
		if (i.getComponent() != null)
			return i.getComponent().getClassName();
		ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
		return ri == null ? null : ri.serviceInfo.name;
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent i) {
		String name = serviceName(i);
		if (name == null) {
			say("(no service for " + i + ")");
			return;
		}
		try {
			ServiceController<? extends Service> sc = services.get(name);
			if (sc == null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name, true, Phone.class.getClassLoader());
				inStep();
				sc = Robolectric.buildService(cls, i).create();
				services.put(name, sc);
			}
			sc.withIntent(i).startCommand(0, ++startId);
		} catch (Throwable t) {
			crash(t);
		}
	}

	private void destroy(ServiceController<? extends Service> sc) {
		try {
			sc.destroy();
		} catch (Throwable t) {
			crash(t);
		}
	}

	private Intent launcher() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setClass(app, SelsalinUIMain.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return i;
	}

	private ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null)
			return intent.getComponent();
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		return ri == null || ri.activityInfo == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
	}

	/** An activity start, as the activity manager runs it. */
	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		if (intent.getComponent() == null && Intent.ACTION_MAIN.equals(intent.getAction())
				&& intent.hasCategory(Intent.CATEGORY_HOME)) {
			home();
			return;
		}
		ComponentName cn = resolve(intent);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			other(intent);
			return;
		}
		intent = new Intent(intent).setComponent(cn);
		Class<? extends Activity> cls;
		int mode;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName(), true, Phone.class.getClassLoader());
			mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
		} catch (Exception e) {
			crash(e);
			return;
		}
		removeHome(); // the app's task comes to the front
		int flags = intent.getFlags();
		boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		Entry top = top();
		Entry found = null;
		for (int k = stack.size() - 1; k >= 0 && found == null; k--) {
			Entry e = stack.get(k);
			if (e.a != null && e.a.getClass() == cls && !e.a.isFinishing())
				found = e;
		}
		if (found != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && found != top) {
			if (top.a != null && top.state == RESUMED)
				pause(top);
			List<Entry> above = new ArrayList<Entry>(stack.subList(stack.indexOf(found) + 1, stack.size()));
			stack.removeAll(above);
			if (singleTop)
				newIntent(found, intent);
			else {
				stack.remove(found);
				destroy(found);
				create(cls, intent);
			}
			for (int k = above.size() - 1; k >= 0; k--)
				if (above.get(k).a != null)
					destroy(above.get(k));
			return;
		}
		if (found != null && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && found != top) {
			if (top.a != null && top.state == RESUMED)
				pause(top);
			stack.remove(found);
			stack.add(found);
			newIntent(found, intent);
			if (top.a != null)
				stop(top);
			return;
		}
		if (top != null && top.a != null && top.a.getClass() == cls
				&& (singleTop || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)) {
			newIntent(top, intent);
			return;
		}
		if (found != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && !singleTop) {
			// CLEAR_TOP of a standard activity that is on top: it is finished and made anew
			stack.remove(found);
			pause(found);
			destroy(found);
		}
		create(cls, intent);
	}

	private void create(Class<? extends Activity> cls, Intent intent) {
		Entry below = topActivity();
		if (below != null && below.state == RESUMED)
			pause(below);
		Entry e = new Entry();
		try {
			inStep();
			e.c = Robolectric.buildActivity(cls, intent).setup();
		} catch (Throwable t) {
			crash(t);
			if (below != null)
				resume(below);
			return;
		}
		e.a = e.c.get();
		e.state = RESUMED;
		e.noHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0;
		stack.add(e);
		if (below != null)
			stop(below);
	}

	/** A screen of another app (share chooser, mail...): the app's activity below pauses and stops. */
	private void other(Intent intent) {
		Entry below = topActivity();
		if (below != null)
			pause(below);
		Entry e = new Entry();
		e.other = intent;
		stack.add(e);
		if (below != null)
			stop(below);
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The app's activity on top, null when the home screen or another app is in front. */
	private Entry topActivity() {
		Entry t = top();
		return t != null && t.a != null ? t : null;
	}

	private void removeHome() {
		stack.removeIf(e -> e.a == null && e.other == null);
	}

	private void pause(Entry e) {
		if (e.state != RESUMED)
			return;
		try {
			e.c.pause();
		} catch (Throwable t) {
			crash(t);
		}
		e.state = PAUSED;
	}

	private void stop(Entry e) {
		pause(e);
		if (e.state == STOPPED)
			return;
		try {
			if (!e.a.isFinishing())
				e.c.saveInstanceState(new Bundle());
			e.c.stop();
		} catch (Throwable t) {
			crash(t);
		}
		e.state = STOPPED;
		if (e.noHistory && !e.a.isFinishing())
			e.a.finish();
	}

	private void resume(Entry e) {
		try {
			if (e.state == STOPPED)
				e.c.restart();
			if (e.state != RESUMED)
				e.c.resume();
		} catch (Throwable t) {
			crash(t);
		}
		e.state = RESUMED;
	}

	private void newIntent(Entry e, Intent intent) {
		try {
			if (e.state == RESUMED)
				e.c.pause();
			else if (e.state == STOPPED)
				e.c.restart();
			e.c.newIntent(intent);
			e.c.resume();
		} catch (Throwable t) {
			crash(t);
		}
		e.state = RESUMED;
	}

	private void destroy(Entry e) {
		stop(e);
		try {
			e.c.destroy();
		} catch (Throwable t) {
			crash(t);
		}
	}

	/** Activities that finished leave the task; the one below the front one comes back. */
	private boolean reap() {
		boolean any = false;
		for (int k = stack.size() - 1; k >= 0; k--) {
			if (k >= stack.size())
				continue;
			Entry e = stack.get(k);
			if (e.a == null || !e.a.isFinishing())
				continue;
			any = true;
			boolean front = k == stack.size() - 1;
			pause(e);
			stack.remove(k);
			Entry t = topActivity();
			if (front && t != null && !t.a.isFinishing())
				resume(t);
			destroy(e);
		}
		return any;
	}

	// ------------------------------------------------------------------ the user's commands

	/** Home button: the app's activity in front pauses and stops; the home screen is in front. */
	private void home() {
		Entry t = top();
		if (t == null || (t.a == null && t.other == null))
			return;
		if (t.a != null && t.state == RESUMED) {
			try {
				t.c.userLeaving();
			} catch (Throwable e) {
				crash(e);
			}
			stop(t);
		}
		stack.add(new Entry());
	}

	/** Launcher icon: the app's task comes back as it was, or the launcher activity starts. */
	private void open() {
		removeHome();
		boolean any = false;
		for (Entry e : stack)
			any |= e.a != null;
		if (!any) {
			stack.clear();
			launch(launcher());
			return;
		}
		Entry t = topActivity();
		if (t != null)
			resume(t);
	}

	private void back() {
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty()) {
			ds.get(ds.size() - 1).onBackPressed();
			return;
		}
		Entry t = top();
		if (t == null || t.a == null) {
			if (t != null && t.other != null) {
				stack.remove(t);
				Entry a = topActivity();
				if (a != null)
					resume(a);
			}
			return;
		}
		t.a.onUserInteraction(); // the key reaches the activity's window
		t.a.onBackPressed();
	}

	/** A touch that reaches the front activity's window (not a dialog's): Android's dispatch calls its onUserInteraction first. */
	private void userInteraction() {
		Entry t = topActivity();
		if (t != null && dialogs().isEmpty())
			t.a.onUserInteraction();
	}

	private List<Item> frontItems() {
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty())
			return PhoneScreen.walk(ds.get(ds.size() - 1).getWindow().getDecorView());
		Entry t = topActivity();
		return t == null ? new ArrayList<Item>() : PhoneScreen.walk(content(t.a));
	}

	private void tap(String x, boolean longTap) {
		List<Item> items = frontItems();
		Item it = PhoneScreen.find(items, x);
		if (it != null) {
			userInteraction();
			String r = PhoneScreen.tap(it, longTap);
			if (r != null)
				say(x + ": " + r);
			return;
		}
		Object[] ch = PhoneScreen.findChoice(items, x);
		if (ch != null) {
			userInteraction();
			((Spinner) ((Item) ch[0]).view).setSelection((Integer) ch[1]);
			return;
		}
		Entry t = topActivity();
		if (!longTap && dialogs().isEmpty() && t != null) {
			for (MenuItem mi : menu(t.a)) {
				if (mi.isVisible() && String.valueOf(mi.getTitle()).equalsIgnoreCase(x)) {
					t.a.onUserInteraction(); // the menu was opened in the activity's window
					if (mi.isEnabled())
						t.a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mi);
					else
						say(x + ": disabled");
					return;
				}
			}
		}
		// A posted notification, tapped in the notification shade: its content intent is sent.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
			Notification no = sbn.getNotification();
			if (!longTap && no.contentIntent != null && (x.equalsIgnoreCase(String.valueOf(no.extras.getCharSequence(Notification.EXTRA_TITLE)))
					|| x.equalsIgnoreCase(String.valueOf(no.extras.getCharSequence(Notification.EXTRA_TEXT))))) {
				try {
					no.contentIntent.send();
				} catch (android.app.PendingIntent.CanceledException e) {
					say(x + ": canceled");
				}
				if ((no.flags & Notification.FLAG_AUTO_CANCEL) != 0)
					nm.cancel(sbn.getTag(), sbn.getId());
				return;
			}
		}
		say("no \"" + x + "\" " + (dialogs().isEmpty() ? "on the screen" : "in the dialog"));
	}

	private void type(String x, String text) {
		Item it = PhoneScreen.find(frontItems(), x);
		if (it != null)
			userInteraction();
		if (it == null) {
			say("no \"" + x + "\" on the screen");
		} else if (!it.view.isEnabled()) {
			say(x + ": disabled");
		} else if (it.view instanceof EditText) {
			EditText e = (EditText) it.view;
			e.requestFocus();
			e.setText(text);
			e.setSelection(e.length());
		} else if (it.view instanceof Spinner) {
			Object[] ch = PhoneScreen.findChoice(java.util.Collections.singletonList(it), text);
			if (ch != null)
				((Spinner) it.view).setSelection((Integer) ch[1]);
			else
				say(x + ": no choice \"" + text + "\"");
		} else if (it.row != null && seekBar(it.row) != null) {
			// A row with a seek bar (a preference row): the bar is moved to the value.
			seekBar(it.row).setProgress(Integer.parseInt(text.trim()));
		} else {
			say(x + ": not an edit field");
		}
	}

	private static SeekBar seekBar(View v) {
		if (v instanceof SeekBar)
			return (SeekBar) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SeekBar s = seekBar(((ViewGroup) v).getChildAt(i));
			if (s != null)
				return s;
		}
		return null;
	}

	/** The options menu as the activity builds it now, in its order. */
	private List<MenuItem> menu(Activity a) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		RoboMenu m = new RoboMenu(a);
		if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) && a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) {
			for (int i = 0; i < m.size(); i++)
				items.add(m.getItem(i));
			items.sort(Comparator.comparingInt(MenuItem::getOrder));
		}
		return items;
	}

	private void listMenu() {
		Entry t = topActivity();
		StringBuilder b = new StringBuilder("menu:");
		if (t != null)
			for (MenuItem mi : menu(t.a))
				if (mi.isVisible())
					b.append(" [").append(mi.getTitle()).append(mi.isEnabled() ? "" : " (disabled)").append(']');
		say(b.toString());
	}

	/** A data message from the push service, delivered to the app's messaging service as Firebase does. */
	private void push(String profileId) throws InterruptedException {
		Map<String, String> m = new HashMap<String, String>();
		m.put("profile-id", profileId);
		final RemoteMessage msg = new RemoteMessage(m);
		inStep();
		final ServiceController<FirebaseMessagingServiceImpl> sc = Robolectric.buildService(
				FirebaseMessagingServiceImpl.class, new Intent("com.google.firebase.MESSAGING_EVENT")).create();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					sc.get().onMessageReceived(msg);
				} catch (Throwable e) {
					crash(e);
				}
			}
		}, "Firebase-Messaging-Intent-Handle");
		t.start();
		while (t.isAlive()) {
			t.join(20);
			pump();
		}
		destroy(sc);
	}

	/** Another app opens the file: ACTION_VIEW of its file:// Uri, to whichever activity takes it. */
	private void view(String path) {
		File f = new File(path).getAbsoluteFile();
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ComponentName cn = resolve(i);
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
			say("no app opens " + f);
		else
			launch(i);
	}

	// ------------------------------------------------------------------ the device

	/** Wi-Fi connected on loopback, or no network; with broadcast, the connectivity change is sent as Android does. */
	private void wifi(boolean on, boolean broadcast) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(on ? ni : null);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		shadowOf(wi).setInetAddress(InetAddress.getByName(on ? "127.0.0.1" : "0.0.0.0"));
		shadowOf(wi).setSupplicantState(on ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
		shadowOf(wm).setConnectionInfo(wi);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = on ? 0x0100007f : 0;
		dhcp.netmask = on ? 0x000000ff : 0;
		shadowOf(wm).setDhcpInfo(dhcp);
		Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		i.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
		i.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
		if (!on)
			i.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		if (broadcast) {
			app.sendStickyBroadcast(i);
		} else {
			// At start the state is only there, as the sticky broadcast a receiver gets on registering.
			Object si = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			Field f = ShadowInstrumentation.class.getDeclaredField("stickyIntents");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, Intent> sticky = (Map<String, Intent>) f.get(si);
			sticky.put(i.getAction(), i);
		}
	}

	/**
	 * The app's storage lives in the data folder: DATA/data is the app's data dir (databases, shared
	 * prefs, files), DATA/external its external storage (Download included), DATA/system.properties
	 * the system settings the app writes.
	 */
	private void storage() throws IOException {
		data = new File(System.getProperty("phone.data", "phone-data"));
		File keep = new File(data, "data");
		File ext = new File(data, "external");
		keep.mkdirs();
		new File(ext, Environment.DIRECTORY_DOWNLOADS).mkdirs();
		File dir = app.getDataDir();
		if (!Files.isSymbolicLink(dir.toPath())) {
			deleteTree(dir);
			Files.createSymbolicLink(dir.toPath(), keep.getAbsoluteFile().toPath());
		}
		ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(ext.toPath()); // Download and the other public folders
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sys = new File(data, "system.properties");
		if (sys.exists()) {
			for (String l : Files.readAllLines(sys.toPath())) {
				String[] kv = l.split("=", 2);
				if (kv.length == 2)
					Settings.System.putString(app.getContentResolver(), kv[0], kv[1]);
			}
		}
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				sync();
				// The app called System.exit (the phone's own exits are in this class): the phone ends with it, its storage kept.
				for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
					for (int k = 1; k < st.length; k++) {
						if (st[k - 1].getClassName().equals("java.lang.System") && st[k - 1].getMethodName().equals("exit")
								&& !st[k].getClassName().equals(Phone.class.getName())) {
							System.out.println("!! the app ended its process (System.exit); start the phone again to go on");
							System.out.flush();
							return;
						}
					}
				}
			}
		}));
	}

	private static void deleteTree(File f) {
		File[] l = f.listFiles();
		for (int i = 0; l != null && i < l.length; i++)
			deleteTree(l[i]);
		f.delete();
	}

	/** Pending preference writes and the system setting the app writes, to the data folder. */
	private void sync() {
		try {
			Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
		} catch (Throwable t) {
		}
		try {
			String p = Settings.System.getString(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
			if (p != null)
				Files.write(new File(data, "system.properties").toPath(),
						(Settings.System.WIFI_SLEEP_POLICY + "=" + p + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
		}
	}

	// ------------------------------------------------------------------ the front screen

	private static View content(Activity a) {
		return a.getWindow().getDecorView().findViewById(android.R.id.content);
	}

	/** The dialogs showing on the front screen, the front one last. */
	private List<Dialog> dialogs() {
		Entry t = topActivity();
		List<Dialog> out = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && PhoneScreen.onFront(d, t == null ? null : t.a) && !out.contains(d))
				out.add(d);
		return out;
	}

	private void screen() {
		Entry t = top();
		if (t == null || (t.a == null && t.other == null)) {
			System.out.println("== home screen");
		} else if (t.other != null) {
			Intent in = t.other.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("== another app: " + t.other + (in != null ? " for " + in + " " + in.getExtras() : ""));
		} else {
			System.out.println("== " + t.a.getClass().getName() + " \"" + t.a.getTitle() + "\"");
			for (Item it : PhoneScreen.walk(content(t.a)))
				System.out.println(PhoneScreen.line(it));
		}
		for (Dialog d : dialogs()) {
			System.out.println("-- dialog (" + d.getClass().getSimpleName() + ")");
			for (Item it : PhoneScreen.walk(d.getWindow().getDecorView()))
				System.out.println(PhoneScreen.line(it));
		}
		int n = shadowApp.getShownToasts().size();
		if (n > toasts)
			System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		toasts = n;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
			Notification no = sbn.getNotification();
			CharSequence title = no.extras.getCharSequence(Notification.EXTRA_TITLE);
			CharSequence text = no.extras.getCharSequence(Notification.EXTRA_TEXT);
			System.out.println("-- notification " + sbn.getId() + ": \"" + (title != null ? title : no.tickerText) + "\""
					+ (text != null ? " \"" + text + "\"" : ""));
		}
		System.out.flush();
	}
}
