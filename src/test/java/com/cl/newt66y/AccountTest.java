/*
 * Drives the login page of the main screen's fourth tab, whose WebView talks to the fragment
 * through a JavaScript interface named "app". Tests feed page events straight into that interface
 * with page, read back the URLs and scripts the fragment sends to the WebView, and check the views
 * and settings each event changes. The user data comes from HTTP requests made by logIn, so the
 * shown values are whatever the server returns.
 */
package com.cl.newt66y;

import static com.cl.newt66y.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AppSettings;
import unnamed.MyFragment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	public final File files = RuntimeEnvironment.getApplication().getFilesDir();

	/** Logs in at the stand-in as my.html does; returns the login cookie's token and the user data. */
	public static String[] logIn(String user, String password) throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL("https://www.forum.example/login.php").openConnection();
		login.setDoOutput(true);
		// Sends the same form fields the login page posts.
		login.getOutputStream().write(("action=login&pwuser=" + user + "&pwpwd=" + password).getBytes(StandardCharsets.UTF_8));
		// Keeps only the cookie value: the regex captures everything after "227c9_winduser=" up to
		// the first semicolon. For example, "227c9_winduser=abc; path=/" gives "abc".
		String token = login.getHeaderField("Set-Cookie").replaceFirst("227c9_winduser=([^;]*).*", "$1");
		HttpURLConnection data = (HttpURLConnection) new URL("https://www.forum.example/userdata.php").openConnection();
		data.setRequestProperty("Cookie", "227c9_winduser=" + token);
		// Index 0 is the token and index 1 is the raw user data body, which is passed to the
		// "loginDetail" event.
		return new String[] {token, new String(data.getInputStream().readAllBytes(), StandardCharsets.UTF_8)};
	}

	/**
	 * The object registered as "app" is the fragment itself. Calling its callback directly skips
	 * the page script, and idling the looper runs what the callback posts to the UI thread.
	 */
	public static void page(MyFragment my, String action, String data) {
		((MyFragment) shadowOf(my.webView).getJavascriptInterface("app")).webviewCallback(action, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public MyFragment open(MainFragment activity) {
		// FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and position,
		// so position 3 is the fourth page.
		return (MyFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.content + ":3");
	}

	@Test
	public void loginShowsUserAndRemembersAccount() throws Exception {
		AppSettings.writeSetting(files, "useSSL", "1");
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		MyFragment my = open(activity);
		ShadowWebView web = shadowOf(my.webView);
		// With useSSL "1" and privateurl set, the login page is loaded as data with an https base
		// URL on the stored host.
		assertEquals("https://www.forum.example/login.php", web.getLastLoadDataWithBaseURL().historyUrl);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("jQuery v3.2.1"));

		my.rootView.findViewById(R.id.my_button_login).performClick();
		// An empty name or password stops at an alert.
		assertEquals("用户名或密码为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		my.userInput.setText("tester");
		my.passInput.setText("secret123");
		my.rootView.findViewById(R.id.my_button_login).performClick();
		// The inputs are passed into the page's sendLogin call as single-quoted arguments.
		assertEquals("javascript:sendLogin('tester','secret123')", web.getLastLoadedUrl());

		((CheckBox) my.rootView.findViewById(R.id.my_need_account_async)).setChecked(true);
		page(my, "loginScuess", "");
		String[] login = logIn("tester", "secret123");
		page(my, "loginDetail", login[1]);
		assertEquals(View.VISIBLE, my.loggedInSection.getVisibility());
		assertEquals(View.GONE, my.loggedOutSection.getVisibility());
		assertEquals("tester", my.usernameView.getText().toString());
		assertEquals("等级：新手上路", my.groupView.getText().toString());
		assertEquals("120 点", my.wwView.getText().toString());
		assertEquals("3.5 USD", my.usdView.getText().toString());
		assertEquals("15 点", my.gxView.getText().toString());
		assertEquals("2", my.messageNewView.getText().toString());
		assertEquals("5", my.likeNewView.getText().toString());
		// Login stores the user name as loginedName, which the account screen uses for its
		// logged-in mark.
		assertEquals("tester", AppSettings.readSetting(files, "loginedName"));

		assertEquals("getCookie('227c9_winduser')", web.getLastEvaluatedJavascript());
		// evaluateJavascript delivers its result as JSON, so the token is passed quoted, just as a
		// string result would arrive.
		web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(login[0]));
		JSONArray accounts = new JSONArray(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("accountManage", ""));
		assertEquals(1, accounts.length());
		assertEquals(login[0], accounts.getJSONObject(0).getString("token"));
		assertEquals("https://img.forum.example/icon/64x64/tester.png", accounts.getJSONObject(0).getString("icon"));
		// The avatar is downloaded in the background, so the test polls until a bitmap is shown.
		waitFor(() -> my.iconView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		// the member pages open in the board page screen
		my.rootView.findViewById(R.id.my_profile).performClick();
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(openurl.class.getName(), profile.getComponent().getClassName());
		assertEquals("https://www.forum.example/profile.php", profile.getStringExtra("url"));

		my.rootView.findViewById(R.id.my_logout).performClick();
		// The neutral button confirms the logout, after which the fragment runs the page's
		// sendLogout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:sendLogout()", web.getLastLoadedUrl());
		page(my, "logoutScuess", "");
		assertEquals(View.GONE, my.loggedInSection.getVisibility());
		assertEquals("", AppSettings.readSetting(files, "loginedName"));
	}

	@Test
	public void twoStepErrorsAndValidation() throws Exception {
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		MainFragment activity = Robolectric.buildActivity(MainFragment.class).setup().get();
		MyFragment my = open(activity);

		// The two-step event opens a dialog whose first child is the code field.
		page(my, "loginOneCode", "");
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("二次验证", shadowOf(code).getTitle().toString());
		EditText input = (EditText) ((LinearLayout) shadowOf(code).getView()).getChildAt(0);
		input.setText("246810");
		code.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The code is sent double-quoted, unlike the single-quoted login arguments.
		assertEquals("javascript:sendOneCode(\"246810\")", shadowOf(my.webView).getLastLoadedUrl());

		page(my, "loginError", "用户名或密码错误");
		assertEquals("用户名或密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		page(my, "loginNeedLogin", "");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		page(my, "loginValidate", "");
		// Without useSSL, the validation page opens over http on the same host.
		assertEquals("http://www.forum.example/login.php", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		my.onResume();
		assertEquals("javascript:getUserData()", shadowOf(my.webView).getLastLoadedUrl());
	}

	@Test
	public void noStoredAddressLoadsTheDefaultHost() {
		MyFragment my = open(Robolectric.buildActivity(MainFragment.class).setup().get());
		// No privateurl is stored, so a toast names the default host, and that host is then used.
		assertTrue(ShadowToast.showedToast("您还没获取免代理地址呢，将默认载入：t66y.com"));
		my.onResume();
		assertEquals("t66y.com", my.host);
		assertEquals("https://t66y.com/login.php", shadowOf(my.webView).getLastLoadDataWithBaseURL().historyUrl);
	}

	@Test
	public void chosenAccountSetsItsCookie() {
		AppSettings.writeSetting(files, "privateurl", "https://www.forum.example");
		MyFragment my = open(Robolectric.buildActivity(MainFragment.class).setup().get());
		// Request and result code 1 match what the account screen returns on a switch.
		my.onActivityResult(1, 1, new Intent().putExtra("userToken", "abc123"));
		ShadowWebView web = shadowOf(my.webView);
		assertEquals("setCookie('227c9_winduser', \"abc123\", '31536000', '', \".forum.example\")",
				web.getLastEvaluatedJavascript());
		// Once the page reports the cookie as set (the JSON value null), the fragment reloads the
		// user data.
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
		assertEquals("javascript:getUserData()", web.getLastLoadedUrl());
	}
}
