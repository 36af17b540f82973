/*
 * Robolectric tests cover the settings screen, which writes each choice straight to AppSettings in
 * the files directory. Each switch toggles its key between "1" and "0". The built-in address
 * spinner stores its position, with position 0 clearing it. The cache button shows the size of
 * NewsImages in a dialog and deletes it on confirmation.
 */
package com.cl.newt66y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();

	@Test
	public void switchesSaveOneAndZero() {
		settings activity = Robolectric.buildActivity(settings.class).setup().get();
		// ids and keys are parallel arrays: the switch at ids[i] writes keys[i]. The key is passed
		// as the assert message, so a failure names the setting.
		int[] ids = {R.id.useSSL, R.id.switch3, R.id.switch4, R.id.switch5, R.id.switch6, R.id.switch7,
				R.id.disableTrafficWarning};
		String[] keys = {"useSSL", "disavatar", "dispic", "keepscreenon", "actionbarButtonAutoHide",
				"actionbarButtonFloatLeft", "disableTrafficWarning"};
		for (int i = 0; i < ids.length; i++) {
			// Each switch starts off, so the first click writes "1" and the second writes "0".
			activity.findViewById(ids[i]).performClick();
			assertEquals(keys[i], "1", AppSettings.readSetting(files, keys[i]));
			activity.findViewById(ids[i]).performClick();
			assertEquals(keys[i], "0", AppSettings.readSetting(files, keys[i]));
		}
		// only the picture switch reports a change to the screen that opened settings
		assertEquals(1, shadowOf(activity).getResultCode());
	}

	@Test
	public void builtInAddressSpinner() {
		settings activity = Robolectric.buildActivity(settings.class).setup().get();
		Spinner spinner = activity.findViewById(R.id.appAdressSpinner);
		// The selection listener runs from posted work, so the looper is idled before the setting
		// is read.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", AppSettings.readSetting(files, "appAddressIndex"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("mirror.forum.example"));
		// Position 0 stores an empty value rather than "0".
		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", AppSettings.readSetting(files, "appAddressIndex"));
	}

	@Test
	public void clearCacheShowsSizeThenDeletes() {
		File picture = new File(files, "NewsImages/cached");
		// The content is 3 * 1024 * 1024 / 2 = 1,572,864 'x' characters plus 2. The dialog reports
		// this as 1MB, so the fraction of a megabyte is dropped.
		AppSettings.writeFile("NewsImages/cached", new String(new char[3 * 1024 * 1024 / 2]).replace('\0', 'x') + "xx", files);
		settings activity = Robolectric.buildActivity(settings.class).setup().get();
		activity.findViewById(R.id.setting_button_cache).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("预计可清理缓存：1MB"));
		// The neutral button clears the cache. The deletion and its toast only happen once the
		// looper is idled.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(picture.exists());
		assertEquals("清理缓存成功", ShadowToast.getTextOfLatestToast());
	}
}
