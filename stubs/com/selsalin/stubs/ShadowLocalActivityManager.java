package com.selsalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

/**
 * Stands in for Android's embedded-activity host (the activity thread's part of
 * LocalActivityManager), which cannot start activities inside Robolectric. startActivity does what
 * Android does for an activity id: the first time it launches the intent's activity as a child of
 * the manager's parent (create, start, post-create, and resume only when the group has been resumed);
 * an id already started with an equal intent keeps its activity; another intent for the id destroys
 * the old activity and launches the new one. It returns the activity's window, whose decor view
 * TabHost shows as the tab's content. dispatchDestroy destroys those activities, as Android's does;
 * the constructor and the other dispatch methods stay Android's own and keep the group's state.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	// LocalActivityManager's states, as in Android
	private static final int INITIALIZING = 1;
	private static final int RESUMED = 4;

	@RealObject
	private LocalActivityManager real;

	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, Intent> intents = new HashMap<String, Intent>();

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) {
		int state = ReflectionHelpers.getField(real, "mCurState");
		if (state == INITIALIZING)
			throw new IllegalStateException("Activities can't be added until the containing group has been created.");
		ActivityController<? extends Activity> c = activities.get(id);
		if (c != null) {
			if (intents.get(id).filterEquals(intent) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				intents.put(id, intent);
				return c.get().getWindow();
			}
			if (state == RESUMED)
				c.pause();
			c.stop().destroy();
		}
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true, parent.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		c = Robolectric.buildActivity(cls, intent);
		shadowOf(c.get()).setParent(parent);
		c.create().start().postCreate(null);
		if (state == RESUMED)
			c.resume();
		activities.put(id, c);
		intents.put(id, intent);
		return c.get().getWindow();
	}

	/** As Android's: every activity started here is destroyed (paused first in a resumed group), and forgotten. */
	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		int state = ReflectionHelpers.getField(real, "mCurState");
		for (ActivityController<? extends Activity> c : activities.values()) {
			if (state == RESUMED)
				c.pause();
			c.stop().destroy();
		}
		activities.clear();
		intents.clear();
	}
}
