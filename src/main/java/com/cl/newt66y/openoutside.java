/*
 * Opens the URL passed in the "url" extra inside an in-app scroolWebView, with cookies,
 * JavaScript, pinch zoom and multiple windows enabled. URLs matching the download or "gobrowser"
 * rules are handed to an external chooser, and the activity finishes at once. While a page loads,
 * a timed animation drives the progress bar, and the page title replaces the action bar text.
 * New-window requests and download starts are routed to fresh openoutside activities or to
 * external apps. The popup menu and the back key move through the WebView's history.
 */
package com.cl.newt66y;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import http.scroolWebView;

import java.io.File;

import unnamed.AppSettings;

public class openoutside extends Activity {	
	public scroolWebView webView;
	public File filesDir;	
	public TextView titleView;
	public ProgressBar progressBar;
	public PopupWindow menuPopup;
	
	public void actionbarClose(View view){
		finish();
	}	
	
	/**
	 * The bar is animated by time, not by real load progress: the value sweeps from 0 to 1000
	 * linearly over 20000 ms, reaching 250 after 5 s. Each call starts a new animator from 0.
	 */
	public final void animateProgress(){	
		ObjectAnimator animator=ObjectAnimator.ofInt(progressBar,"progress",0,1000);
		animator.setDuration(20000);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}

