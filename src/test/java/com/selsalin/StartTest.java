/*
 * Robolectric tests of the launcher activity SelsalinUIMain and what it starts. Each test builds
 * the activity, then reads the intents it started through started(), which takes them from
 * Robolectric's queue of started activities. The first test follows the MugActivity intent into a
 * second built activity and checks its two buttons. The second test turns System.exit into an
 * exception so exitAction can run inside the test, then builds a new launcher and expects the
 * splash from it.
 */
package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selsalin.avapi.support.mug.MugActivity;
import com.selsalin.remotevip.R;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.Splashscreen;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** First run (no unit stored): the launcher opens the MUG "add new unit" chooser, Local or Remote. */
	@Test
	public void firstStartShowsAddNewUnitChooser() {
		SelsalinUIMain main = Robolectric.buildActivity(SelsalinUIMain.class).setup().get();

		// started() removes every intent it reads up to the match, so any intent queued before
		// MugActivity can no longer be found on main.
		Intent mug = started(main, MugActivity.class);
		assertNotNull("SelsalinUIMain.onResume starts MugActivity", mug);
		// -1 is returned when the extra is absent, so a missing extra fails this equality instead
		// of throwing.
		assertEquals(MugActivity.MUG_NEW_UNIT_CONTENT, mug.getIntExtra(MugActivity.ACTIVITY_ARG_ITEM_ID, -1));

		MugActivity chooser = Robolectric.buildActivity(MugActivity.class, mug).setup().get();
		Button local = (Button) chooser.findViewById(R.id.mug_local_btn);
		Button remote = (Button) chooser.findViewById(R.id.mug_remote_btn);
		assertEquals(View.VISIBLE, local.getVisibility());
		assertEquals(View.VISIBLE, remote.getVisibility());
		assertEquals("Local", local.getText().toString());
		assertEquals("Remote", remote.getText().toString());
	}

	/** Quit ends the process (System.exit); the next start shows the splash. */
	@Test
	public void quitThenTheNextStartShowsTheSplash() {
		SelsalinUIMain main = Robolectric.buildActivity(SelsalinUIMain.class).setup().get();
		assertNull(started(main, Splashscreen.class));
		// checkPermission allows everything so that installing the manager blocks nothing else;
		// only checkExit throws, so System.exit inside exitAction unwinds here instead of stopping
		// the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.exitAction();
			fail("System.exit expected");
		} catch (SecurityException ended) {
		} finally {
			// Runs even when fail() throws its AssertionError, so later tests get normal exit
			// behaviour back.
			System.setSecurityManager(null);
		}
		SelsalinUIMain next = Robolectric.buildActivity(SelsalinUIMain.class).setup().get();
		assertNotNull(started(next, Splashscreen.class));
	}

	/**
	 * Pops intents until one names cls as its component class; those before it are dropped, and
	 * null comes back once the queue is empty.
	 */
	private static Intent started(SelsalinUIMain main, Class<?> cls) {
		for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity())
			if (cls.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}
}
