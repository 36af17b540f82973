/*
 * Covers the favorites and history screen, chosen by the isHistory extra, over the line-based
 * record files that AppSettings writes. Tests seed records with addFavorite or addHistory. They
 * then check list order and labels, opening a thread, deletion, and export, clear and import
 * through the menu and its confirm dialogs.
 */
package com.cl.newt66y;

import static com.cl.newt66y.AccountManageTest.press;
import static com.cl.newt66y.WebScreensTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();

	public favoriteHistory open(int isHistory) {
		return Robolectric.buildActivity(favoriteHistory.class, new Intent().putExtra("isHistory", isHistory)).setup().get();
	}

	@Test
	public void listOpenAndDelete() {
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		// Each add puts its line first, so the list order is the reverse of these calls.
		AppSettings.addFavorite(files, "骑行", "https://**/htm_data/7/1001.html");
		AppSettings.addFavorite(files, "第三页", "https://**/read.php?tid=5&page=3");
		AppSettings.addFavorite(files, "最后", "https://**/read.php?tid=5&page=e");
		// a record whose text is empty, as an imported file may hold
		AppSettings.writeFile("favorite.dat", AppSettings.readFile("favorite.dat", files)
				+ "导入<:separator;>https://**/htm_data/7/1002.html<:separator;>\n", files);
		favoriteHistory list = open(0);
		// The hand-appended record was written after the three adds, so it lands last at index 3,
		// and its ItemText is "".
		assertEquals(4, list.items.size());
		assertEquals("", list.items.get(3).get("ItemText"));
		// ItemExt comes from the link's page parameter: "e" and "3" each give their own label.
		assertEquals("最末页", list.items.get(0).get("ItemExt"));
		assertEquals("第3页", list.items.get(1).get("ItemExt"));

		ListView view = list.findViewById(R.id.listview);
		shadowOf(view).performItemClick(2);
		Intent thread = shadowOf(list).getNextStartedActivity();
		assertEquals(openthread.class.getName(), thread.getComponent().getClassName());
		// The "**" in the saved link becomes the stored host, and the saved scheme is kept.
		assertEquals("https://www.forum.example/htm_data/7/1001.html", thread.getStringExtra("url"));

		shadowOf(view).populateItems();
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, 0);
		// Confirming with the negative button deletes the newest record from the file, leaving
		// three lines with "第三页" first.
		press(DialogInterface.BUTTON_NEGATIVE);
		String[] lines = AppSettings.readFile("favorite.dat", files).split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].startsWith("第三页<:separator;>https://**/read.php?tid=5&page=3<:separator;>"));
	}

	@Test
	public void exportClearImport() throws Exception {
		// The permission is granted before the export writes under external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppSettings.addHistory(files, "骑行", "https://**/htm_data/7/1001.html");
		String saved = AppSettings.readFile("history.dat", files);
		favoriteHistory history = open(1);
		menu(history, history.findViewById(R.id.actionbar_menu), R.id.action_export);
		press(DialogInterface.BUTTON_NEUTRAL);
		File exported = new File(Environment.getExternalStorageDirectory(), "CLImages/history.dat");
		// Export copies history.dat unchanged to CLImages/history.dat on external storage.
		assertEquals(saved, AppSettings.readFile("CLImages/history.dat", Environment.getExternalStorageDirectory()));

		menu(history, history.findViewById(R.id.actionbar_menu), R.id.action_clean);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("", AppSettings.readFile("history.dat", files));
		// Clearing empties both the file and the shown list.
		assertEquals(0, history.items.size());

		menu(history, history.findViewById(R.id.actionbar_menu), R.id.action_import);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(saved, AppSettings.readFile("history.dat", files));
		// A successful import restarts the screen on the history list.
		assertEquals(1, shadowOf(history).getNextStartedActivity().getIntExtra("isHistory", 0));

		AppSettings.writeFile("CLImages/history.dat", "not a list", Environment.getExternalStorageDirectory());
		menu(history, history.findViewById(R.id.actionbar_menu), R.id.action_import);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败"));
		// A file that does not parse fails the import and leaves the stored history unchanged.
		assertEquals(saved, AppSettings.readFile("history.dat", files));
		assertTrue(exported.exists());
	}

	@Test
	public void emptyListAndSwitching() throws Exception {
		favoriteHistory history = open(1);
		// An empty history shows a toast when the screen opens.
		assertEquals("历史记录似乎空空如也", ShadowToast.getTextOfLatestToast());
		menu(history, history.findViewById(R.id.actionbar_menu), R.id.action_fav);
		// The favorites menu item starts the same screen with isHistory 0 and finishes this one.
		assertEquals(0, shadowOf(history).getNextStartedActivity().getIntExtra("isHistory", 0));
		assertTrue(history.isFinishing());
	}
}
