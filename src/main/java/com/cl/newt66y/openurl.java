/*
 * Shows one forum page in a WebView, started with a "url" extra, and routes in-site links: article
 * links go to AppSettings.openLink, index links close the screen, and a banner anchor opens the
 * menu. A page whose title lacks a fixed marker text, or that fails to load, is replaced by an
 * inline error page with a retry dialog, guarded by the shared pageError flag. reloadPending and
 * the WebChromeClient together decide when the 20-second progress animation restarts. When
 * auto-hide is on, scroll callbacks fade the two floating buttons according to scroll position and
 * direction.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class openurl extends Activity {
	public scroolWebView webView;

	public PopupWindow menuPopup;
	public ImageButton menuButton;
	public ImageButton menuButtonBack;
	public LinearLayout searchBarLayout;
	public EditText searchText;
	public ProgressBar progressBar;
	/**
	 * Current alpha (0-255) of the floating buttons; it starts at 0, or at 50 when the starter
	 * passed any nonzero alpha, and after each auto-hide scroll event it is re-read from
	 * menuButton so the next event starts from what is on screen.
	 */
	public int menuAlpha;
	// 滚动时记录的起始位置
	public float y;
	
	public String url;
	/**
	 * Host of the start URL; a link counts as in-site only when its text contains this host past
	 * the first character, and setupCookies sets its cookies for it.
	 */
	public String host;
	/**
	 * True while an error page and dialog are up, so further errors or title checks don't stack
	 * more dialogs; only the dialog buttons clear it.
	 */
	public boolean pageError;
	public String nightMode;
	public File filesDir;

	/**
	 * When true, the next progress update below 100 shows the progress bar again and restarts its
	 * animation; it is set at 100% and by explicit reloads, and cleared on links this WebView
	 * won't load itself.
	 */
	public boolean reloadPending;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get);
		
		filesDir = this.getFilesDir();
		nightMode = AppSettings.readSetting(filesDir, "nightMode");   
		// 按钮布局：根据设置，在顶部右侧，或在左侧
		if (AppSettings.readSetting(filesDir, "actionbarButtonFloatLeft").equals("1")){
			menuButton = (ImageButton) findViewById(R.id.menubuttonLeft);
			menuButtonBack = (ImageButton) findViewById(R.id.menubuttonbackLeft);
			findViewById(R.id.menubutton).setVisibility(View.GONE);
			menuButton.setVisibility(View.VISIBLE);
		}else{
			menuButton = (ImageButton) findViewById(R.id.menubutton);
			menuButtonBack = (ImageButton) findViewById(R.id.menubuttonback);
		}
		
		onConfigurationChanged(getResources().getConfiguration());  
		// get intent from starter
		Intent UrlIntent = getIntent();
		
		
		// control the page loading progressbar
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		// search bar
		searchBarLayout = (LinearLayout) findViewById(R.id.searchbar);
		searchText  = (EditText) findViewById(R.id.searchText);
		menuButtonBack.setVisibility(View.VISIBLE);
		// Any nonzero alpha from the starter is normalised to 50, the faded level, so a faded
		// button stays faded in this screen; 0 leaves the buttons at their layout alpha.
		menuAlpha = UrlIntent.getIntExtra("currentMenuAlpha",0);
		if(menuAlpha!=0){
			menuAlpha = 50;
			menuButton.setImageAlpha(menuAlpha);
			menuButtonBack.setImageAlpha(menuAlpha);
		}
		webView = (scroolWebView) findViewById(R.id.webView1);
		
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		menuButtonBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getBaseContext(), "返回顶部" , Toast.LENGTH_SHORT).show();
                webView.scrollTo(0, 0);
                return true;
            }
        });

        AppSettings.applyNightMode(nightMode,getWindow(),webView,menuButton,menuButtonBack,progressBar,getResources());//夜间模式
        // https pages may show http pictures, but load no http scripts
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        url = UrlIntent.getStringExtra("url");
		// host is captured from the start URL before the cookie setup that needs it.
		host = Uri.parse(url).getHost();

		// Send Cookie with url
		setupCookies(webView.getContext(), 1, filesDir);
		
		// progressbar
		animateProgress();
		
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				String pageTitle = view.getTitle() == null? "": view.getTitle();
				// A finished page whose title lacks the site marker is treated as a failed domain
				// lookup; the error page reloads the start URL openurl.this.url, not the URL that
				// just finished.
				if (!pageError && !pageTitle.contains("草榴")) {
					pageError = true;
					showErrorPage(view, "无法解析域名", openurl.this.url);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Re-reads the night-mode setting at each page start, so a change made in settings
				// applies to the next page without recreating the activity.
				if(nightMode != AppSettings.readSetting(filesDir, "nightMode")){
					nightMode = AppSettings.readSetting(filesDir, "nightMode");
					AppSettings.applyNightMode(nightMode,getWindow(),webView,menuButton,menuButtonBack,progressBar,getResources());//夜间模式
				}			
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only the first error is shown until a dialog button clears pageError.
				if (!pageError) {
					pageError = true;
					showErrorPage(webView, description, failingUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only URLs containing host after position 0 are routed here; anything else
				// returns false and loads in this WebView. Example: a link ending in read.php goes
				// to AppSettings.openLink, while one ending in index.php first takes the .php
				// branch, refreshing cookies, and then closes this screen.
				if (url.indexOf(host) > 0){
					// 已经在新建的页面中了，还点击新页面
					if(url.contains(".html") || url.contains("read.php")){
						// reloadPending is cleared on each intercepting branch, so the progress
						// bar isn't restarted for a load this WebView won't make.
						reloadPending = false;
						AppSettings.openLink(openurl.this, url, menuAlpha);
						return true;
					} else if (url.indexOf(".php") > 0) {
						// which=0 only re-enables cookie acceptance and syncs; filesDir is not
						// read in that case, so null is allowed.
						setupCookies(webView.getContext(), 0, null);
					}
					if (url.indexOf("index.php") > 0) {
						reloadPending = false;
						finish();
						overridePendingTransition(R.anim.no_animation,
								R.anim.slide_out_from_right);
						return true;
					} else if (url.indexOf("#frombanner") > 0) {
						reloadPending = false;
						menuShow(menuButton);
						return true;
					}
				}
				return false;
			}

		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override  
			public void onProgressChanged(WebView view, int newProgress) {  
				// loading animation
				if(newProgress==100){
					// At 100% the bar hides and reloadPending is armed, so the next load reporting
					// progress below 100 brings the bar back through the branch below.
					reloadPending = true;
				    progressBar.setVisibility(View.INVISIBLE);}
				else if(progressBar.getVisibility()==View.INVISIBLE && reloadPending){
				    progressBar.setVisibility(View.VISIBLE);
				    animateProgress();
				}
				super.onProgressChanged(view, newProgress);

			}  
			@Override
			public void onReceivedTitle(WebView view, String title) {
				String t = title == null? "": title;
				// Same title check as in onPageFinished, applied as soon as the title arrives; url
				// here is the activity field, the start URL.
				if (!pageError && !t.contains("草榴")) {
					pageError = true;
					showErrorPage(view, "无法解析域名", url);
				}
				super.onReceivedTitle(view, title);
			}
		});

		// hide the actionbar button
		final String autoHide = AppSettings.readSetting(filesDir, "actionbarButtonAutoHide");
		webView.setOnCustomScroolChangeListener(new scroolWebView.OnCustomScroolChangeListener() {

			@Override
			public void onCustomScroolChange(int x, int t, int oldx, int oldt) {

				// autoHide is read once in onCreate, so changing the setting takes effect only the
				// next time this screen is created.
				if(autoHide.equals("1")){
					// 靠近顶部时按滚动距离调整按钮透明度
					if(t <= 400 && menuAlpha != 50){
						menuButton.setImageAlpha((int) (255 - 0.65*t > 50 ?  (255 - 0.65*t): 50 ));
						menuButtonBack.setImageAlpha((int) (255 - 0.65*t > 50 ? (255 - 0.65*t): 50));
						y = 0;
					}

					// 上滚时逐渐显示
					if (oldt>t && t>0) {
						// Anchors y where an upward scroll began from a fully faded or fully shown
						// state; alpha then grows by 0.65 per pixel scrolled up from that anchor
						// and never drops below the current alpha. Example: alpha 50, oldt=1000,
						// t=900 sets y=1000 and alpha 50+65=115.
						if(menuAlpha==50 || menuAlpha == 255) y = oldt;
						int newAlpha = (int)(menuAlpha + 0.65*(y-t));
						if(newAlpha < menuAlpha) newAlpha = menuAlpha;
						menuButton.setImageAlpha(newAlpha < 255? 
								(newAlpha > 50? newAlpha: 50) : 255);
						menuButtonBack.setImageAlpha(newAlpha < 255? 
								(newAlpha > 50? newAlpha: 50) : 255);
					}
					// 往下拉时逐渐透明
					if(y > 400.0f && t > oldt && menuAlpha!=50){
						int newAlpha = (int)(menuAlpha - 0.65*(t-y));
						if(newAlpha > menuAlpha) newAlpha = menuAlpha;
						menuButton.setImageAlpha(newAlpha>50? newAlpha: 50);
						menuButtonBack.setImageAlpha(newAlpha>50? newAlpha: 50);
					}

					// Stores the displayed alpha so the next scroll event works from it.
					menuAlpha = menuButton.getImageAlpha();
				}
			}
		});
		
	}

	/**
	 * remove and destroy the webview
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is detached from its container before destroy() is called.
		RelativeLayout contain = (RelativeLayout) findViewById(R.id.mWebContainer);
		contain.removeAllViews();
		webView.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back walks the WebView history first; only with no history does it close the screen
			// with the slide-out animation.
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				finish();
				overridePendingTransition(R.anim.no_animation,R.anim.slide_out_from_right);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 手机menu按键，弹出菜单
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event) { 
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			menuShow(menuButton);
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	// show user interface
	/*
	 * show the menu popups
	 */
	public void menuShow(View anchor){
		View popupView = View.inflate(this, R.layout.menu_openurl, null);
		menuPopup = new PopupWindow();
		menuPopup.setContentView(popupView);
		menuPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		menuPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		menuPopup.setFocusable(true);
		menuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.menucorner));
		popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The popup is measured unspecified because it has no size before it is shown; the
		// negative offset lifts it from below the anchor to above it. Example: a 100 px anchor and
		// a 300 px popup give -(100+300+25) = -425.
		int yOffset = -( anchor.getHeight() + popupView.getMeasuredHeight() + anchor.getHeight()/4 );
		menuPopup.showAsDropDown(anchor, 0, yOffset);
	}
	
	/**
	 * the button on the menu popup window
	 */
	public void menuItem(View item) {
		// Called from the popup's items, so menuPopup is expected to exist when the final dismiss
		// runs.
		switch (item.getId()) {
		case R.id.action_settings:
			Intent settings = new Intent(this,settings.class);
			startActivity(settings);
			break;
		case R.id.action_reload:
			// 如果是自己的网站，而且是主页刷新
			reloadPending = true;
			// Reloads the current page if it is on host; otherwise it returns to the start URL.
			webView.loadUrl(
					webView.getUrl().contains(host) ?
							webView.getUrl() :
							url );
			break;
		case R.id.action_goback:
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				Toast.makeText(this, "已经是最末页", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_goforward:
			if(webView.canGoForward()){
				webView.goForward();
			}else{
				Toast.makeText(this, "已经是最前页", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.action_exit:
			// Returns to MainFragment, clearing the activities above it, with EXIT set for it to
			// handle.
			Intent i = new Intent(getApplicationContext(), MainFragment.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("EXIT", true);
			startActivity(i);
			break;
		case R.id.action_fav:
			Intent fav = new Intent(this,favoriteHistory.class);
			startActivity(fav);
			break;
		default:
			break;
		}
		menuPopup.dismiss();
	}


	/*
	 * the buttons on the actionbar
	 */
	public void menuBack(View b){
		finish();
		overridePendingTransition(R.anim.no_animation,R.anim.slide_out_from_right);
	}

	public void searchBar(View item) {
		switch (item.getId()) {
		// Opening search also dismisses menuPopup, so it expects the menu to have been shown; the
		// keyboard request runs 100 ms after focus is given.
		case R.id.action_search:
			searchBarLayout.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			searchText.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager mImm = (InputMethodManager) searchText.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mImm.showSoftInput(searchText, 0);
				}
			}, 100);
			menuPopup.dismiss();
			menuButton.setVisibility(View.GONE);
			menuButtonBack.setVisibility(View.GONE);
			break;
		case R.id.action_search_close:
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			searchBarLayout.setVisibility(View.GONE);
			webView.clearMatches();
			menuButton.setVisibility(View.VISIBLE);
			menuButtonBack.setVisibility(View.VISIBLE);
			break;
		case R.id.action_search_start:
			// findAllAsync highlights every match; this switch steps only backwards through them,
			// via findNext(false).
			webView.findAllAsync(searchText.getText().toString());
			break;
		case R.id.action_search_previous:
			webView.findNext(false);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Show error page with icon and button
	 */
	public final void showErrorPage(final WebView webview, String error,
			final String url) {
		// Stops the current load, then shows inline HTML with the error text HTML-escaped (null
		// becomes empty) and url as both base and history URL.
		webview.stopLoading();
		webview.loadDataWithBaseURL(url,
				"糟糕！加载出错了<br><br>" + TextUtils.htmlEncode(error == null ? "" : error),
				"text/html", "UTF-8", url);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("糟糕！无法载入页面");
		dialog.setMessage(error);
		// Both buttons clear pageError so a later failure can show a new dialog; the refresh
		// button also sets reloadPending so the progress bar returns.
		dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				pageError = false;
			}
		});
		dialog.setNegativeButton("刷新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				reloadPending = true;
				webview.loadUrl(url);
				pageError = false;
			}
		});
		dialog.create().show();
	}

	// progress bar ANIMATION
	public final void animateProgress() {
		// Animates the bar's progress from 0 to 1000 linearly over 20 seconds, whatever the real
		// load progress is; each call starts a new animator.
		ObjectAnimator animation = ObjectAnimator.ofInt(progressBar,
				"progress", 0, 1000);
		animation.setDuration(20000);
		animation.setInterpolator(new LinearInterpolator());
		animation.start();
	}

	/**
	 * which=1 enables cookies and sets three cookies on host from settings; any other value only
	 * enables cookies and syncs.
	 */
	public final void setupCookies(Context webviewContext, int which, File filesDir) {
		CookieSyncManager.createInstance(webviewContext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (which == 1) {
			cookieManager.setCookie(host, "ismob=1");
			cookieManager.setCookie(host,
					"hiddenface=" + AppSettings.readSetting(filesDir, "disavatar"));
			cookieManager.setCookie(host,
					"cssNight=" + AppSettings.readSetting(filesDir, "nightMode"));
		}
		CookieSyncManager.getInstance().sync();
	}
}
