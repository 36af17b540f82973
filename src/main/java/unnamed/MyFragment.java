/*
 * Runs an account screen that talks to a site page in both directions through a WebView built in
 * code. The page is the local asset my.html with jQuery inlined, loaded under the site host's
 * origin. Taps and dialogs call page functions such as sendLogin, sendOneCode, sendLogout and
 * getUserData. The page answers through webviewCallback, which is registered under the name "app".
 * Depending on the action string, the callback shows errors, asks for a two-step code, opens the
 * login page, or fills the logged-in views, caches the avatar and merges the account into a JSON
 * list in shared preferences. The stored "loginedName" setting decides which of the two sections
 * shows.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cl.newt66y.R;
import com.cl.newt66y.accountManage;
import com.cl.newt66y.favoriteHistory;
import com.cl.newt66y.help;
import com.cl.newt66y.openurl;
import com.cl.newt66y.password;
import com.cl.newt66y.settings;
import com.cl.newt66y.verifydomain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every clickable view is wired to this fragment, so onClick dispatches on view id. The fields are
 * shared between UI callbacks, the page bridge and the avatar thread.
 */
public class MyFragment extends BaseFragment implements View.OnClickListener {

	public View rootView;
	public File dataFolder;
	/**
	 * Set from the checkbox when the login succeeds, read once the cookie comes back in
	 * loginDetail, then reset to false there.
	 */
	public Boolean rememberAccount;

	/**
	 * Chosen in onCreateView and re-checked in onResume. It is the page origin, the cookie target
	 * and the base of every opened link.
	 */
	public String host;
	/**
	 * Makes setUserVisibleHint fetch user data only on the first visible call after the view
	 * exists.
	 */
	public boolean shownOnce;
	public WebView webView;
	/**
	 * Kept so onResume can reload the same page under a new host without reading the assets again.
	 */
	public String pageHtml;

	public SwipeRefreshLayout refreshLayout;
	public ScrollView scrollView;

	public EditText userInput, passInput;

	public LinearLayout loggedInSection;
	public LinearLayout loggedOutSection;

	public TextView usernameView;
	public TextView groupView;
	public TextView wwView;
	public TextView usdView;
	public TextView gxView;
	public ImageView iconView;
	public TextView messageNewView;
	public TextView likeNewView;

