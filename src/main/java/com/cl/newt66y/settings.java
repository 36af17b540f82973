/*
 * Runs the settings screen. Each switch shows a stored "1"/"0" value read through
 * unnamed.AppSettings from filesDir and writes the new value back when clicked. The spinner stores
 * which app address to use. One layout row opens a dialog that estimates the size of three cache
 * locations and can delete them. onCreate does all the wiring, and the listeners it creates share
 * the final filesDir and view references. getFolderSize and deleteRecursive serve
 * CacheButtonListener and its dialog buttons.
 */
package com.cl.newt66y;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class settings extends Activity {

	/**
	 * Static bridge to displayToast on the given activity, so the inner listener classes can show
	 * a toast through their stored activity reference.
	 */
	public static void showToast(settings globalActivity, String toast) {
		globalActivity.displayToast(toast);
	}

	// ActionBar关闭按钮
	public void actionbarClose(View v) {
		finish();
	}

	/**
	 * Depth-first: every child is deleted before the directory itself is reached.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		// 递归删除文件、文件夹
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isFile()) {
				fileOrDirectory.delete();
			} else if (fileOrDirectory.isDirectory()) {
				File[] files = fileOrDirectory.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteRecursive(files[i]);
				}
			}
			// Reached for both files and directories; a directory gets here only after the loop
			// has emptied it, because File.delete does not remove a non-empty directory.
			fileOrDirectory.delete();
		}
	}

	/**
	 * Returns 0 for a missing path, otherwise the sum of length() over every regular file below
	 * it, recursing into subdirectories; directory entries themselves add nothing.
	 */
	public Long getFolderSize(File file) {
		/* 递归计算文件夹大小 */
		if (file.exists() == false)
			return 0L;

		long size = 0;
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + getFolderSize(fileList[i]);
			} else {
				size = size + fileList[i].length();
			}
		}

		return size;
	}

	public final void displayToast(final String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Holds the three cache locations chosen in onCreate; the nested dialog listeners measure and
	 * delete exactly these, so both always act on the same set.
	 */
	class CacheButtonListener implements View.OnClickListener {

		private File webViewCache;
		private File cacheDir;
		private File newsImagesDir;
		private settings activity;

		public CacheButtonListener(settings activity, File webViewCache, File cacheDir, File newsImagesDir) {
			this.activity = activity;
			this.webViewCache = webViewCache;
			this.cacheDir = cacheDir;
			this.newsImagesDir = newsImagesDir;
		}

		public void onClick(View v) {
			// Long division truncates: 3,000,000 bytes / 1024 = 2929, then / 1024 = 2, so 2 MB is
			// shown; anything under 1 MiB shows 0.
			Long size = (getFolderSize(webViewCache) + getFolderSize(cacheDir)
					+ getFolderSize(newsImagesDir)) / 1024 / 1024;
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setTitle("清理缓存");
			builder.setMessage("小草APP会自动管理缓存，该功能仅推荐在闪存空间严重不足时使用\n\n预计可清理缓存：" + size + "MB");
			// The positive button is the do-nothing choice; clearing sits on the neutral button.
			builder.setPositiveButton("取消", new CacheCancelListener());
			builder.setNeutralButton("清理", new CacheClearListener());
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		class CacheClearListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface v, int which) {
				deleteRecursive(webViewCache);
				deleteRecursive(cacheDir);
				deleteRecursive(newsImagesDir);
				// Toasts through the activity captured at construction, since this listener is not
				// itself a Context.
				showToast(activity, "清理缓存成功");
			}

		}

		class CacheCancelListener implements DialogInterface.OnClickListener {

			/**
			 * Left empty; the AlertDialog closes by itself after any button click.
			 */
			public void onClick(DialogInterface v, int which) {
			}

		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
		actionbar_title.setText("软件设置");

		// Captured as final so every anonymous listener below can pass it to
		// readSetting/writeSetting.
		final File filesDir = getFilesDir();

		final Switch useSSL = (Switch) findViewById(R.id.useSSL);
		// Only the exact string "1" counts as on; any other stored value, including an empty one,
		// shows the switch off.
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "useSSL"))) {
			useSSL.setChecked(true);
		} else
			useSSL.setChecked(false);
		// Uses click listeners rather than a checked-change listener, so the setChecked calls
		// above do not trigger a write.
		useSSL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				if (useSSL.isChecked())
					unnamed.AppSettings.writeSetting(filesDir, "useSSL", "1");
				else
					unnamed.AppSettings.writeSetting(filesDir, "useSSL", "0");
			}
		});

		final Switch disavatarSwitch = (Switch) findViewById(R.id.switch3);
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "disavatar"))) {
			disavatarSwitch.setChecked(true);
		} else
			disavatarSwitch.setChecked(false);
		disavatarSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				CookieManager cookieManager;
				// Besides storing the flag, sets the hiddenface cookie to 1 or 0 for the address
				// stored under "privateurl", so pages from that address receive the choice through
				// the cookie.
				if (disavatarSwitch.isChecked()) {
					unnamed.AppSettings.writeSetting(filesDir, "disavatar", "1");
					cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieManager.setCookie(unnamed.AppSettings.readSetting(filesDir, "privateurl"), "hiddenface=1");
				} else {
					unnamed.AppSettings.writeSetting(filesDir, "disavatar", "0");
					cookieManager = CookieManager.getInstance();
					cookieManager.setAcceptCookie(true);
					cookieManager.setCookie(unnamed.AppSettings.readSetting(filesDir, "privateurl"), "hiddenface=0");
				}
			}
		});

		final Switch dispicSwitch = (Switch) findViewById(R.id.switch4);
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "dispic"))) {
			dispicSwitch.setChecked(true);
		} else
			dispicSwitch.setChecked(false);
		dispicSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				// Result code 1 is set on every click, in either direction, telling the calling
				// activity that this setting was touched.
				setResult(1, null);
				if (dispicSwitch.isChecked())
					unnamed.AppSettings.writeSetting(filesDir, "dispic", "1");
				else
					unnamed.AppSettings.writeSetting(filesDir, "dispic", "0");
			}
		});

		final Switch keepScreenOnSwitch = (Switch) findViewById(R.id.switch5);
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "keepscreenon"))) {
			keepScreenOnSwitch.setChecked(true);
		} else
			keepScreenOnSwitch.setChecked(false);
		keepScreenOnSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				if (keepScreenOnSwitch.isChecked())
					unnamed.AppSettings.writeSetting(filesDir, "keepscreenon", "1");
				else
					unnamed.AppSettings.writeSetting(filesDir, "keepscreenon", "0");
			}
		});

		final Switch autoHideSwitch = (Switch) findViewById(R.id.switch6);
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "actionbarButtonAutoHide"))) {
			autoHideSwitch.setChecked(true);
		} else
			autoHideSwitch.setChecked(false);
		autoHideSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				if (autoHideSwitch.isChecked())
					unnamed.AppSettings.writeSetting(filesDir, "actionbarButtonAutoHide", "1");
				else
					unnamed.AppSettings.writeSetting(filesDir, "actionbarButtonAutoHide", "0");
			}
		});

		final Switch floatLeftSwitch = (Switch) findViewById(R.id.switch7);
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "actionbarButtonFloatLeft"))) {
			floatLeftSwitch.setChecked(true);
		} else
			floatLeftSwitch.setChecked(false);
		floatLeftSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				if (floatLeftSwitch.isChecked())
					unnamed.AppSettings.writeSetting(filesDir, "actionbarButtonFloatLeft", "1");
				else
					unnamed.AppSettings.writeSetting(filesDir, "actionbarButtonFloatLeft", "0");
			}
		});

		final Switch trafficWarningSwitch = (Switch) findViewById(R.id.disableTrafficWarning);
		if ("1".equals(unnamed.AppSettings.readSetting(filesDir, "disableTrafficWarning"))) {
			trafficWarningSwitch.setChecked(true);
		} else
			trafficWarningSwitch.setChecked(false);
		trafficWarningSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToast(settings.this, "设置成功");
				if (trafficWarningSwitch.isChecked())
					unnamed.AppSettings.writeSetting(filesDir, "disableTrafficWarning", "1");
				else
					unnamed.AppSettings.writeSetting(filesDir, "disableTrafficWarning", "0");
			}
		});

		final String[] list = getResources().getStringArray(R.array.appAddressSpinText);
		// Stored as an empty string for the first entry and as the decimal index otherwise; when
		// it is empty, setSelection is skipped and the spinner stays on position 0.
		String selectedIndex = unnamed.AppSettings.readSetting(filesDir, "appAddressIndex");

		Spinner spinner = (Spinner) findViewById(R.id.appAdressSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (!selectedIndex.isEmpty())
			spinner.setSelection(Integer.valueOf(selectedIndex));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 你可以直接使用position,它获得的当前你点击位置的索引值
				String storedIndex = unnamed.AppSettings.readSetting(filesDir, "appAddressIndex");
				// An empty value means position 0. When the spinner reports the position already
				// stored (stored "2", position 2), nothing is written and no toast appears.
				int lastIndex = storedIndex.isEmpty() ? 0 : Integer.valueOf(storedIndex);
				if (lastIndex == position)
					return;
				else {
					// Position 0 is written as "" so the default looks the same as never set;
					// choosing 3 writes "3".
					unnamed.AppSettings.writeSetting(filesDir, "appAddressIndex", position == 0 ? "" : String.valueOf(position));
					// The new address is only stored here; the toast asks for a restart because
					// nothing on this screen applies it.
					Toast.makeText(getApplicationContext(), "设置成功：" + list[position] + "，请重启APP", Toast.LENGTH_LONG)
							.show();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// 未选中任何项
			}
		});

		// WebView's disk cache under the app data directory (the parent of filesDir), the app
		// cache directory, and NewsImages under filesDir; these are the three locations measured
		// and cleared.
		File webViewCache = new File(getFilesDir().getParent() + "/app_webview/Cache");
		File cacheDir = getCacheDir();
		File imgDir = new File(getFilesDir() + File.separator + "NewsImages");
		LinearLayout setting_button_cache = (LinearLayout) this.findViewById(R.id.setting_button_cache);
		setting_button_cache.setOnClickListener(new CacheButtonListener(this, webViewCache, cacheDir, imgDir));
	}
}
