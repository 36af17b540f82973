/*
 * Robolectric tests drive the main tabbed screen, MainFragment, through its real lifecycle and
 * check its state after each action. They cover the four-page pager adapter and the tab text
 * colours, the two-press back exit, the night theme and built-in address read from settings, and
 * the EXIT extra. Each test builds a fresh activity with setup(). Settings are therefore written
 * before buildActivity, so the screen reads them as it starts.
 */
package com.cl.newt66y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AddressFragment;
import unnamed.IndexFragment;
import unnamed.MyFragment;
import unnamed.NewsFragment;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Resolves a colour resource through the activity's own resources, so the expected and the
	 * actual colours come from the same resource table.
	 */
	public static int color(MainFragment activity, int id) {
		return activity.getResources().getColor(id);
	}

	@Test
	public void tabsSwitchPagesAndColours() {
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		assertEquals(4, activity.pagerAdapter.getCount());
		assertTrue(activity.pagerAdapter.getItem(0) instanceof IndexFragment);
		assertTrue(activity.pagerAdapter.getItem(1) instanceof NewsFragment);
		assertTrue(activity.pagerAdapter.getItem(2) instanceof AddressFragment);
		assertTrue(activity.pagerAdapter.getItem(3) instanceof MyFragment);
		// On start page 0 is selected, so its tab text shows the light colour.
		assertEquals(color(activity, R.color.fragmentTextLight), activity.indexText.getCurrentTextColor());

		// Clicking the news tab's layout moves the pager to page 1. The new tab's text turns light
		// and the old one's dark.
		activity.findViewById(R.id.news_layout).performClick();
		assertEquals(1, activity.contentPager.getCurrentItem());
		assertEquals(color(activity, R.color.fragmentTextLight), activity.newsText.getCurrentTextColor());
		assertEquals(color(activity, R.color.fragmentTextDark), activity.indexText.getCurrentTextColor());

		// a swipe selects the page, and the page its tab
		activity.contentPager.setCurrentItem(3);
		// setCurrentItem(3) goes around the tabs. The fourth tab's text (settingText) still turns
		// light, so the pager's page change updates the tab colours.
		assertEquals(color(activity, R.color.fragmentTextLight), activity.settingText.getCurrentTextColor());
		assertEquals(color(activity, R.color.fragmentTextDark), activity.newsText.getCurrentTextColor());
	}

	@Test
	public void backTwiceExits() {
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		// The first back press only shows the toast "再按一次退出" and keeps the activity. A second
		// press right after it finishes the activity.
		pressBack(activity);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends a full down and up pair of back key events, as a hardware key would. PasswordTest
	 * reuses this helper.
	 */
	public static void pressBack(android.app.Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void nightModeAndBuiltInAddress() {
		// Both settings are written to the files directory before the activity is built, because
		// they are read during setup. "1" turns on night mode and index "2" picks a built-in
		// address.
		AppSettings.writeSetting(RuntimeEnvironment.getApplication().getFilesDir(), "nightMode", "1");
		AppSettings.writeSetting(RuntimeEnvironment.getApplication().getFilesDir(), "appAddressIndex", "2");
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		// The toast names the built-in address that the stored index selected.
		assertTrue(ShadowToast.showedToast("载入内置地址：mirror.forum.example"));
		assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
		// callGetThemeResId reports the theme set on the activity, which must be the dark one.
		assertEquals(R.style.AppThemeDark, (int) shadowOf(activity).callGetThemeResId());
		// at night the selected tab takes the dark colour and the others the night colour
		assertEquals(color(activity, R.color.fragmentTextDark), activity.indexText.getCurrentTextColor());
		assertEquals(color(activity, R.color.fragmentTextNight), activity.newsText.getCurrentTextColor());
	}

	@Test
	public void exitExtraFinishes() {
		// An Intent with the boolean extra EXIT set makes the activity finish during setup.
		MainFragment activity = Robolectric.buildActivity(MainFragment.class,
				new android.content.Intent().putExtra("EXIT", true)).setup().get();
		assertTrue(activity.isFinishing());
	}
}