	public final void enableCookies(Context context,int flag,File filesDir)
	{
	    // The sync manager instance has to exist before getInstance().sync() is called. The flag
	    // and filesDir arguments play no part here.
	    CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.setAcceptCookie(true);
	    CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Runs from a popup view's click, so menuPopup must already have been created by menuShow.
	 */
	public void menuItem(View view){
		switch (view.getId()){
			case R.id.action_goback:
				if(webView.canGoBack()){
					webView.goBack();
					}else{
					Toast.makeText(this,"已经是最末页",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_goforward:
				if(webView.canGoForward()){
					webView.goForward();
					}else{
					Toast.makeText(this,"已经是最前页",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.action_reload:
				webView.reload();
				break;
			case R.id.action_favadd:
				// The current page title and URL are stored through AppSettings.addFavorite, which
				// is the record the favorites list later reads.
				String openTitle=webView.getTitle();
				String openUrl=webView.getUrl();
				AppSettings.addFavorite(filesDir,openTitle,openUrl);
				Toast.makeText(this,"收藏成功",Toast.LENGTH_SHORT).show();
				break;				
			case R.id.action_openwithother:
				Uri uri=Uri.parse(webView.getUrl());
				startActivity(Intent.createChooser(
					new Intent(Intent.ACTION_VIEW, uri),
					getString(R.string.action_openwithother)+"："+Uri.parse(webView.getUrl()).getHost()					
				));
				break;
		}
		menuPopup.dismiss();
	}

	public void menuShow(View view) {
		View contentView=getLayoutInflater().inflate(R.layout.menu_openoutside,null,false);
		menuPopup=new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,true);
		menuPopup.setBackgroundDrawable(new PaintDrawable());
		menuPopup.setOutsideTouchable(true);
		menuPopup.showAsDropDown(view);
	}	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_outside);		

        TextView actionbar_title=(TextView) findViewById(R.id.actionbar_title);		
        actionbar_title.setText("载入链接");

        filesDir=getFilesDir();

        Intent intent=getIntent();
		
		progressBar=findViewById(R.id.progressBar1);
        titleView=(TextView) findViewById(R.id.actionbar_title);
				
        // The screen is kept on only when the stored "keepscreenon" setting is exactly "1".
        if(AppSettings.readSetting(filesDir,"keepscreenon").equals("1")){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        String webviewUrl=intent.getStringExtra("url");
		
        // webView is assigned before the early-finish branch below, so onDestroy finds it set on
        // both paths.
        webView=(scroolWebView) findViewById(R.id.webView1);
        enableCookies(webView.getContext(),1,filesDir);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
		// Multiple-window support is what allows the engine to call onCreateWindow further down.
		webView.getSettings().setSupportMultipleWindows(true);
        webView.setBackgroundColor(Color.TRANSPARENT);		
        // URLs containing both "download.php" and "rmdown", or containing "gobrowser", never load
        // here. They go to an external app, and the activity finishes and returns before any
        // loading or listener setup.
        if((webviewUrl.contains("download.php")&&webviewUrl.contains("rmdown"))||webviewUrl.contains("gobrowser")){
            Intent browser=Intent.createChooser(
				new Intent(Intent.ACTION_VIEW, Uri.parse(webviewUrl)),
				"在浏览器中打开"
			);
            startActivity(browser);
            finish();
            return;
        }
    	animateProgress();
        webView.loadUrl(webviewUrl);

		webView.setOnCustomScroolChangeListener(new scroolWebView.OnCustomScroolChangeListener(){
			@Override
			public void onCustomScroolChange(int l,int t,int oldl,int oldt){	
			}
		});	
        webView.setWebViewClient(new WebViewClient(){
		
            @Override
            public void onPageStarted(WebView view,String url,Bitmap favicon){
				// The animation restarts only while the bar is shown; onProgressChanged takes care
				// of showing it again.
				if(progressBar.getVisibility()==View.VISIBLE){
                	animateProgress();
				}
                super.onPageStarted(view,url,favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                // Download links are sent to an external chooser whose title includes the current
                // page URL. Every other URL is loaded in this same view, and returning true stops
                // the engine from handling it itself.
                if(url.contains("download.php")&&url.contains("rmdown")){
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(Intent.createChooser(intent,"文件下载"+view.getUrl()));
                }else{
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view,int errorCode,String description,String failingUrl){
                view.stopLoading();
                // The failing URL is passed as both the base URL and the history URL, so the error
                // page is recorded under the address that failed.
                view.loadDataWithBaseURL(failingUrl,"糟糕！加载出错了<br><br>"+description,"text/html","UTF-8",failingUrl);
            }
        });
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
		    public void onReceivedTitle(WebView view,String title){
		        super.onReceivedTitle(view,title);
		        titleView.setText(title);
		    }
	
			@Override
		    public void onProgressChanged(WebView view,int newProgress){
		        // At 100 the bar is hidden. Any later progress below 100 shows it again and
		        // restarts the sweep from 0.
		        if(newProgress==100){
                    progressBar.setVisibility(View.INVISIBLE);
		        }else{
                    if(progressBar.getVisibility()==View.INVISIBLE){
                        progressBar.setVisibility(View.VISIBLE);
                        animateProgress();
                    }
                }
		        super.onProgressChanged(view,newProgress);
		    }		
			
			@Override
			public boolean onCreateWindow(WebView view,boolean isDialog,boolean isUserGesture,Message resultMsg){
				// A WebView that is never displayed receives the new window. Its first navigation
				// is handed to a new openoutside activity instead, and the WebView is then destroyed.
				WebView newWebView=new WebView(view.getContext());
				WebView.WebViewTransport transport=(WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(newWebView);
				// Sending the message hands newWebView to the engine as the popup's window;
				// returning true reports that the window was created.
				resultMsg.sendToTarget();

				// links from popup windows open in a new activity
				newWebView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(final WebView view,String url) {
						Intent intent=new Intent(view.getContext(),openoutside.class);
						intent.putExtra("url", url);						
						startActivity(intent);
						// destroyed once this callback has returned
						webView.post(new Runnable(){
							@Override
							public void run() {
								view.destroy();
							}
						});
						return true;
					}
				});
				return true;
			}
		});
		
		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url,String userAgent,String contentDisposition,String mimetype,long contentLength){
				// A null URL is ignored; otherwise the download is offered to external apps.
				if(url!=null){
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(Intent.createChooser(intent,"文件下载"));
				}
			}
		});		
    }	

    @Override
    public void onDestroy(){
        super.onDestroy();
      	LinearLayout webContainer=findViewById(R.id.mWebContainer);
      	webContainer.removeAllViews();
      	webView.destroy();
    }

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
	// While the page has history, the back key steps back in it. Otherwise the default handling
	// applies and the activity closes.
	if(keyCode==KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
}
