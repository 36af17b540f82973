/*
 * Shows a splash screen and decides which screen comes next, then either opens it at once or first
 * refreshes stored addresses. onCreate picks nextIntent from the stored password and the needLogin
 * extra. The login path sets delayMillis to 0 and starts at once. The main-screen path starts
 * initThread, which posts to an endpoint read from resources, parses the JSON reply and saves the
 * addresses, then calls launchAfterDelay. The skip button becomes visible after 10 seconds or when
 * parsing fails, and launchSkip opens nextIntent directly.
 */
package com.cl.newt66y;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.HttpUtil;

/**
 * 程序启动的时候展示一个启动页，同时启动一个后台线程获取新地址
 *
 */

public class MainActivity extends Activity {

	/**
	 * Assigned in onCreate before any path that starts an activity; launchAfterDelay and
	 * launchSkip both read it.
	 */
	public Intent nextIntent;
	public Handler handler = null;
	public Thread initThread;
	public long startTime = System.currentTimeMillis();
	/**
	 * 500 ms on the main-screen path; the login path sets it to 0, which onCreate then uses as the
	 * signal to skip the address fetch.
	 */
	public int delayMillis = 500;
	
	/**
	 * Called from initThread, but handler was created on the main thread in onCreate, so the
	 * posted runnable and the activity start run on the main thread.
	 */
	public final void launchAfterDelay(){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// skipped meanwhile: launchSkip has already opened the next screen
				if (isFinishing()) {
					return;
				}
				startActivity(nextIntent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();

			}
		}, delayMillis);
    }
	
	public void launchSkip(View view) {
		// Only sets the thread's interrupt flag; navigation does not wait for the fetch.
		initThread.interrupt();
		startActivity(nextIntent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		handler = new Handler();
    	// 获取程序存储路径
		final File filesDir = getFilesDir();
		final String password = AppSettings.readSetting(filesDir,"password");
		final Button skipButton = (Button) findViewById(R.id.launch_skip);
		// The skip button shows after 10 seconds whatever the fetch is doing, so a slow request
		// never traps the user on this screen.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				skipButton.setVisibility(View.VISIBLE);
			}
		}, 10000);
		// Defaults to true, so a plain launch with a stored password goes to the login screen.
		final boolean needLogin = getIntent().getBooleanExtra("needLogin", true);

		// Forces the useSSL setting to "1" on every start, writing only when it differs.
		if (!AppSettings.readSetting(filesDir,"useSSL").equals("1")){
			AppSettings.writeSetting(filesDir,"useSSL","1");
		}

		// An empty stored password, or a caller passing needLogin=false, leads to the main screen
		// after a delay; otherwise the login screen gets the start time and no delay.
		if (password.equals("")||!needLogin){
			// 跳转到主界面
			nextIntent = new Intent(MainActivity.this,MainFragment.class);
			nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else{
			// 跳转到密码登录界面
			nextIntent = new Intent(MainActivity.this,passlogin.class);
			nextIntent.putExtra("timestamp",startTime);
			delayMillis = 0;
		}

		if (delayMillis == 0){
			startActivity(nextIntent);
			finish();
		}
		else{
			// 在后台启动一个线程尝试获取最新地址
			initThread = new Thread(){
				@Override
				public void run() {
					// Both the endpoint and the request body are kept Base64-encoded in string
					// resources; the app version is appended to the body.
					String apiUrl = new String(Base64.decode(getString(R.string.new_address_url).getBytes(),Base64.DEFAULT));
					String postData = new String(Base64.decode(getString(R.string.new_address_url_post).getBytes(),Base64.DEFAULT));
					String getPrivateURL = HttpUtil.post(apiUrl,postData+getString(R.string.app_version));
					try {
						// The reply must carry urlfront, app and url1, or get throws
						// JSONException; privateAddress is urlfront followed by the Base64-decoded
						// app value.
						JSONObject JsonData = new JSONObject(getPrivateURL);
						String privateAddress = JsonData.get("urlfront").toString()+ new String(Base64.decode(JsonData.get("app").toString(), Base64.DEFAULT));
						String mainUrl = JsonData.get("url1").toString();
						// The raw reply is saved to newt66y.txt alongside the two extracted
						// settings.
						AppSettings.writeFile("newt66y.txt", getPrivateURL, filesDir);
						AppSettings.writeSetting(filesDir, "privateurl", privateAddress);
						AppSettings.writeSetting(filesDir, "mainurl", mainUrl);
						// Only the success path schedules navigation; after a failure the user
						// must press skip.
						launchAfterDelay();
					} catch (final JSONException exception){
						// The thread runs off the main thread, so the toast and view changes are
						// posted to the UI thread.
						runOnUiThread((new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getBaseContext(), "Error: " + exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
								TextView statusText = (TextView) findViewById(R.id.statusText);
								ProgressBar statusIndicator = (ProgressBar) findViewById(R.id.statusIndicator);
								statusText.setText("获取地址失败");
								statusIndicator.setVisibility(View.GONE);
								skipButton.setVisibility(View.VISIBLE);
							}
						}));
					}
				}
			};
			initThread.start();
		}
	}
}
