package com.selsalin.stubs;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/**
 * Host fix, not a stand-in: Robolectric's own TabHost shadow only keeps the tab labels and never
 * shows a tab's content. These shadows (listed in robolectric.properties, so they replace
 * Robolectric's) implement nothing: TabHost and its TabSpec run as Android's own code, which starts
 * each tab's activity through the LocalActivityManager (see ShadowLocalActivityManager) and shows
 * its window in the tab content.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class TabSpec {
	}
}
