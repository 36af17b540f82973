/*
 * Exercises the saved-account screen under Robolectric. Each test seeds the account list
 * preference and the logged-in name before the screen is built, then drives it through list
 * clicks, dialog buttons and the menu. The tests check which row shows the logged-in mark, what
 * switching returns to the caller, and how deleting and clearing change the stored JSON.
 */
package com.cl.newt66y;

import static com.cl.newt66y.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AccountManageTest {

	/**
	 * Clicks a button of the newest dialog, then drains the main looper so that work the click
	 * posted has run before the caller asserts.
	 */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public accountManage open(String loginedName) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("accountManage",
				"[{\"token\":\"t1\",\"icon\":\"https://img.forum.example/icon/64x64/tester.png\",\"user\":\"tester\",\"group\":\"新手上路\"},"
				+ "{\"token\":\"t2\",\"icon\":\"https://img.forum.example/icon/64x64/guarded.png\",\"user\":\"guarded\",\"group\":\"侠客\"}]").apply();
		AppSettings.writeSetting(RuntimeEnvironment.getApplication().getFilesDir(), "loginedName", loginedName);
		// setup runs create, start and resume, so the list is filled from the seeded data before
		// this returns.
		return Robolectric.buildActivity(accountManage.class).setup().get();
	}

	@Test
	public void listAndSwitch() throws Exception {
		accountManage activity = open("guarded");
		ListView list = activity.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("等级：侠客", activity.accountList.get(1).get("userGroup"));
		// Account icons are fetched off the main thread, so the test polls until both rows hold a
		// Bitmap.
		waitFor(() -> activity.accountList.get(0).get("userIcon") instanceof Bitmap
				&& activity.accountList.get(1).get("userIcon") instanceof Bitmap);
		// Rows exist as child views only after populateItems. Row 1 carries the mark because it
		// matches the seeded name "guarded".
		shadowOf(list).populateItems();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.accountManage_logined).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.accountManage_logined).getVisibility());

		shadowOf(list).performItemClick(1);
		assertEquals("确认切换：guarded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// On this confirm dialog the negative button performs the switch: result code 1 and the
		// chosen token go back to the caller.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("t2", shadowOf(activity).getResultIntent().getStringExtra("userToken"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteAndClear() throws Exception {
		accountManage activity = open("tester");
		ListView list = activity.findViewById(R.id.listview);
		shadowOf(list).populateItems();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// The negative button confirms deleting the first account, and the remaining account moves
		// up to row 0.
		press(DialogInterface.BUTTON_NEGATIVE);
		// the row that showed the logged-in mark now holds an account that is not logged in
		shadowOf(list).populateItems();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.accountManage_logined).getVisibility());
		JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(activity).getString("accountManage", ""));
		assertEquals(1, saved.length());
		assertEquals("guarded", saved.getJSONObject(0).getString("user"));

		activity.menuShow(activity.findViewById(R.id.actionbar_menu));
		activity.menuPopup.getContentView().findViewById(R.id.action_clean).performClick();
		// Clearing empties the list and removes the preference key, so the read with a null
		// default returns null.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(activity).getString("accountManage", null));

		// A fresh screen with no stored accounts shows a toast.
		Robolectric.buildActivity(accountManage.class).setup();
		assertEquals("您的账号列表空空如也", ShadowToast.getTextOfLatestToast());
	}
}
