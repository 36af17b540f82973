/*
 * Shows one web page inside this activity. onCreate reads stored settings from the app files
 * directory, picks the left or right menu buttons, sets up the WebView and cookies for the host of
 * the "url" extra, then loads that URL. A WebViewClient routes link taps: some in-site pages load
 * in place, index and list pages close the activity, image links open showimage and other http
 * links open openoutside. A WebChromeClient drives the progress bar and records history. The
 * reloading flag is shared by both clients, the menu actions and the error dialog, and it decides
 * whether the progress bar restarts; menuAlpha carries the menu buttons' fade state from one
 * scroll event to the next.
 */
package com.cl.newt66y;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import http.scroolWebView;

import java.io.File;

import unnamed.AppSettings;

public class openthread extends Activity {
	public ProgressBar progressBar;
	public File appDir;

	public PopupWindow menuPopup;// 上方弹出的菜单
	public ImageButton menuButton;
	public ImageButton menuBackButton;

	/**
	 * Scroll position where the current upward reveal of the buttons started; it is reset to 0
	 * near the top, and a value above 400 allows the fade-out step.
	 */
	public float lastScrollY;// 滚动的坐标差
	/**
	 * Alpha read back from menuButton after each scroll event (50 is dim, 255 is fully shown); it
	 * is first seeded from the intent extra.
	 */
	public int menuAlpha;// 按钮透明度缓存
	public String nightMode;

	/**
	 * Set true when a page reaches 100% or a reload is asked for, and false when a link leaves
	 * this page; onProgressChanged shows the bar again only while this is true.
	 */
	public boolean reloading;// 是否以刷新网页的方式重载页面

	public LinearLayout searchLayout;
	public EditText searchText;
	public scroolWebView webView;
	/**
	 * Host of the launch URL, used to classify links and to target cookies; it is replaced by "**"
	 * in saved history and favorite URLs.
	 */
	public String host;

