/*
 * Hosts the app's main screen: a ViewPager of four pages with a bottom bar of four tabs, each a
 * layout holding an icon and a label. Swiping reaches showTab through the page listener, and
 * tapping a tab calls showTab and then moves the pager, so the bar and the pager stay in step.
 * showTab first resets every tab with updateTabColors and then highlights the chosen one. The
 * nightMode setting, read from filesDir, chooses the theme and the label colours. The back key
 * must be pressed twice within 2 seconds to exit.
 */
package com.cl.newt66y;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import unnamed.AddressFragment;
import unnamed.AppSettings;
import unnamed.BaseFragment;
import unnamed.IndexFragment;
import unnamed.MyFragment;
import unnamed.NewsFragment;

/**
 * 应用主界面，包含四个按钮，分别跳转到首页、新闻、地址和设置界面。
 *
 */

public class MainFragment extends FragmentActivity implements View.OnClickListener{

	public ViewPager contentPager;
	public View indexLayout, newsLayout, addressLayout, settingLayout;
	public ImageButton indexImage, newsImage, addressImage, settingImage;
	public TextView indexText, newsText, addressText, settingText;
	public MainPagerAdapter pagerAdapter;
	public FragmentManager fragmentManager;
	/**
	 * Static, so it holds the value from the last onCreate; it is assigned before any setting is
	 * read.
	 */
	public static File filesDir;

	public NewsFragment newsFragment;
	public AddressFragment addressFragment;
	public MyFragment settingFragment;

	/**
	 * Time in milliseconds of the last back press that showed the hint; starting at 0 means the
	 * first press always shows it.
	 */
	public long lastBackPress = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// 双击退出
			if (System.currentTimeMillis() - lastBackPress > 2000){
				Toast.makeText(this,"再按一次退出",Toast.LENGTH_SHORT).show();
				lastBackPress = System.currentTimeMillis();
				// Returns without calling super, so this press does not close the activity.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// finish() does not return early; the rest of onCreate still runs and builds the screen
		// before the activity goes away.
		if (getIntent().getBooleanExtra("EXIT",false)){
			finish();
		}

		filesDir = getFilesDir();

		// Any non-empty nightMode value turns on the dark theme; setTheme runs before
		// super.onCreate and setContentView so the inflated views use it.
		if (!AppSettings.readSetting(filesDir,"nightMode").isEmpty()){
			setTheme(R.style.AppThemeDark);
			getWindow().setNavigationBarColor(Color.BLACK);
		}

		// The stored value is a decimal index into appAddressSpinText, e.g. "1" names the second
		// entry; it must parse as an int inside the array's bounds.
		String appAddressIndex = AppSettings.readSetting(filesDir,"appAddressIndex");
		String[] adresses = getResources().getStringArray(R.array.appAddressSpinText);
		if (!appAddressIndex.isEmpty()){
			Toast.makeText(this,"载入内置地址：" + adresses[Integer.valueOf(appAddressIndex)],Toast.LENGTH_LONG).show();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainfragment);
		contentPager = (ViewPager) findViewById(R.id.content);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		// With four pages, a limit of 3 keeps every page alive once it has been created.
		contentPager.setOffscreenPageLimit(3);
		contentPager.setAdapter(pagerAdapter);
		contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		fragmentManager = getSupportFragmentManager();

		// Must run before showTab, which reads the image and text fields this sets.
		bindTabViews();

		showTab(0);
	}

