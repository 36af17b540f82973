/*
 * Robolectric tests cover the news page at pager position 1 of MainFragment. That page fetches
 * pages of thread rows, caches scaled pictures under NewsImages and ends the list with a footer
 * row. Tests point the "privateurl" setting at a forum address before launch. They then poll with
 * LaunchTest.waitFor, since the loads finish off the main thread. Helpers find the fragment by its
 * pager tag, scroll to trigger paging and read the text of bound rows. Paging, picture scaling,
 * removal of old files, refresh, the on-destroy cache and fetch failure are each checked.
 */
package com.cl.newt66y;

import static com.cl.newt66y.LaunchTest.waitFor;
import static com.cl.newt66y.LaunchTest.waitForThreadsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppSettings;
import unnamed.NewsFragment;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();
	public final File images = new File(files, "NewsImages");

	/**
	 * Finds the fragment by the tag FragmentPagerAdapter gives each item: "android:switcher:" plus
	 * the pager id, ":" and the position. This only works once setup has attached page 1.
	 */
	public static NewsFragment news(MainFragment activity) {
		return (NewsFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.content + ":1");
	}

	/**
	 * Scrolls far past any content so the last row comes into view. It then idles the main looper
	 * so that scroll listeners and posted layout run before the caller checks anything.
	 */
	public static void scrollToBottom(NewsFragment news) {
		news.recyclerView.scrollBy(0, 100000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row is scrolled to first because findViewHolderForAdapterPosition returns null for a row
	 * that is not laid out. In that case the next line would throw a NullPointerException.
	 */
	public static String text(NewsFragment news, int position, int id) {
		news.recyclerView.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView.ViewHolder holder = news.recyclerView.findViewHolderForAdapterPosition(position);
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}

	/** The first page, then the second one by scrolling to the bottom. */
	public static void loadTwoPages(NewsFragment news) throws InterruptedException {
		// The first page holds 10 rows. After one scroll to the bottom, newsItems reaches 20 and
		// loadingMore clears.
		waitFor(() -> news.adapter.getItemCount() == 10);
		scrollToBottom(news);
		waitFor(() -> news.newsItems.size() == 20 && !news.loadingMore);
	}

	public MainFragment open() {
		// Sets the address the fragment fetches from. failedFetchToasts launches without it and
		// the fetch fails.
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		return Robolectric.buildActivity(MainFragment.class).setup().get();
	}

	@Test
	public void pagesPicturesAndRows() throws Exception {
		File stale = new File(images, "stale");
		AppSettings.writeFile("NewsImages/stale", "old", files);
		// Dates the file 15 days back (15 * 24 * 3600 * 1000 ms). The cleanup at start then treats
		// it as old and deletes it.
		stale.setLastModified(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);

		MainFragment activity = open();
		NewsFragment news = news(activity);
		waitFor(() -> news.adapter.getItemCount() == 10);
		assertFalse(stale.exists());
		assertEquals("周末骑行路线分享", text(news, 0, R.id.recommend_title));
		assertEquals("bikeman 2026-12-16 20:15", text(news, 0, R.id.recommend_info));
		assertEquals("35回帖", text(news, 0, R.id.recommend_infoRight));
		assertFalse(news.swipeRefreshLayout.isRefreshing());

		// 14 pictures on the first page, each scaled to just cover its box: 1200x600 in a 320 px
		// wide row (box 320x200) becomes 400x200, 300x400 in a third of it (box 106x66) 106x141
		waitFor(() -> images.list() != null && images.list().length == 14);
		// Picture files are named by AppSettings.urlToFileName of the picture URL, so the test can
		// find the file for a given picture.
		File wide = new File(images, AppSettings.urlToFileName("https://img.forum.example/pic/1200x600/1001-0.png"));
		waitFor(wide::exists);
		assertEquals(400, BitmapFactory.decodeFile(wide.getPath()).getWidth());
		assertEquals(200, BitmapFactory.decodeFile(wide.getPath()).getHeight());
		File small = new File(images, AppSettings.urlToFileName("https://img.forum.example/pic/300x400/1002-0.png"));
		assertEquals(106, BitmapFactory.decodeFile(small.getPath()).getWidth());
		assertEquals(141, BitmapFactory.decodeFile(small.getPath()).getHeight());

		// Paging runs 10 rows, then 20 after the first bottom scroll, then 22 when the last page
		// adds only 2. pageIndex reads 1 at that point.
		scrollToBottom(news);
		waitFor(() -> news.newsItems.size() == 20 && !news.loadingMore);
		assertEquals(20, news.adapter.getItemCount());
		scrollToBottom(news);
		waitFor(() -> news.newsItems.size() == 22 && !news.loadingMore);
		assertEquals(1, news.pageIndex);
		scrollToBottom(news);
		// With no further pages, one footer row of item type 101 is added at position 22, reading
		// "- 没有更多了 -". A further scroll adds nothing, so the count stays at 23.
		assertEquals(23, news.adapter.getItemCount());
		assertEquals(101, news.adapter.getItemType(22));
		assertEquals("- 没有更多了 -", text(news, 22, R.id.footer_title));
		scrollToBottom(news);
		assertEquals(23, news.adapter.getItemCount());

		// a row opens its thread
		news.recyclerView.findViewHolderForAdapterPosition(21).itemView.performClick();
		// Clicking row 21 starts openthread with a "url" extra: the forum address plus that row's
		// htm_data path.
		Intent thread = shadowOf(activity).getNextStartedActivity();
		assertEquals(openthread.class.getName(), thread.getComponent().getClassName());
		assertEquals("https://www.forum.example/htm_data/8/1022.html", thread.getStringExtra("url"));

		// a view bound again before its older picture is read shows only the newer one
		String big = "https://img.forum.example/big.png";
		// Stores a 2000x2000 PNG under the cache name of big, so both loads below find a file on
		// disk before the same view is bound twice.
		try (FileOutputStream out = new FileOutputStream(new File(images, AppSettings.urlToFileName(big)))) {
			Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView reused = new ImageView(activity);
		news.loadImageInto(reused, big);
		news.loadImageInto(reused, "https://img.forum.example/pic/1200x600/1001-0.png");
		// waitForThreadsOf waits for the threads named after the fragment to finish before the
		// drawable is read.
		waitForThreadsOf("NewsFragment");
		// Only the later picture, 400 px wide, may end up in the view, even though the larger
		// one's load was started first.
		assertEquals(400, ((BitmapDrawable) reused.getDrawable()).getBitmap().getWidth());

	}

	@Test
	public void pullToRefreshStartsAgain() throws Exception {
		MainFragment activity = open();
		NewsFragment news = news(activity);
		loadTwoPages(news);

		// The refresh listener is a private field of SwipeRefreshLayout. It is read through
		// reflection so onRefresh can be called the way a pull gesture would.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(news.swipeRefreshLayout)).onRefresh();
		// A refresh drops the loaded rows and reloads only the first page, 10 rows. pageIndex then
		// reads 10.
		waitFor(() -> news.adapter.getItemCount() == 10);
		assertEquals(10, news.pageIndex);
	}

	@Test
	public void cacheIsWrittenOnDestroyAndUsedOnce() throws Exception {
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		ActivityController<MainFragment> controller = Robolectric.buildActivity(MainFragment.class).setup();
		NewsFragment news = news(controller.get());
		waitFor(() -> news.adapter.getItemCount() == 10);
		// needNewsCache set to "1" asks for the row list to be saved when the activity is
		// destroyed. After destroy, newsCache.dat exists and the flag reads "0".
		AppSettings.writeSetting(files, "needNewsCache", "1");
		controller.pause().stop().destroy();
		assertTrue(new File(files, "newsCache.dat").exists());
		assertEquals("0", AppSettings.readSetting(files, "needNewsCache"));

		AppSettings.writeSetting(files, "privateurl", "");
		// The new activity has 10 rows right after setup, with no wait for a fetch, and
		// newsCache.dat is then gone. So the cache is read during setup and used once.
		NewsFragment cached = news(Robolectric.buildActivity(MainFragment.class).setup().get());
		assertEquals(10, cached.adapter.getItemCount());
		assertFalse(new File(files, "newsCache.dat").exists());
	}

	@Test
	public void failedFetchToasts() throws Exception {
		// privateurl is not written here, so the fetch fails. The toast "获取资源失败" appears, no rows
		// are added and the refresh spinner stops.
		AppSettings.writeSetting(files, "dispic", "1");
		NewsFragment news = news(Robolectric.buildActivity(MainFragment.class).setup().get());
		waitFor(() -> ShadowToast.showedToast("获取资源失败"));
		assertEquals(0, news.adapter.getItemCount());
		assertFalse(news.swipeRefreshLayout.isRefreshing());
	}

	@Test
	public void noPicturesWhenDisabled() throws Exception {
		AppSettings.writeSetting(files, "dispic", "1");
		NewsFragment news = news(open());
		// Keeps the start and count of the latest onItemRangeInserted call.
		int[] inserted = new int[2];
		news.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onItemRangeInserted(int start, int count) { inserted[0] = start; inserted[1] = count; }
		});
		loadTwoPages(news);
		// the next page is announced as rows 11 to 19, row 10 held the footer
		assertEquals(20, inserted[0] + inserted[1]);
		// the row that held the loading footer now shows the next thread
		assertEquals("今日份早餐", text(news, 10, R.id.recommend_title));
		// With dispic "1" no picture is stored, so NewsImages is either absent or empty.
		assertTrue(images.list() == null || images.list().length == 0);
	}

	@Test
	public void doubleTapOnTabReloads() throws Exception {
		MainFragment activity = open();
		NewsFragment news = news(activity);
		loadTwoPages(news);
		// Selecting tab 0 a second time while it is already selected starts a refresh. The spinner
		// shows, then the list goes back to 10 rows.
		com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.my_tabs);
		tabs.getTabAt(0).select();
		tabs.getTabAt(0).select();
		assertTrue(news.swipeRefreshLayout.isRefreshing());
		waitFor(() -> news.adapter.getItemCount() == 10);
	}
}
