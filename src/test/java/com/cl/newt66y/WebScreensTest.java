/*
 * Robolectric tests cover the WebView screens: the board page (openurl), the thread page
 * (openthread), outside links (openoutside), the image viewer (showimage), help and the domain
 * check (verifydomain). Tests start a screen with a "url" extra, then call its WebViewClient and
 * WebChromeClient methods directly, taken from the WebView shadow, to stand in for page events.
 * Routing is checked through the next started Intent. Menus are opened through the screen's public
 * menuShow, and the item is clicked in the latest popup window.
 */
package com.cl.newt66y;

import static com.cl.newt66y.AccountManageTest.press;
import static com.cl.newt66y.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();
	public static final String THREAD = "https://www.forum.example/htm_data/7/1001.html";
	public static final String PICTURE = "https://img.forum.example/pic/1200x600/1001-0.png";
	/**
	 * The image link carries the picture URL as a URL-encoded src parameter. showimage pulls it
	 * back out for its asset page.
	 */
	public static final String IMAGE_LINK = "https://img.forum.example/view.php?action=image&url=1001&src="
			+ URLEncoder.encode(PICTURE);

	/**
	 * Starts a screen through setup with the url extra and a currentMenuAlpha of 200.
	 */
	public static <T extends Activity> T start(Class<T> screen, String url) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("url", url).putExtra("currentMenuAlpha", 200))
				.setup().get();
	}

	/**
	 * Checks that the next started Intent targets screen and returns its url extra. Each call
	 * takes that Intent off the shadow's queue.
	 */
	public static String started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("url");
	}

	/**
	 * The next started Intent must be ACTION_CHOOSER. The Intent it wraps is read from
	 * EXTRA_INTENT.
	 */
	public static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * menuShow is found by reflection because the screen class varies between callers. Its popup
	 * is the application's latest popup window, where the item is clicked.
	 */
	public static void menu(Activity activity, View anchor, int item) throws Exception {
		activity.getClass().getMethod("menuShow", View.class).invoke(activity, anchor);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	public static int color(int id) {
		return RuntimeEnvironment.getApplication().getColor(id);
	}

	public static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	@Test
	public void boardPage() throws Exception {
		// disavatar "1" shows up as a hiddenface=1 cookie on the forum host.
		AppSettings.writeSetting(files, "disavatar", "1");
		String board = "https://www.forum.example/thread0806.php?fid=7";
		openurl page = start(openurl.class, board);
		assertEquals(board, shadowOf(page.webView).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, page.webView.getSettings().getMixedContentMode());
		assertTrue(CookieManager.getInstance().getCookie("www.forum.example").contains("hiddenface=1"));
		assertEquals(50, page.menuButton.getImageAlpha());
		assertEquals(color(R.color.menuButtonLight), page.menuButtonBack.getBackgroundTintList().getDefaultColor());

		// Night mode is read again on each onPageStarted, so changing the setting and raising the
		// event recolours the buttons and the progress bar. "2" gives the night colours and empty
		// gives the light ones.
		AppSettings.writeSetting(files, "nightMode", "2");
		client(page.webView).onPageStarted(page.webView, board, null);
		assertEquals(color(R.color.menuButtonNight), page.menuButton.getBackgroundTintList().getDefaultColor());
		assertEquals(color(R.color.menuIconNight), page.menuButtonBack.getImageTintList().getDefaultColor());
		assertEquals(color(R.color.progressNight), page.progressBar.getProgressTintList().getDefaultColor());
		AppSettings.writeSetting(files, "nightMode", "");
		client(page.webView).onPageStarted(page.webView, board, null);
		assertEquals(color(R.color.menuButtonLight), page.menuButton.getBackgroundTintList().getDefaultColor());
		assertEquals(color(R.color.menuIconLight), page.menuButtonBack.getImageTintList().getDefaultColor());
		assertEquals(color(R.color.progressLight), page.progressBar.getProgressTintList().getDefaultColor());

		// A thread link returns true and opens openthread with that URL and the page's menu alpha,
		// 50. Another board link returns false and loads in place.
		assertTrue(client(page.webView).shouldOverrideUrlLoading(page.webView, THREAD));
		Intent thread = shadowOf(page).getNextStartedActivity();
		assertEquals(THREAD, thread.getStringExtra("url"));
		assertEquals(50, thread.getIntExtra("currentMenuAlpha", 0));
		assertFalse(client(page.webView).shouldOverrideUrlLoading(page.webView, "https://www.forum.example/thread0806.php?fid=8"));

		// A title containing the forum name raises no dialog. The title "Parked domain" shows
		// "无法解析域名".
		shadowOf(page.webView).getWebChromeClient().onReceivedTitle(page.webView, "技术交流 草榴社區");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(page.webView).getWebChromeClient().onReceivedTitle(page.webView, "Parked domain");
		assertEquals("无法解析域名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With no history, going back only shows the toast "已经是最末页".
		menu(page, page.menuButton, R.id.action_goback);
		assertEquals("已经是最末页", ShadowToast.getTextOfLatestToast());
		menu(page, page.menuButton, R.id.action_fav);
		started(page, favoriteHistory.class);
		menu(page, page.menuButton, R.id.action_search);
		assertEquals(View.VISIBLE, page.searchBarLayout.getVisibility());
		page.findViewById(R.id.action_search_close).performClick();
		assertEquals(View.GONE, page.searchBarLayout.getVisibility());
		// Exit starts an Intent with EXIT true. MainScreenTest shows that this extra finishes the
		// main screen.
		menu(page, page.menuButton, R.id.action_exit);
		assertTrue(shadowOf(page).getNextStartedActivity().getBooleanExtra("EXIT", false));

		assertTrue(client(page.webView).shouldOverrideUrlLoading(page.webView, "https://www.forum.example/index.php"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void buttonsFadeOnScroll() {
		// With auto-hide on, scrolling 300 px lowers the menu button alpha to 60 on both screens.
		AppSettings.writeSetting(files, "actionbarButtonAutoHide", "1");
		openurl page = Robolectric.buildActivity(openurl.class, new Intent().putExtra("url", THREAD)).setup().get();
		page.webView.scrollTo(0, 300);
		assertEquals(60, page.menuButton.getImageAlpha());
		openthread thread = Robolectric.buildActivity(openthread.class, new Intent().putExtra("url", THREAD)).setup().get();
		thread.webView.scrollTo(0, 300);
		assertEquals(60, thread.menuBackButton.getImageAlpha());
	}

	@Test
	public void threadPage() throws Exception {
		// dispic "1" blocks network images in the WebView. mainurl sets the host used when the
		// page is opened in another app.
		AppSettings.writeSetting(files, "dispic", "1");
		AppSettings.writeSetting(files, "mainurl", "mirror.forum.example");
		openthread thread = start(openthread.class, THREAD);
		assertTrue(thread.webView.getSettings().getBlockNetworkImage());
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, thread.webView.getSettings().getMixedContentMode());

		shadowOf(thread.webView).getWebChromeClient().onReceivedTitle(thread.webView, "周末骑行路线分享 草榴社區");
		// History entries are joined by "<:separator;>", with the URL's host stored as "**".
		assertTrue(AppSettings.readFile("history.dat", files)
				.startsWith("周末骑行路线分享<:separator;>https://**/htm_data/7/1001.html<:separator;>"));
		menu(thread, thread.menuButton, R.id.action_favadd);
		assertTrue(AppSettings.readFile("favorite.dat", files).contains("<:separator;>https://**/htm_data/7/1001.html<:separator;>"));

		// An image link opens showimage with the link unchanged. A link to another host opens
		// openoutside.
		assertTrue(client(thread.webView).shouldOverrideUrlLoading(thread.webView, IMAGE_LINK));
		assertEquals(IMAGE_LINK, started(thread, showimage.class));
		assertTrue(client(thread.webView).shouldOverrideUrlLoading(thread.webView, "https://elsewhere.example/a"));
		started(thread, openoutside.class);

		thread.showZoomDialog();
		// The zoom dialog's button3 is driven with a raw ACTION_UP touch event. One press followed
		// by the negative button saves webtextzoom as "105".
		View bigger = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.button3);
		bigger.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("105", AppSettings.readSetting(files, "webtextzoom"));

		menu(thread, thread.menuButton, R.id.action_openwithother);
		// Opening in another app puts the mainurl host in place of the page's own host.
		assertEquals("https://mirror.forum.example/htm_data/7/1001.html", chosen(thread).getDataString());
		AppSettings.writeSetting(files, "dispic", "0");
		// onActivityResult reads the picture setting again, so clearing dispic unblocks network
		// images.
		thread.onActivityResult(1, 1, null);
		assertFalse(thread.webView.getSettings().getBlockNetworkImage());

		// A board link from a thread page returns true and finishes the thread page.
		assertTrue(client(thread.webView).shouldOverrideUrlLoading(thread.webView, "https://www.forum.example/thread0806.php?fid=7"));
		assertTrue(thread.isFinishing());
	}

	@Test
	public void outsidePage() throws Exception {
		openoutside outside = start(openoutside.class, IMAGE_LINK);
		assertEquals(IMAGE_LINK, shadowOf(outside.webView).getLastLoadedUrl());
		// The outside page's favorite entry keeps the full link, host included.
		menu(outside, outside.findViewById(R.id.actionbar_menu), R.id.action_favadd);
		assertTrue(AppSettings.readFile("favorite.dat", files).contains("<:separator;>" + IMAGE_LINK + "<:separator;>"));

		// A download link goes straight to a chooser during setup, and the page finishes.
		openoutside download = start(openoutside.class, "https://www.downloads.example/download.php?ref=rmdown");
		assertEquals("https://www.downloads.example/download.php?ref=rmdown", chosen(download).getDataString());
		assertTrue(download.isFinishing());
	}

	@Test
	public void imageSaveShareAndOpen() throws Exception {
		org.robolectric.android.controller.ActivityController<showimage> controller = Robolectric.buildActivity(
				showimage.class, new Intent().putExtra("url", IMAGE_LINK)).setup();
		showimage image = controller.get();
		// The viewer loads the asset image.html with the decoded picture URL as its query.
		assertEquals("file:///android_asset/image.html?" + PICTURE, shadowOf(image.webView).getLastLoadedUrl());
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CLImages");

		// Saving completes asynchronously, so the test waits for its toast. The file lands in
		// DCIM/CLImages with a .png name.
		menu(image, image.findViewById(R.id.actionbar_menu), R.id.action_imageDownload);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("图片已保存至："));
		assertTrue(folder.list()[0].endsWith(".png"));

		// Sharing writes ShareImageTemp.png into that folder and sends it as a content URI under
		// the app's provider authority. Destroying the screen deletes the file.
		menu(image, image.findViewById(R.id.actionbar_menu), R.id.action_imageSent);
		waitFor(() -> shadowOf(image).peekNextStartedActivity() != null);
		Uri shared = chosen(image).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.cl.newt66y.provider", shared.getAuthority());
		assertTrue(shared.getPath().endsWith("/DCIM/CLImages/ShareImageTemp.png"));
		assertTrue(new File(folder, "ShareImageTemp.png").exists());

		// Opening the URL passes the original link, not the picture URL, to openoutside.
		menu(image, image.findViewById(R.id.actionbar_menu), R.id.action_imageOpenUrl);
		assertEquals(IMAGE_LINK, started(image, openoutside.class));
		controller.destroy();
		assertFalse(new File(folder, "ShareImageTemp.png").exists());
	}

	@Test
	public void helpSharesTheApp() {
		help screen = Robolectric.buildActivity(help.class).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf(screen.webView).getLastLoadedUrl());
		assertTrue(client(screen.webView).shouldOverrideUrlLoading(screen.webView, "app://shareApp"));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Uri apk = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", apk.getScheme());
		assertEquals("com.cl.newt66y.provider", apk.getAuthority());
	}

	@Test
	public void domainCheckShowsLoadErrors() {
		verifydomain screen = Robolectric.buildActivity(verifydomain.class).setup().get();
		assertEquals("file:///android_asset/verifydomain.html", shadowOf(screen.webView).getLastLoadedUrl());
		// A load error replaces the page with data ending in the error description.
		client(screen.webView).onReceivedError(screen.webView, -2, "net::ERR_FAILED", "file:///android_asset/verifydomain.html");
		assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.endsWith("net::ERR_FAILED"));
	}
}