	/**
	 * The FragmentManager calls getItem only for a position it does not already hold; any position
	 * above 2 yields MyFragment.
	 */
	public class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public BaseFragment getItem(int position) {
			switch (position){
				case 0:
					return new IndexFragment();
				case 1:
					return new NewsFragment();
				case 2:
					return new AddressFragment();
				default:
					return new MyFragment();
			}
		}
	}

	/**
	 * Puts all four tabs in the unselected look, with dark icons and the day or night label
	 * colour, so that showTab only has to highlight one.
	 */
	public final void updateTabColors() {
		String nightMode = AppSettings.readSetting(filesDir,"nightMode");

		indexImage.setImageResource(R.drawable.fragment_tabbar_home_dark);
		newsImage.setImageResource(R.drawable.fragment_tabbar_news_dark);
		addressImage.setImageResource(R.drawable.fragment_tabbar_address_dark);
		settingImage.setImageResource(R.drawable.fragment_tabbar_my_dark);

		// Unselected labels use fragmentTextDark by day and fragmentTextNight by night; the
		// selected label in showTab uses fragmentTextLight by day and fragmentTextDark by night.
		int textColor = nightMode.isEmpty() ? R.color.fragmentTextDark : R.color.fragmentTextNight;
		indexText.setTextColor(getResources().getColor(textColor));
		newsText.setTextColor(getResources().getColor(textColor));
		addressText.setTextColor(getResources().getColor(textColor));
		settingText.setTextColor(getResources().getColor(textColor));

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		int selection = 0;

		// An id that is not one of the four tab layouts returns with nothing changed.
		switch (view.getId()){
			case R.id.index_layout:
				selection = 0;
				break;
			case R.id.news_layout:
				selection = 1;
				break;
			case R.id.address_layout:
				selection = 2;
				break;
			case R.id.setting_layout:
				selection = 3;
				break;
			default:
				return;
		}
		showTab(selection);
		// Jumps without animation; if the page changes, the page listener calls showTab again,
		// which is harmless because showTab rebuilds every tab's look from scratch.
		contentPager.setCurrentItem(selection, false);
	}

	/**
	 * Needs setContentView to have run; it routes all four tab layouts to onClick.
	 */
	public final void bindTabViews()
	{
		indexLayout = findViewById(R.id.index_layout);
		newsLayout = findViewById(R.id.news_layout);
		addressLayout = findViewById(R.id.address_layout);
		settingLayout = findViewById(R.id.setting_layout);

		indexImage = (ImageButton) findViewById(R.id.index_image);
		newsImage = (ImageButton) findViewById(R.id.news_image);
		addressImage = (ImageButton) findViewById(R.id.address_image);
		settingImage = (ImageButton) findViewById(R.id.setting_image);

		indexText = (TextView) findViewById(R.id.index_text);
		newsText = (TextView) findViewById(R.id.news_text);
		addressText = (TextView) findViewById(R.id.address_text);
		settingText = (TextView) findViewById(R.id.setting_text);

		indexLayout.setOnClickListener(this);
		newsLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
	}


	// 根据点击切换标签
	public final void showTab(int tab){

		String nightMode = AppSettings.readSetting(filesDir,"nightMode");

		updateTabColors();

		// Tabs 0 to 2 match pager positions 0 to 2; any other value highlights the settings tab.
		switch (tab){
			case 0:
				indexImage.setImageResource(R.drawable.fragment_tabbar_home);
				indexText.setTextColor(nightMode.isEmpty()?getResources().getColor(R.color.fragmentTextLight) : getResources().getColor(R.color.fragmentTextDark));
				break;
			case 1:
				newsImage.setImageResource(R.drawable.fragment_tabbar_news);
				newsText.setTextColor(nightMode.isEmpty()?getResources().getColor(R.color.fragmentTextLight) : getResources().getColor(R.color.fragmentTextDark));
				if (newsFragment == null){
					newsFragment = new NewsFragment();
				}
				break;
			case 2:
				addressImage.setImageResource(R.drawable.fragment_tabbar_address);
				addressText.setTextColor(nightMode.isEmpty()?getResources().getColor(R.color.fragmentTextLight) : getResources().getColor(R.color.fragmentTextDark));
				if (addressFragment == null){
					addressFragment = new AddressFragment();
				}
				break;
			default:
				settingImage.setImageResource(R.drawable.fragment_tabbar_my);
				settingText.setTextColor(nightMode.isEmpty()?getResources().getColor(R.color.fragmentTextLight) : getResources().getColor(R.color.fragmentTextDark));
				if (settingFragment == null){
					settingFragment = new MyFragment();
				}
				break;
		}
	}

}
