/*
 * Checks the address tab of the main screen. Fetching the remote address config fills the tab's
 * views and settings, and each address view opens its link through a system chooser. The fetch
 * runs on a background thread, so the tests poll until the toasts and fields appear.
 */
package com.cl.newt66y;

import static com.cl.newt66y.LaunchTest.waitFor;
import static com.cl.newt66y.LaunchTest.waitForThreadsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AddressFragment;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();

	/**
	 * Takes the next started activity, checks that it is a chooser, and returns the data URL of
	 * the intent wrapped inside it.
	 */
	public static String chooserUrl(android.app.Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
	}

	@Test
	public void refreshShowsAndOpensAddresses() throws Exception {
		AppSettings.writeSetting(files, "useSSL", "1");
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		// Building the main screen alone already shows the failed-fetch toast, before
		// fetchRemoteConfig is called.
		assertTrue(ShadowToast.showedToast("获取地址失败"));
		AddressFragment address = (AddressFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.content + ":2");

		address.fetchRemoteConfig();
		waitFor(() -> ShadowToast.showedToast("已同步最新地址"));
		// The toast and urlOne are awaited separately, since both come from the background fetch.
		waitFor(() -> address.urlOne != null);
		assertEquals("地址一：www.forum.example", address.urlOneView.getText().toString());
		assertEquals("地址二：mirror.forum.example", address.urlTwoView.getText().toString());
		assertEquals("更新：2026-12-01", address.updateView.getText().toString());
		assertEquals("请收藏以上地址，地址失效时下拉刷新即可同步。", address.noteView.getText().toString());
		assertEquals("有新版本：1.0.0 -> 1.1.0", address.newAppView.getText().toString());
		// The first fetched address is also saved as mainurl.
		assertEquals("www.forum.example", AppSettings.readSetting(files, "mainurl"));

		address.urlTwoView.performClick();
		// Opened addresses get the mobile page path, with https because useSSL is "1".
		assertEquals("https://mirror.forum.example/mobile.php?ismobile=yes", chooserUrl(activity));
		address.urlThreeView.performClick();
		// A view with no address only shows a toast.
		assertEquals("空地址", ShadowToast.getTextOfLatestToast());
		address.forumView.performClick();
		assertEquals("https://www.forum.example/mobile.php?ismobile=yes", chooserUrl(activity));
		address.newAppView.performClick();
		assertEquals("http://www.downloads.example/dlapp.php?os=android", chooserUrl(activity));
	}

	@Test
	public void changedAddressAsksForRestart() throws Exception {
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		AddressFragment address = (AddressFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.content + ":2");
		address.fetchRemoteConfig();
		// With nothing stored beforehand, the fetch reports changed parameters and asks for a
		// restart.
		waitFor(() -> ShadowToast.showedToast("有系统参数更新，需重启APP生效"));
		waitFor(() -> address.urlOne != null);
		// the refresh's thread ends
		waitForThreadsOf("AddressFragment");
		address.urlOneView.performClick();
		// useSSL was never written in this test, so the link uses http.
		assertEquals("http://www.forum.example/mobile.php?ismobile=yes", chooserUrl(activity));
	}
}
