/*
 * Tests the launch screen, which fetches the forum address on a thread, saves it, and after a
 * delay opens the main screen. Pressing skip opens the main screen at once, and a stored password
 * sends launch to the unlock screen instead. The class also holds the polling helpers the other
 * tests use to wait for work that background threads post to the main looper.
 */
package com.cl.newt66y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Runs the main looper until the condition holds (work of background threads lands there). */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The wait is capped at 20 seconds. The sleep lets background threads make progress
		// between looper drains.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until no thread runs code of that class, then runs what they left for the main looper. */
	public static void waitForThreadsOf(String className) throws InterruptedException {
		// Threads are matched by frames of nested or anonymous classes, whose names contain
		// className followed by "$". Frames of the outer class alone do not count.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> java.util.Arrays.toString(thread.getStackTrace()).contains(className + "$")));
		// Drains once more, since a thread may post its last message just before it ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MainActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// The manifest's launcher entry must resolve to MainActivity, so the test starts the app
		// where a device would.
		assertEquals(MainActivity.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(MainActivity.class, main.setClassName(info.activityInfo.packageName,
				info.activityInfo.name)).setup().get();
	}

	@Test
	public void launchFetchesAddressAndOpensMainScreen() throws Exception {
		MainActivity activity = launch();
		File files = activity.getFilesDir();
		waitFor(() -> !AppSettings.readSetting(files, "mainurl").isEmpty());
		assertEquals("1", AppSettings.readSetting(files, "useSSL"));
		assertEquals("https://www.forum.example", AppSettings.readSetting(files, "privateurl"));
		assertEquals("www.forum.example", AppSettings.readSetting(files, "mainurl"));
		// The fetched config is also kept whole as JSON in newt66y.txt.
		assertEquals("1.1.0", new JSONObject(AppSettings.readFile("newt66y.txt", files)).getString("appVer"));

		// Advancing the paused looper clock by 600 ms runs the delayed switch to the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainFragment.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void skipOpensMainScreenAtOnce() throws Exception {
		MainActivity activity = launch();
		activity.launchSkip(activity.findViewById(R.id.launch_skip));
		assertEquals(MainFragment.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// the address that arrives afterwards is saved, and opens no second main screen
		activity.initThread.join();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("www.forum.example", AppSettings.readSetting(RuntimeEnvironment.getApplication().getFilesDir(), "mainurl"));
		// After skip, the delayed switch starts no second main screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void savedPasswordGoesToUnlockScreen() {
		// The password is stored as its hash, the form the app itself writes.
		AppSettings.writeSetting(RuntimeEnvironment.getApplication().getFilesDir(), "password", AppSettings.hashPassword("1234"));
		MainActivity activity = launch();
		assertEquals(passlogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