	public String url;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is removed from its container before destroy() so it is no longer attached
		// to the view tree.
		RelativeLayout mWebContainer = ((RelativeLayout) findViewById(R.id.mWebContainer));
		mWebContainer.removeAllViews();
		webView.destroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get);
		appDir = getFilesDir();

		// 从内部存储读取参数
		nightMode = AppSettings.readSetting(appDir, "nightMode");

		// 判断是否放在左边
		if (AppSettings.readSetting(appDir, "actionbarButtonFloatLeft").equals("1")) {
			// A setting value of "1" selects the left-hand buttons and hides the default
			// right-hand menubutton.
			this.menuButton = (ImageButton) this
					.findViewById(R.id.menubuttonLeft);
			this.menuBackButton = (ImageButton) this
					.findViewById(R.id.menubuttonbackLeft);
			this.findViewById(R.id.menubutton)
					.setVisibility(View.GONE);
			this.menuButton.setVisibility(View.VISIBLE);
		} else {
			this.menuButton = (ImageButton) this.findViewById(R.id.menubutton);
			this.menuBackButton = (ImageButton) this
					.findViewById(R.id.menubuttonback);
		}
		onConfigurationChanged(getResources().getConfiguration());

		Intent intent = getIntent();// 获取已有的intent对象

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		this.searchLayout = (LinearLayout) findViewById(R.id.searchbar);
		this.searchText = (EditText) findViewById(R.id.searchText);

		// 设置菜单按钮透明度
		this.menuBackButton.setVisibility(View.VISIBLE);// 启动以后显示返回按钮
		// Any non-zero extra means the caller had dimmed its buttons; it is set to 50 rather than
		// copied, because the scroll logic treats 50 as the dim state.
		this.menuAlpha = intent.getIntExtra("currentMenuAlpha", 0);
		System.out.println(this.menuAlpha);

		if (this.menuAlpha != 0) {
			// 如果传递过来的状态是暗状态，则默认设置为50%的透明度
			this.menuAlpha = 50;
			this.menuButton.setImageAlpha(50);
			this.menuBackButton.setImageAlpha(this.menuAlpha);
		}

		if (AppSettings.readSetting(appDir, "keepscreenon").equals("1"))// 保持屏幕常亮
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// An empty value means no saved zoom; otherwise it is parsed as a percentage further down.
		String webTextZoom = AppSettings.readSetting(appDir, "webtextzoom");// 读取文字缩放倍数

		url = intent.getStringExtra("url");
		host = Uri.parse(url).getHost();

		webView = (scroolWebView) this.findViewById(R.id.webView1);
		// Mode 1 writes the setting cookies before the first load, so they depend on host having
		// been set on the line above.
		setupCookies(webView.getContext(), 1, appDir);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setBlockNetworkImage(
				AppSettings.readSetting(appDir, "dispic").equals("1"));// 根据设置屏蔽网络图片

		// 返回按键长按，回到顶部
		this.menuBackButton
				.setOnLongClickListener(new ImageButton.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						Toast.makeText(openthread.this.getBaseContext(), "返回顶部",
								Toast.LENGTH_SHORT).show();
						webView.scrollTo(0, 0);
						return true;
					}
				});

		// 执行夜间模式等操作
		AppSettings.applyNightMode(this.nightMode, getWindow(), webView,
				this.menuButton, this.menuBackButton, this.progressBar,
				getResources());

		// 设置字体缩放比例
		if (!webTextZoom.equals(""))
			webView.getSettings().setTextZoom(Integer.parseInt(webTextZoom));

		// 允许https页面显示http图片，不加载http脚本
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		// The bar animates from the first request; onProgressChanged hides it at 100.
		startProgressAnimation();
		webView.loadUrl(url);
		// 重写webview，防止直接打开浏览器
		WebViewClient viewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 检查是否执行切换操作
				if (nightMode != AppSettings.readSetting(appDir, "nightMode")) {
					nightMode = AppSettings.readSetting(appDir, "nightMode");
					AppSettings.applyNightMode(nightMode, getWindow(), webView,
							menuButton, menuBackButton, progressBar,
							getResources());
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Replaces the failed page with an inline error text and offers a retry dialog.
				showErrorDialog(webView, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent;
				if (url.indexOf(host) > 0) {
					// 链接包含.php时重新同步cookie
					if (url.indexOf(".php") > 0)
						setupCookies(webView.getContext(), 0, null);

					// These list pages close the viewer with a slide-out animation; returning true
					// keeps the WebView from loading them.
					if (url.indexOf("index.php") > 0
							|| url.indexOf("thread0806.php") > 0) {
						reloading = false;
						finish();
						overridePendingTransition(R.anim.no_animation,
								R.anim.slide_out_from_right);
						return true;
					} else if (url.indexOf("#frombanner") > 0) {
						reloading = false;
						menuShow(menuButton);
						return true;
					} else
						return false;
				} else if (url.indexOf("action=image&url=") > 0) {
					reloading = false;
					intent = new Intent(openthread.this, showimage.class);
					intent.putExtra("url", url);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				} else if (url.indexOf(host) >= 0 || !url.contains("http"))
					return false;
				else {
					reloading = false;
					intent = new Intent(openthread.this, openoutside.class);
					intent.putExtra("url", url);
				}

				// Only the image and outside branches reach here, and both have built an intent.
				startActivity(intent);
				return true;
			}

		};
		webView.setWebViewClient(viewClient);

		WebChromeClient chromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Setting reloading at 100% means the next in-site page load, which leaves the
				// flag untouched, brings the bar back.
				if (newProgress == 100) {
					reloading = true;
					progressBar.setVisibility(View.INVISIBLE);// 关闭
				} else {
					if (progressBar.getVisibility() == View.INVISIBLE
							&& reloading) {
						progressBar.setVisibility(View.VISIBLE);
						startProgressAnimation();// 重开
					}
				}

				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (title == null)
					title = "";

				// Only .html or read.php pages whose title contains the site name are logged; the
				// site suffix and host are stripped from the title.
				if ((view.getUrl().contains(".html") || view.getUrl().contains(
						"read.php"))
						&& title.contains("草榴")) {
					String txt = title.replaceAll(
							"( 草榴社區|" + host + ")", "");
					String url = view.getUrl().replace(host, "**");
					AppSettings.addHistory(appDir, txt, url);
				}
				super.onReceivedTitle(view, title);
			}

		};
		webView.setWebChromeClient(chromeClient);

		// Read once, so changing this setting only takes effect the next time the activity is
		// opened.
		final String autoHide = AppSettings.readSetting(appDir,
				"actionbarButtonAutoHide");

		// 设置滚动时候对菜单的遮罩
		webView.setOnCustomScroolChangeListener(new scroolWebView.OnCustomScroolChangeListener() {
			@Override
			public void onCustomScroolChange(int l, int t, int oldl, int oldt) {
				if (autoHide.equals("1")) {
					// Near the top and not dimmed, alpha is 255 − 0.65·t with a floor of 50; t=200
					// gives 125, and t=400 gives −5, which becomes 50.
					if ((t <= 400) && (menuAlpha != 50)) {
						// 如果拉动到顶部，则显示
						// 注意这时只有在没有隐藏按钮情况下，才这样操作
						// 根据最高点计算比例为0.65
						double alpha = 255 - 0.65 * t;
						menuButton.setImageAlpha(alpha > 50 ? (int) alpha : 50);
						menuBackButton.setImageAlpha((alpha > 50 ? (int) alpha
								: 50));
						lastScrollY = 0;
					}
					// Scrolling up: when alpha sits at 50 or 255, the reveal is anchored at oldt,
					// then alpha rises 0.65 per pixel and is clamped to 50–255. With menuAlpha 50,
					// oldt 1000 and t 900, alpha is 50+65=115.
					if ((oldt > t) && (t > 0)) {
						// 如果向上拉动则逐渐显示（但是最大到原有值），初始值50
						if (menuAlpha == 50 || menuAlpha == 255)
							lastScrollY = oldt;
						int alpha = (int) (menuAlpha + 0.65 * (lastScrollY - t));
						if (alpha < menuAlpha)
							alpha = menuAlpha;
						menuButton.setImageAlpha(alpha < 255 ? (alpha > 50 ? alpha
								: 50)
								: 255);// 50-255
						menuBackButton
								.setImageAlpha(alpha < 255 ? (alpha > 50 ? alpha
										: 50) : 255);
					}

					// Scrolling down after a reveal that started below 400 lowers alpha by 0.65
					// per pixel past lastScrollY; it is capped at menuAlpha and floored at 50.
					if ((lastScrollY > 400) && (t > oldt)
							&& (menuAlpha != 50)) {
						// 如果正在显示菜单中，要往下拉（按恢复到50%）的话
						int alpha = (int) (menuAlpha - 0.65 * (t - lastScrollY));
						if (alpha > menuAlpha)
							alpha = menuAlpha;
						menuButton.setImageAlpha(alpha > 50 ? alpha : 50);
						menuBackButton.setImageAlpha(alpha > 50 ? alpha : 50);
					}

					// 赋予缓存
					menuAlpha = menuButton.getImageAlpha();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through WebView history first and closes the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();// 返回上一页面
				return true;
			} else {// 否则关闭当前页面
				finish();
				overridePendingTransition(R.anim.no_animation,
						R.anim.slide_out_from_right);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 点击menu键后的事件
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU)
			menuShow(menuButton);

		return super.onKeyUp(keyCode, event);
	}

	// 在按钮上方弹出菜单
	public void menuShow(View v) {
		// Each call builds a new popup; it stays focusable so a tap outside can close it.
		final View menuView = View.inflate(this, R.layout.menu_openthread, null);
		// 创建popupwindow
		this.menuPopup = new PopupWindow();
		menuPopup.setContentView(menuView);
		menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setFocusable(true);
		menuPopup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.menucorner));// 设置背景
		// Measuring with UNSPECIFIED gives the menu's height before it is shown. A negative
		// yOffset lifts the dropdown above the anchor: an anchor of 100 and a menu of 400 give
		// −(100+400+25) = −525.
		menuView.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
				0, View.MeasureSpec.UNSPECIFIED));
		final int xOffset = 0;
		final int yOffset = -(v.getHeight() + menuView.getMeasuredHeight() + v
				.getHeight() / 4);
		menuPopup.showAsDropDown(v, xOffset, yOffset);
	}

	// 返回按钮
	public void menuBack(View v) {
		finish();
		overridePendingTransition(R.anim.no_animation, R.anim.slide_out_from_right);
	}

	/**
	 * Handles popup items by view id and dismisses menuPopup at the end, so menuShow must have
	 * created it first.
	 */
	public void menuItem(View v) {
		Intent intent;
		switch (v.getId()) { // 和点击事件所指定的id进行比对，确定用户点击的哪个item
		case R.id.action_reload:
			this.reloading = true;
			// A JavaScript reload keeps the current page; reloading is set so the progress bar
			// shows again.
			webView.loadUrl("javascript:window.location.reload( true )");
			break;
		case R.id.action_goback:
			if (webView.canGoBack())
				webView.goBack();
			else
				Toast.makeText(openthread.this, "已经是最末页", Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.action_goforward:
			if (webView.canGoForward())
				webView.goForward();
			else
				Toast.makeText(openthread.this, "已经是最前页", Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.action_setzoom:
			showZoomDialog();
			break;
		case R.id.action_settings:
			// Request code 1; onActivityResult checks only resultCode, which must also be 1.
			startActivityForResult(new Intent(this, settings.class), 1);
			break;
		case R.id.action_exit:
			// CLEAR_TOP together with the EXIT extra goes back to MainFragment above the rest of
			// the stack.
			intent = new Intent(getApplicationContext(), MainFragment.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			break;
		case R.id.action_openwithother:
			// Puts the "mainurl" setting in place of the host before handing the link to an
			// outside app.
			Uri openUri = Uri.parse(webView.getUrl().replace(host, AppSettings.readSetting(appDir, "mainurl")));
			intent = new Intent(Intent.ACTION_VIEW, openUri);

			String title = getString(R.string.action_openwithother);
			Intent chooser = Intent.createChooser(intent, title);
			startActivity(chooser);
			break;
		case R.id.action_favadd:
			// The favorite is stored in the same form as history: stripped title and "**" in place
			// of the host.
			String txt = webView.getTitle().replaceAll("( 草榴社區|" + host + ")", "");
			String url = webView.getUrl().replace(host, "**");
			AppSettings.addFavorite(appDir, txt, url);
			Toast.makeText(this, "收藏成功", Toast.LENGTH_LONG).show();
		default:
			break;
		}
		// 关闭菜单
		this.menuPopup.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only image blocking is applied again here; other settings are picked up at page start or
		// on the next launch.
		if (resultCode == 1) {
			webView.getSettings().setBlockNetworkImage(
					AppSettings.readSetting(appDir, "dispic").equals("1"));
		}
	}

	public final void showErrorDialog(final WebView view, String description,
			final String url) {
		// The failing URL is used as both base and history URL, so going back and "刷新" refer to
		// the page that failed.
		view.stopLoading();
		view.loadDataWithBaseURL(url, "糟糕！加载出错了<br><br>" + description,
				"text/html", "UTF-8", url);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("糟糕！无法载入页面");
		alertDialog.setMessage(description);
		alertDialog.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});
		alertDialog.setNegativeButton("刷新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry sets reloading so the progress bar reappears for the new load.
						reloading = true;
						view.loadUrl(url);
					}
				});
		alertDialog.create().show();
	}

	// 带参数
	public void searchBar(View v) {
		switch (v.getId()) { // 和点击事件所指定的id进行比对，确定用户点击的哪个item
		case R.id.action_search:
			this.searchLayout.setVisibility(View.VISIBLE);
			// Focus is requested first; the keyboard is shown 100 ms later, after the bar has
			// become visible.
			searchText.requestFocus();

			// 打开
			searchText.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) searchText
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(searchText, 0);
				}
			}, 100);

			// 关闭菜单
			this.menuPopup.dismiss();

			// 设置菜单按钮的可见性
			menuButton.setVisibility(View.GONE);
			menuBackButton.setVisibility(View.GONE);
			break;
		case R.id.action_search_close:
			// Check if no view has focus:
			View focusView = getCurrentFocus();
			if (focusView != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						focusView.getWindowToken(), 0);
			}
			this.searchLayout.setVisibility(View.GONE);
			webView.clearMatches();
			// 设置菜单按钮的可见性
			menuButton.setVisibility(View.VISIBLE);
			menuBackButton.setVisibility(View.VISIBLE);
			break;
		case R.id.action_search_start:
			// Highlights every match; action_search_previous steps backward through those matches.
			webView.findAllAsync(searchText.getText().toString());
			break;
		case R.id.action_search_previous:
			webView.findNext(false);
			break;
		default:
			break;
		}
	}

	public final void showZoomDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);

		// 1.得到LayoutInflater对象： LayoutInflater mInflater LayoutInflater.from(this);
		// 2.调用LayoutInflater对象的inflate()方法： mInflater.inflate()

		AlertDialog.Builder builder;
		// 3.加载进来的那个View对象
		View myView = inflater.inflate(R.layout.activity_setzoom, null);
		// 4.对View内部的组件再进行操作
		builder = new AlertDialog.Builder(openthread.this);
		final Button button1 = (Button) myView.findViewById(R.id.button1);
		final Button button2 = (Button) myView.findViewById(R.id.button2);
		final Button button3 = (Button) myView.findViewById(R.id.button3);

		button1.setOnTouchListener(new Button.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Each tap lowers the zoom by 5 (100 becomes 95) and updates the label;
					// returning false lets normal click handling continue.
					int toSetZoom = webView.getSettings().getTextZoom() - 5;
					webView.getSettings().setTextZoom(toSetZoom);
					button2.setText("默认 (" + toSetZoom + ")");
				}
				return false;
			}
		});

		button2.setText("默认 (" + webView.getSettings().getTextZoom() + ")");
		button2.setOnTouchListener(new Button.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Resets the zoom to 100 right away; the change is only kept for this session
					// until "保存设定" is pressed.
					webView.getSettings().setTextZoom(100);
					button2.setText("默认 (100)");
				}
				return false;
			}
		});

		button3.setOnTouchListener(new Button.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Raises the zoom by 5 per tap, with no upper limit in this code.
					int toSetZoom = webView.getSettings().getTextZoom() + 5;
					webView.getSettings().setTextZoom(toSetZoom);
					button2.setText("默认 (" + toSetZoom + ")");
				}
				return false;
			}
		});
		// 5.设置View，并完成Dialog的创建
		builder.setView(myView);
		// The zoom is already applied live, so this button only closes the dialog.
		builder.setNeutralButton("预览", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton("保存设定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the current zoom as "webtextzoom", which onCreate reads on the
						// next launch.
						AppSettings.writeSetting(
								appDir,
								"webtextzoom",
								webView.getSettings().getTextZoom() + "");
						Toast.makeText(openthread.this.getBaseContext(),
								"保存成功", Toast.LENGTH_SHORT).show();
					}
				}).create();
		builder.show();
	}

	// 开始动画
	public final void startProgressAnimation() {
		// A 20-second linear sweep from 0 to 1000; it is timed, not tied to real load progress,
		// and is hidden when progress reaches 100.
		ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress",
				0, 1000);
		animator.setDuration(20000);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}

	// 设置网站cookie，setCookies为1时写入设置项
	public final void setupCookies(Context context, int setCookies, File filesDir) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// Only mode 1 reads settings, so the other modes can pass null for filesDir; all three
		// cookies are set on host.
		if (setCookies == 1) {
			cookieManager.setCookie(host, "ismob=1");
			cookieManager.setCookie(host,
					"hiddenface=" + AppSettings.readSetting(filesDir, "disavatar"));
			cookieManager.setCookie(host,
					"cssNight=" + AppSettings.readSetting(filesDir, "nightMode"));
		}

		// Flushes the cookie changes through the legacy sync manager created at the top of the
		// method.
		CookieSyncManager.getInstance().sync();
	}
}