	/**
	 * Appends a newline after every line read, so non-empty output always ends with one. Any
	 * failure yields "", which callers then load or substitute as an empty page.
	 */
	public String readAssetText(String filename) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open(filename)))) {
			String line;
			String buffer = "";
			while ((line = reader.readLine()) != null) {
				buffer += line + "\n";
			}
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Page callbacks and the avatar thread run off the UI thread, so bitmap updates are posted to
	 * it.
	 */
	public final void setImageOnUiThread(final ImageView imageView, final Bitmap imageBitmap) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(imageBitmap);
			}
		});
	}

	/**
	 * The only button has an empty listener and just dismisses the dialog.
	 */
	public final void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("错误提示：").setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int whichButton) {
			}
		});
		builder.create().show();
	}

	/**
	 * Builds a centred, number-only input with 150 px side padding. The positive button does
	 * nothing, while the neutral one submits the code.
	 */
	public final void showTwoStepDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(150, 0, 150, 0);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setGravity(Gravity.CENTER);
		layout.addView(input);

		builder.setView(layout);
		builder.setTitle("二次验证").setMessage("该账号已开启二次验证，请输入由移动设备生成的6位数字密匙");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int whichButton) {
			}
		});

		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
								int whichButton) {

				refreshLayout.setRefreshing(true);
				// JSONObject.quote turns the typed text into a JS string literal, so 123456
				// becomes "123456" inside the call.
				webView.loadUrl("javascript:sendOneCode(" + JSONObject.quote(input.getText().toString()) + ")");
			}
		});
		builder.create().show();
	}

	/**
	 * Only platform 1 sets the three cookies for host, with two values read from settings. It must
	 * run after host is chosen and before the first page load so those requests carry them.
	 */
	public final void syncCookies(Context context, int platform, File dataFolder) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (platform == 1) {
			cookieManager.setCookie(host, "ismob=1");
			cookieManager.setCookie(host, "hiddenface=" + AppSettings.readSetting(dataFolder, "disavatar"));
			cookieManager.setCookie(host, "cssNight=" + AppSettings.readSetting(dataFolder, "nightMode"));
		}
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 comes from accountManage, started with request code 1; requestCode
		// itself is not checked. The data is expected to carry a "userToken" extra.
		if (resultCode == 1) {
			Bundle extras = data.getExtras();
			String userToken = extras.getString("userToken");
			// Cookie domain: the last two labels of the host, with a leading dot
			String cookieDomain = host.replaceAll(".*?(\\.[^.]+\\.[^.]+)$", "$1");
			refreshLayout.setRefreshing(true);
			// Once the page's setCookie returns, user data is fetched again and the view scrolls
			// to the top.
			webView.evaluateJavascript("setCookie('227c9_winduser', " + JSONObject.quote(userToken) + ", '31536000', '', " + JSONObject.quote(cookieDomain) + ")", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String result) {
					webView.loadUrl("javascript:getUserData()");
					scrollView.post(new Runnable() {
						public void run() {
							scrollView.smoothScrollTo(0, 0);
						}
					});
				}
			});
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_my, container, false);
		((TextView) rootView.findViewById(R.id.actionbar_title)).setText("我");

		// The app files directory is passed to every AppSettings read and write and is the root of
		// the avatar cache.
		dataFolder = rootView.getContext().getFilesDir();
		rememberAccount = false;

		refreshLayout = rootView.findViewById(R.id.swipe_container);
		scrollView = rootView.findViewById(R.id.scrollView1);
		onConfigurationChanged(getResources().getConfiguration());

		userInput = rootView.findViewById(R.id.my_input_user);
		passInput = rootView.findViewById(R.id.my_input_pass);
		loggedInSection = rootView.findViewById(R.id.my_section_is_login);
		loggedOutSection = rootView.findViewById(R.id.my_section_not_login);
		iconView = rootView.findViewById(R.id.my_icon);
		usernameView = rootView.findViewById(R.id.my_username);
		groupView = rootView.findViewById(R.id.my_group);
		wwView = rootView.findViewById(R.id.my_detail_WW);
		usdView = rootView.findViewById(R.id.my_detail_USD);
		gxView = rootView.findViewById(R.id.my_detail_GX);
		messageNewView = rootView.findViewById(R.id.my_message_new);
		likeNewView = rootView.findViewById(R.id.my_like_new);

		// Each view listed here is handled by a branch in onClick.
		rootView.findViewById(R.id.my_button_login).setOnClickListener(this);
		rootView.findViewById(R.id.my_logout).setOnClickListener(this);
		rootView.findViewById(R.id.my_favorite).setOnClickListener(this);
		rootView.findViewById(R.id.my_history).setOnClickListener(this);
		rootView.findViewById(R.id.my_account).setOnClickListener(this);
		rootView.findViewById(R.id.my_setting).setOnClickListener(this);
		rootView.findViewById(R.id.my_password).setOnClickListener(this);
		rootView.findViewById(R.id.my_verifydomain).setOnClickListener(this);
		rootView.findViewById(R.id.my_help).setOnClickListener(this);
		rootView.findViewById(R.id.my_profile).setOnClickListener(this);
		rootView.findViewById(R.id.my_register).setOnClickListener(this);
		rootView.findViewById(R.id.my_sendpwd).setOnClickListener(this);
		rootView.findViewById(R.id.my_message).setOnClickListener(this);
		rootView.findViewById(R.id.my_like).setOnClickListener(this);
		rootView.findViewById(R.id.my_search).setOnClickListener(this);
		rootView.findViewById(R.id.my_topic).setOnClickListener(this);
		rootView.findViewById(R.id.my_reply).setOnClickListener(this);
		rootView.findViewById(R.id.my_comment).setOnClickListener(this);
		rootView.findViewById(R.id.my_bank).setOnClickListener(this);
		rootView.findViewById(R.id.my_invite).setOnClickListener(this);

		// An empty stored host falls back to the default with a toast; an autourl setting of "1"
		// falls back silently. onResume repeats the same rule.
		host = AppSettings.getHost(getActivity());
		String isAutoURL = AppSettings.readSetting(dataFolder, "autourlt66y");
		if (host.equals("")) {
			host = "t66y.com";
			Toast.makeText(getActivity(), "您还没获取免代理地址呢，将默认载入：" + host, Toast.LENGTH_LONG).show();
		} else if (isAutoURL.equals("1")) {
			host = "t66y.com";
		}


		// loginDetail writes the name and logoutScuess clears it, so this choice follows the last
		// known login state.
		if (!AppSettings.readSetting(dataFolder, "loginedName").equals("")) {
			loggedInSection.setVisibility(View.VISIBLE);
			loggedOutSection.setVisibility(View.GONE);
		} else {
			loggedInSection.setVisibility(View.GONE);
			loggedOutSection.setVisibility(View.VISIBLE);
		}

		webView = new WebView(rootView.getContext());
		// Cookies are set before loadDataWithBaseURL so the first requests include them.
		syncCookies(webView.getContext(), 1, dataFolder);

		// Colour 0 is fully transparent.
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		String jqueryText = readAssetText("jquery.3.2.1.min.js");
		String initHtml = readAssetText("my.html");
		// replace swaps every occurrence of the placeholder token for the script text. If either
		// asset fails to read, an empty string takes its place.
		pageHtml = initHtml.replace("jqueryData", jqueryText);
		// The https base gives the local page the host's origin, so its script requests and
		// cookies go to that host.
		webView.loadDataWithBaseURL("https://" + host, pageHtml, "text/html", "UTF-8", "https://" + host + "/login.php");

		// Only methods marked @JavascriptInterface are reachable from the page; here that is
		// webviewCallback.
		webView.addJavascriptInterface(this, "app");

		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
			}

			public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
				view.stopLoading();
				// Replaces the failed page with the error description, keeping the current URL as
				// base.
				view.loadDataWithBaseURL(view.getUrl(), "加载出错了：<br><br>" + description, "text/html", "UTF-8", view.getUrl());
			}

			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// Returning true for every URL keeps the WebView on the local page; any navigation
				// the page starts is dropped.
				return true;
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped when the page answers through webviewCallback.
				webView.loadUrl("javascript:getUserData()");
			}
		});

		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// This can be called before onCreateView, hence the rootView check.
		if (isVisibleToUser && rootView != null && !shownOnce) {
			shownOnce = true;

			if (!AppSettings.readSetting(dataFolder, "loginedName").equals("") && webView != null) {
				refreshLayout.setRefreshing(true);
				webView.loadUrl("javascript:getUserData()");
			}

		}
	}

	@Override
	public void onClick(final View view) {

		int viewId = view.getId();
		String targeturl = null;
		if (viewId == R.id.my_button_login) {

			// Disabling the button for 2.5 s blocks repeated submits while the page works.
			view.setEnabled(false);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setEnabled(true);
				}
			}, 2500);

			// Backslashes are doubled before quotes are escaped, so the inserted backslashes are
			// not doubled again. For example, a'b\ becomes a\'b\\ inside the single-quoted
			// literal.
			String username = userInput.getText().toString().replace("\\", "\\\\").replace("'", "\\'");
			String userpass = passInput.getText().toString().replace("\\", "\\\\").replace("'", "\\'");

			// The check uses the raw text, so a password of only spaces still passes.
			if (userInput.getText().length() == 0 || passInput.getText().length() == 0) {
				showErrorDialog("用户名或密码为空");
				return;
			}

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

			refreshLayout.setRefreshing(true);
			webView.loadUrl("javascript:sendLogin('" + username + "','" + userpass + "')");

		} else if (viewId == R.id.my_logout) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("退出登录").setMessage("确认退出当前账号吗？");
			// As in the two-step dialog, the positive button does nothing and the neutral one
			// confirms.
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
									int whichButton) {

				}
			});
			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
									int whichButton) {

					refreshLayout.setRefreshing(true);
					webView.loadUrl("javascript:sendLogout()");
				}
			});
			builder.create().show();

		} else if (viewId == R.id.my_favorite) {
			Intent intent = new Intent(getActivity(), favoriteHistory.class);
			startActivity(intent);
		} else if (viewId == R.id.my_history) {
			Intent intent = new Intent(getActivity(), favoriteHistory.class);
			// The same activity as favorites, told apart by isHistory set to 1.
			intent.putExtra("isHistory", 1);
			startActivity(intent);
		} else if (viewId == R.id.my_setting) {
			Intent intent = new Intent(getActivity(), settings.class);
			startActivity(intent);
		} else if (viewId == R.id.my_password) {
			Intent intent = new Intent(getActivity(), password.class);
			startActivity(intent);
		} else if (viewId == R.id.my_verifydomain) {
			Intent intent = new Intent(getActivity(), verifydomain.class);
			startActivity(intent);
		} else if (viewId == R.id.my_help) {
			Intent intent = new Intent(getActivity(), help.class);
			startActivity(intent);
		} else if (viewId == R.id.my_account) {
			Intent intent = new Intent(getActivity(), accountManage.class);
			// Started for a result; a result code of 1 is handled in onActivityResult.
			startActivityForResult(intent, 1);

		} else if (viewId == R.id.my_profile) {
			targeturl = "/profile.php";
		} else if (viewId == R.id.my_register) {
			targeturl = "/register.php";
		} else if (viewId == R.id.my_sendpwd) {
			targeturl = "/sendpwd.php";
		} else if (viewId == R.id.my_message) {
			// Hides the unread badge before leaving, since it is only refreshed by the next
			// loginDetail.
			getActivity().findViewById(R.id.my_message_new).setVisibility(View.GONE);
			targeturl = "/message.php";
		} else if (viewId == R.id.my_like) {
			getActivity().findViewById(R.id.my_like_new).setVisibility(View.GONE);
			targeturl = "/message.php?action=likes";
		} else if (viewId == R.id.my_search) {
			targeturl = "/search.php";
		} else if (viewId == R.id.my_topic) {
			targeturl = "/personal.php";
		} else if (viewId == R.id.my_reply) {
			targeturl = "/personal.php?action=post";
		} else if (viewId == R.id.my_comment) {
			targeturl = "/personal.php?action=comment";
		} else if (viewId == R.id.my_bank) {
			targeturl = "/hack.php?H_name=bank";
		} else if (viewId == R.id.my_invite) {
			targeturl = "/hack.php?H_name=invite";
		}

		if (targeturl != null) {
			String webSafe =  AppSettings.readSetting(dataFolder, "useSSL").equals("1") ? "https://" : "http://";
			Intent intent = new Intent(getActivity(), openurl.class);
			intent.putExtra("url", webSafe + host + targeturl);
			startActivity(intent);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// the same host as onCreateView picks: t66y.com when none is stored or autourlt66y is on
		String newHost = AppSettings.getHost(getActivity());
		if (newHost.equals("") || AppSettings.readSetting(dataFolder, "autourlt66y").equals("1")) {
			newHost = "t66y.com";
		}
		// A host changed elsewhere, such as in settings, reloads the stored page under the new
		// origin.
		if (!host.equals(newHost)) {
			host = newHost;
			webView.loadDataWithBaseURL("https://" + host, pageHtml, "text/html", "UTF-8", "https://" + host + "/login.php");
		}

		// Set by loginValidate before the login page opens, so returning here refreshes the data
		// once.
		if (pendingRefresh) {
			pendingRefresh = false;
			refreshLayout.setRefreshing(true);
			webView.loadUrl("javascript:getUserData()");
		}
	}

	/**
	 * Read and cleared only in onResume.
	 */
	public boolean pendingRefresh;

	@JavascriptInterface
	public void webviewCallback(final String action, final String data) {

		// Bridge methods are invoked on a WebView background thread, so all view work is posted to
		// the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Every action stops the spinner, including the ones that start no request.
				refreshLayout.setRefreshing(false);

				// Action names must match the page's strings exactly, spelling included.
				if (action.equals("loginError")) {
					showErrorDialog(data);
				} else if (action.equals("loginNeedLogin")) {
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_LONG).show();
				} else if (action.equals("loginOneCode")) {
					showTwoStepDialog();
				} else if (action.equals("loginValidate")) {

					// Refresh the user data once the login page has been left
					pendingRefresh = true;
					String webSafe = AppSettings.readSetting(dataFolder, "useSSL").equals("1") ? "https://" : "http://";

					Intent intent = new Intent(getActivity(), openurl.class);
					intent.putExtra("url", webSafe + host + "/login.php");
					startActivity(intent);

				} else if (action.equals("loginScuess")) {

					CheckBox checkbox = getActivity().findViewById(R.id.my_need_account_async);
					// The checkbox state is captured now but applied only after loginDetail reads
					// the cookie.
					rememberAccount = checkbox.isChecked();

				} else if (action.equals("loginDetail")) {
					try {
						// Expects userName, userGroup, userWW, userUSD, userGX, userMsg, userLike
						// and userIcon. A missing or wrongly typed key throws, leaving views set
						// before it updated, and shows the dialog below.
						final JSONObject json = new JSONObject(data);

						AppSettings.writeSetting(dataFolder, "loginedName", json.getString("userName"));
						loggedInSection.setVisibility(View.VISIBLE);
						loggedOutSection.setVisibility(View.GONE);

						usernameView.setText(json.getString("userName"));
						groupView.setText("等级：" + json.getString("userGroup"));

						wwView.setText(json.getString("userWW") + " 点");
						usdView.setText(json.getString("userUSD") + " USD");
						gxView.setText(json.getString("userGX") + " 点");

						// getInt also accepts numeric strings; the badge shows the count only when
						// it is above zero.
						if (json.getInt("userMsg") > 0) {
							messageNewView.setVisibility(View.VISIBLE);
							messageNewView.setText(json.getString("userMsg"));
						} else {
							messageNewView.setVisibility(View.GONE);
						}

						if (json.getInt("userLike") > 0) {
							likeNewView.setVisibility(View.VISIBLE);
							likeNewView.setText(json.getString("userLike"));
						} else {
							likeNewView.setVisibility(View.GONE);
						}

						// An empty icon URL is replaced by a fixed image URL.
						final String icon = json.getString("userIcon").isEmpty() ? "https://cdnjs.cloudflare.com/ajax/libs/emojione/2.2.7/assets/png/1f636.png" : json.getString("userIcon");
						new Thread() {
							@Override
							public void run() {
								File appFile = new File(dataFolder + File.separator + "NewsImages");
								// The cache file name is derived from the URL by
								// AppSettings.urlToFileName inside NewsImages under the files
								// folder.
								File appSavedFile = new File(appFile + File.separator + AppSettings.urlToFileName(icon));
								if (appSavedFile.exists()) {
									try (FileInputStream fis = new FileInputStream(appSavedFile)) {
										// A cache hit refreshes the modified time, decodes and
										// returns. An IOException falls through to downloading.
										appSavedFile.setLastModified(System.currentTimeMillis());
										Bitmap oriBitmap = BitmapFactory.decodeStream(fis);
										setImageOnUiThread(MyFragment.this.iconView, oriBitmap);
										return;
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								// If decoding yields null, compress throws and the catch below
								// runs.
								try (InputStream in = new URL(icon).openStream()) {
									Bitmap oriBitmap = BitmapFactory.decodeStream(in);
									if (!appFile.exists()) {
										// mkdir creates one level only, which is enough because
										// the files directory already exists.
										appFile.mkdir();
									}
									try (FileOutputStream fos = new FileOutputStream(appSavedFile)) {
										oriBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									}
									setImageOnUiThread(MyFragment.this.iconView, oriBitmap);
								} catch (Exception e) {
									// no empty icon is left to be loaded next time
									appSavedFile.delete();
									e.printStackTrace();
								}
							}
						}.start();

						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(MyFragment.this.getView().getWindowToken(), 0);

						// The result is the JSON encoding of the expression's value, which is
						// decoded below.
						webView.evaluateJavascript("getCookie('227c9_winduser')", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String result) {
								try {
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
									// The saved accounts are a JSON array string under
									// "accountManage" in default preferences.
									String accounts = settings.getString("accountManage", null);

									JSONArray jsonArray;
									if (accounts == null) {
										jsonArray = new JSONArray();
									} else {
										jsonArray = new JSONArray(accounts);
									}

									// A result of "\"abc\"" becomes abc; a result of null becomes
									// the text "null".
									String accountToken = new JSONTokener(result).nextValue().toString();

									// With remember, the new entry goes first and any old entry
									// for the same user is dropped. Without remember, an existing
									// entry is updated in place and an unlisted user is not added.
									// For example, logging in as B with [A,B] gives [B,A] with
									// remember and [A,B] with B's details updated without it.
									JSONArray jsonArrayMerge = new JSONArray();
									if (rememberAccount) {
										JSONObject jsonObj = new JSONObject();
										jsonObj.put("token", accountToken);
										jsonObj.put("icon", icon);
										jsonObj.put("user", json.getString("userName"));
										jsonObj.put("group", json.getString("userGroup"));
										jsonArrayMerge.put(jsonObj);
									}
									for (int i = 0; i < jsonArray.length(); i++) {
										if (!jsonArray.getJSONObject(i).getString("user").equals(json.getString("userName"))) {
											jsonArrayMerge.put(jsonArray.getJSONObject(i));
										} else if (!rememberAccount) {
											jsonArray.getJSONObject(i).put("token", accountToken);
											jsonArray.getJSONObject(i).put("icon", icon);
											jsonArray.getJSONObject(i).put("group", json.getString("userGroup"));
											jsonArrayMerge.put(jsonArray.getJSONObject(i));
										}
									}

									SharedPreferences.Editor editor = settings.edit();
									editor.putString("accountManage", jsonArrayMerge.toString());
									editor.apply();

								} catch (JSONException e) {
									Log.e("ERROR", e.getLocalizedMessage());
								}

								// Reset here so the next login must read the checkbox again.
								rememberAccount = false;

							}
						});


					} catch (JSONException e) {
						// Any missing key or malformed data ends here.
						showErrorDialog("无法解析数据，或数据已过期，请重新登录");
					}


				} else if (action.equals("logoutScuess")) {
					refreshLayout.setRefreshing(false);

					// Clearing the stored name makes the next start show the logged-out section.
					AppSettings.writeSetting(dataFolder, "loginedName", "");
					loggedInSection.setVisibility(View.GONE);
					loggedOutSection.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the section swap has been laid out.
					scrollView.post(new Runnable() {
						public void run() {
							scrollView.smoothScrollTo(0, 0);
						}
					});

				}

			}
		});

	}


}
