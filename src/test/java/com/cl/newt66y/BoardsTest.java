/*
 * Checks the board list of the main screen. Each board row opens the thread list of its board id
 * on the current host, and the theme button cycles the stored night mode and restarts the screen.
 * A fresh main screen is built for every click, so each click sees the settings as they stand at
 * that moment.
 */
package com.cl.newt66y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();

	/**
	 * Returns the URL given to the board page screen, after checking that this is the screen that
	 * was started.
	 */
	public String openBoard(int row) {
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		activity.findViewById(row).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(openurl.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	@Test
	public void boardRowOpensItsThreadList() {
		AppSettings.writeSetting(files, "useSSL", "1");
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		assertEquals("https://www.forum.example/thread0806.php?fid=7", openBoard(R.id.index_fid_7));
		assertEquals("https://www.forum.example/thread0806.php?fid=28", openBoard(R.id.index_fid_28));

		AppSettings.writeSetting(files, "appAddressIndex", "2");
		// appAddressIndex "2" picks the third built-in address, which takes the place of the
		// stored privateurl.
		assertEquals("https://mirror.forum.example/thread0806.php?fid=2", openBoard(R.id.index_fid_2));
	}

	@Test
	public void withoutAddressTheDefaultHostIsLoaded() {
		assertEquals("http://t66y.com/thread0806.php?fid=16", openBoard(R.id.index_fid_16));
		assertTrue(ShadowToast.showedToast("您还没获取免代理地址呢，将默认载入：t66y.com"));

		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		AppSettings.writeSetting(files, "autourlt66y", "1");
		// With autourlt66y set to "1", the default host is used even though privateurl is stored.
		assertEquals("http://t66y.com/thread0806.php?fid=16", openBoard(R.id.index_fid_16));
	}

	@Test
	public void themeButtonCyclesAndRestarts() {
		String[] modes = {"1", "2", ""};
		String[] toasts = {"夜间模式", "暗色模式", "默认模式"};
		// Each icon is checked before the click, against the mode left by the previous round: ""
		// shows the sun, "1" the night icon and "2" the dark one. The clicks move the mode from ""
		// to "1" to "2" and back to "".
		int[] icons = {R.drawable.index_actionbar_sun, R.drawable.index_actionbar_night, R.drawable.index_actionbar_dark};
		for (int i = 0; i < modes.length; i++) {
			MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
			ImageButton button = activity.findViewById(R.id.actionbar_menu);
			assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
			button.performClick();
			assertEquals(modes[i], AppSettings.readSetting(files, "nightMode"));
			assertEquals("1", AppSettings.readSetting(files, "needNewsCache"));
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
			assertEquals(MainFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
