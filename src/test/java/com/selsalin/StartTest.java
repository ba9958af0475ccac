package com.selsalin;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selsalin.ui.gui.SelsalinUIMain;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStarts() {
		assertNotNull(Robolectric.buildActivity(SelsalinUIMain.class).setup().get());
	}
}
