/*
 * Shows the bundled verifydomain.html in a WebView with JavaScript on, reusing the help screen
 * layout with its own title. A WebViewClient replaces the page with an error message and the error
 * description whenever loading fails. onDestroy detaches the WebView from its container and then
 * destroys it.
 */
package com.cl.newt66y;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("SetJavaScriptEnabled")
public class verifydomain extends Activity {

	public WebView webView;

	// ActionBar关闭按钮
	public void actionbarClose(View v) {
		finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		final TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
		actionbar_title.setText(R.string.action_verifydomain);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/verifydomain.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The error text is loaded with the failing page's current URL as both base and
				// history URL, in place of the broken content.
				view.loadDataWithBaseURL(view.getUrl(), "糟糕！加载出错了<br><br>" + description, "text/html", "UTF-8", view.getUrl());
			}
		});
    }
	
	public void onDestroy() {
		super.onDestroy();
		LinearLayout mWebContainer = (LinearLayout) findViewById(R.id.mWebContainer);
		mWebContainer.removeAllViews();
		webView.destroy();
	}
}
