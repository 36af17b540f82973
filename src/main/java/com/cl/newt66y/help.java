/*
 * Displays a bundled HTML help page in a WebView with JavaScript enabled. Navigation inside the
 * page is intercepted: a URL containing "shareApp" triggers sharing of the app's own installed
 * APK, and every navigation is kept out of the WebView. On destroy, the WebView is detached from
 * its container and destroyed.
 */
package com.cl.newt66y;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;

public class help extends Activity {
	public WebView webView;
	
	public void actionbarClose(View view){
		finish();
	}

	/**
	 * Shares the installed package file named by ApplicationInfo.sourceDir. The authority built
	 * from the package name plus ".provider" must match a FileProvider declared for the app, or
	 * getUriForFile fails.
	 */
	public final void shareApk() {
		String packageName = getPackageName();
		ApplicationInfo appinfo;
		try {
			appinfo = getPackageManager().getApplicationInfo(packageName, 0);
			File sourceFile = new File(appinfo.sourceDir);
			if (sourceFile.exists()) {
				Intent intent=new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(
					getBaseContext(),
					getApplicationContext().getPackageName()+".provider",
					sourceFile
				));
				startActivity(Intent.createChooser(intent,"安装包分享给朋友"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);		

        TextView actionbar_title=(TextView) findViewById(R.id.actionbar_title);
        actionbar_title.setText("软件说明与分享");
		
		
		webView = (WebView) findViewById(R.id.webView1);

		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/help.html");
		
		webView.setWebViewClient(new WebViewClient(){               
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
       	     	if(url.contains("shareApp")){
					shareApk();
				}
				// Always returns true, so no link ever loads inside this WebView.
				return true;
			}});

		webView.setWebChromeClient(new WebChromeClient(){});
    } 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
      	// The WebView is removed from its parent before destroy() is called.
      	LinearLayout webContainer=findViewById(R.id.mWebContainer);
      	webContainer.removeAllViews();
      	webView.destroy();
	}
}
