/*
 * Keeps the app's state as UTF-8 text files under a given directory. Each setting is one file
 * under settings/, and history and favorites are line-based record files where new lines go on
 * top. getHost picks the forum host from those settings and the built-in address array, and
 * applyNightMode colors one screen's views from a stored mode. A missing or unreadable file reads
 * as "", so callers treat "" as unset.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.cl.newt66y.R;
import com.cl.newt66y.openthread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings, files and shared helpers of the app. Each setting is one file under
 * settings/ in the app files directory.
 */
public class AppSettings {

	/**
	 * The key becomes a relative path, so this reads back whatever writeSetting stored under the
	 * same dir and key.
	 */
	public static String readSetting(File dir, String key) {
		return readFile("settings" + File.separator + key, dir);
	}

	public static void writeSetting(File dir, String key, String value) {
		writeFile("settings" + File.separator + key, value, dir);
	}

	// 读取文件，文件不存在时返回空字符串
	public static String readFile(String name, File dir) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return "";
		}
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized once from the length at open time. The loop stops early at end
			// of stream, and the string is built only from the bytes actually read.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	// 写入文件，需要时创建上级目录
	public static void writeFile(String name, String content, File dir) {
		File file = new File(dir, name);
		// mkdirs creates settings/ or any other subfolder on the first write. A failed write is
		// only printed, so callers get no signal.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 图片缓存的文件名：链接的摘要，每个链接一个
	public static String urlToFileName(String url) {
		return sha256(url);
	}

	// 软件密码只保存摘要
	public static String hashPassword(String text) {
		return sha256(text);
	}

	private static String sha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero bytes, so %064x pads back to the full 64 hex digits of
			// the 32-byte digest. For example, a digest starting with byte 0x0a still yields a
			// leading "0a".
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The chosen built-in address when appAddressIndex is set, else the address fetched at launch
	 * (privateurl) without its scheme, else "".
	 */
	public static String getHost(Context context) {
		File dir = context.getFilesDir();
		String index = readSetting(dir, "appAddressIndex");
		if (!index.isEmpty()) {
			// The stored index selects an entry of the built-in address array. For example, "2"
			// gives the third entry.
			return context.getResources().getStringArray(R.array.appAddressSpinText)[Integer.parseInt(index)];
		}
		return readSetting(dir, "privateurl").replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/+$", "");
	}

	// 在新页面打开帖子
	public static void openLink(Activity activity, String url, int menuAlpha) {
		Intent intent = new Intent(activity, openthread.class);
		intent.putExtra("url", url);
		intent.putExtra("currentMenuAlpha", menuAlpha);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.no_animation);
	}

	public static void addHistory(File dir, String title, String url) {
		addRecord("history.dat", dir, title, url);
	}

	public static void addFavorite(File dir, String title, String url) {
		addRecord("favorite.dat", dir, title, url);
	}

	// 一行一条：标题<:separator;>链接<:separator;>加入时间，新的在前
	private static void addRecord(String fileName, File dir, String title, String url) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		String line = title.replace("\n", " ") + "<:separator;>" + url + "<:separator;>" + time + "\n";
		// The whole old file is read and rewritten with the new line in front, so the newest
		// record is always first and each add costs the full file size.
		writeFile(fileName, line + readFile(fileName, dir), dir);
	}

	// 夜间（1）与暗色（2）模式：深色网页背景、黑色导航栏、深色按钮与进度条；其他为默认的浅色
	public static void applyNightMode(String nightMode, Window window, WebView webView, ImageButton menuButton,
			ImageButton backButton, ProgressBar progressBar, Resources resources) {
		// Any other value, including "", takes the light branch. Modes "1" and "2" differ only in
		// the web background shade.
		boolean dark = nightMode.equals("1") || nightMode.equals("2");
		if (dark) {
			webView.setBackgroundColor(Color.parseColor(nightMode.equals("1") ? "#222222" : "#333333"));
			window.setNavigationBarColor(Color.BLACK);
		} else {
			webView.setBackgroundColor(Color.WHITE);
		}
		ColorStateList button = resources.getColorStateList(dark ? R.color.menuButtonNight : R.color.menuButtonLight, null);
		ColorStateList icon = resources.getColorStateList(dark ? R.color.menuIconNight : R.color.menuIconLight, null);
		for (ImageButton view : new ImageButton[] {menuButton, backButton}) {
			view.setBackgroundTintList(button);
			view.setImageTintList(icon);
		}
		progressBar.setProgressTintList(resources.getColorStateList(dark ? R.color.progressNight : R.color.progressLight, null));
		// The track behind the progress reuses the button color list, so it matches the two
		// buttons.
		progressBar.setProgressBackgroundTintList(button);
	}
}
