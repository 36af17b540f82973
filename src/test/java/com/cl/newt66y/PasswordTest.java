/*
 * Robolectric tests cover the lock screen, passlogin, and the set-password screen, password. Both
 * keep AppSettings.hashPassword of the password in the "password" setting. The lock screen checks
 * input against that hash both on the button and as text is typed. The set screen needs two
 * matching entries, stores only the hash, and clears the setting when its first field is empty.
 */
package com.cl.newt66y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();

	/**
	 * setText fires any TextWatcher on the field, so screens that react to typing respond at once.
	 */
	public static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void unlockWithTheRightPassword() {
		// Stores the hash rather than the digits, which is the form the password screen writes.
		AppSettings.writeSetting(files, "password", AppSettings.hashPassword("2580"));
		passlogin activity = Robolectric.buildActivity(passlogin.class).setup().get();
		type(activity, R.id.editText1, "1111");
		activity.findViewById(R.id.button1).performClick();
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// No click follows here. The correct password unlocks as soon as it is typed, opening
		// MainActivity with needLogin false and finishing the lock screen.
		type(activity, R.id.editText1, "2580");
		assertEquals("解锁成功", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("needLogin", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnLockScreenLeavesTheApp() {
		passlogin activity = Robolectric.buildActivity(passlogin.class).setup().get();
		// Back on the lock screen finishes it.
		MainScreenTest.pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setPasswordStoresOnlyItsHash() {
		password activity = Robolectric.buildActivity(password.class).setup().get();
		type(activity, R.id.editText1, "2580");
		type(activity, R.id.editText2, "2581");
		activity.findViewById(R.id.button1).performClick();
		// Mismatched entries show the toast "两次输入不一致", keep the screen open and leave the stored
		// setting empty.
		assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals("", AppSettings.readSetting(files, "password"));

		type(activity, R.id.editText2, "2580");
		activity.findViewById(R.id.button1).performClick();
		assertEquals(AppSettings.hashPassword("2580"), AppSettings.readSetting(files, "password"));
		// The stored value must not contain the plain digits.
		assertFalse(AppSettings.readSetting(files, "password").contains("2580"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyPasswordClearsIt() {
		AppSettings.writeSetting(files, "password", AppSettings.hashPassword("2580"));
		password activity = Robolectric.buildActivity(password.class).setup().get();
		// Only the second field is filled. An empty first field clears the stored password,
		// whatever the second one holds.
		type(activity, R.id.editText2, "whatever");
		activity.findViewById(R.id.button1).performClick();
		assertEquals("取消密码成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppSettings.readSetting(files, "password"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndCloseLeave() {
		password activity = Robolectric.buildActivity(password.class).setup().get();
		// Both button2 and the action bar's close view finish the screen.
		activity.findViewById(R.id.button2).performClick();
		assertTrue(activity.isFinishing());
		activity = Robolectric.buildActivity(password.class).setup().get();
		activity.findViewById(R.id.actionbar_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
